package com.obviZo;

/**
 * Load callback that keeps the owner and item given at construction.
 */
final class Audio272140$16
	implements MetadataTask2.LoadCallback
{

	Audio272140$16(Audio272140 ctx, AudioItem item)
	{
		this.owner = ctx;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 shoutcast)
	{
		owner.showTrackInfoFor(item, shoutcast);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only these two codes keep the returned html on the owner; all other codes are a
		// failed lookup.
		if (code == -3 || code == -1)
			owner.lastFetchedHtml = html;
		else
			owner.runOnUiThread(new Audio272140$19(owner));
	}

	final AudioItem item;
	final Audio272140 owner;
}
