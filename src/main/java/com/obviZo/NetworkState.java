package com.obviZo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network rules of the audio cache: downloads need a connection, and cached files a cache
 * folder.
 */
public final class NetworkState
{
	private NetworkState()
	{
	}

	public static boolean isConnected()
	{
		Context context = AppUtils.getContext();
		ConnectivityManager manager = (context != null) ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
		NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
		return (info != null) && info.isConnected();
	}

	/** Whether queued downloads may start now. */
	public static boolean isDownloadAllowed()
	{
		return isConnected();
	}

	/** Whether cached files can be kept. */
	public static boolean isCacheAllowed()
	{
		Context context = AppUtils.getContext();
		return (context != null) && context.getCacheDir().canWrite();
	}
}
