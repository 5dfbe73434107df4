package com.obviZo;

//{{{  LoadCallback  - receives the result of the track info lookup
final class Audio272164$16 implements MetadataTask2.LoadCallback
//}}}

{
	//{{{  Variables
	final Audio272164 activity;
	final AudioItem item;

	//}}}

	Audio272164$16(Audio272164 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	//{{{  result
	@Override
	public final void onLoaded(TrackInfo2 info)
	{
		activity.showTrackInfo(this.item, info);
	}
	//}}}

	//{{{  error_result
	@Override
	public final void onError(String html, int info)
	{
		// Only codes -3 and -1 keep the returned HTML; any other code leaves lastBadHtml unchanged
		// and is a failed lookup.
		if (info == -3 || info == -1)
		{
			activity.lastBadHtml = html;
		}
		else
		{
			activity.runOnUiThread(new Audio272164$19(activity));
		}
	}
	//}}}
}
