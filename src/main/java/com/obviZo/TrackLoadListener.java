/*
 * Passes a successful metadata load to applyLoadResult together with the item it was created for.
 * On error it records the filename for statuses -3 and -1; any other status leaves errorFilename
 * untouched.
 */
package com.obviZo;

final class TrackLoadListener implements MetadataTask2.LoadCallback
{
	TrackLoadListener(Audio271794 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 metadata)
	{
		audio.applyLoadResult(item, metadata);
	}

	@Override
	public final void onLoadError(String filename, int status)
	{
		switch (status)
		{
			case -3:
				audio.errorFilename = filename;
			//$FALL-THROUGH$
			case -1:
				audio.errorFilename = filename;
				break;
		}
	}

	private final Audio271794 audio;
	private final AudioItem item;
}
