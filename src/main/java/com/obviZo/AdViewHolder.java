package com.obviZo;

/**
 * The audio cache as the screens hold it: AudioCacheService implements it.
 */
public interface AdViewHolder
{
	/** Told each change of a cached track's state. */
	interface StatusCallback
	{
		void onStatusChanged(String fromUri, CacheItem.CacheState status);
	}
}
