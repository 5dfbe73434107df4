package com.obviZo;

/**
 * Load callback that keeps the owner and item given at construction.
 */
final class Audio272140$16
	implements TrackInfoLoader.LoadCallback
{

	Audio272140$16(Audio272140 ctx, AudioItem item)
	{
		this.owner = ctx;
		this.item = item;
	}

	@Override
	public final void onLoadResult(TrackInfo2 shoutcast)
	{
		Audio272140.access$3300(owner, item, shoutcast);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only these two codes keep the returned html on the owner; all other codes are ignored.
		if (code == -3 || code == -1)
			owner.lastFetchedHtml = html;
	}

	final AudioItem item;
	final Audio272140 owner;
}
