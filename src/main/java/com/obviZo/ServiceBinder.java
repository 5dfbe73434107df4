package com.obviZo;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands its clients: service.get() yields the service while it lives.
 */
public class ServiceBinder<S> extends Binder
{
	public final WeakReference<S> service;

	public ServiceBinder(S service)
	{
		this.service = new WeakReference<>(service);
	}
}
