package com.obviZo;

final class Audio272153$16
			implements MetadataTask2.LoadCallback
		{
			final Audio272153 activity;

			final AudioItem item;

			@Override
			public final void onLoaded(TrackInfo2 p1)
			{
				this.activity.showTrackInfo(this.item, p1);
			}

			@Override
			public final void onError(String p1, int p2)
			{
				// Only error codes -3 and -1 keep the message text in lastHtml. Other codes are a
				// failed lookup.
				switch(p2)
				{
					case -3:
					case -1:
						this.activity.lastHtml = p1;
						break;
					default:
						this.activity.runOnUiThread(new Audio272153$19(this.activity));
						break;
				}
			}


			Audio272153$16(Audio272153 p1, AudioItem p2)
			{
				this.activity = p1;
				this.item = p2;
			}
	}
