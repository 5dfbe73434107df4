package com.obviZo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one each call, so that none replaces another.
 */
public final class RequestCodes
{
	private static final AtomicInteger NEXT = new AtomicInteger(1000);

	private RequestCodes()
	{
	}

	public static int next()
	{
		return NEXT.getAndIncrement();
	}
}
