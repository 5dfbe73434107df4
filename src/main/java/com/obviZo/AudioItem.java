/*
 * Holds a track's URL, labels and stream type, and carries them across processes as a Parcelable.
 */
package com.obviZo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable
{
	/** How a track is played; named by the values of the screens' track type arrays. */
	public enum StreamType
	{
		ASSET, REMOTE, LIVE, PLAYLIST;

		public boolean isLive()
		{
			return this == LIVE;
		}

		/**
		 * Matches names case-insensitively, so "live" gives LIVE; any other text, null included,
		 * falls back to REMOTE.
		 */
		static StreamType fromName(String type)
		{
			for (StreamType t : values())
			{
				if (t.name().equalsIgnoreCase(type))
				{
					return t;
				}
			}
			return REMOTE;
		}
	}

	/**
	 * empty() returns this one shared instance on every call.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", StreamType.REMOTE);

	public String url;
	public String title;
	public String description;
	public String artist = "";
	public String album = "";
	public String year = "";
	public StreamType streamType;

	public AudioItem(String url, String title, String description, StreamType streamType)
	{
		this.url = url;
		this.title = title;
		this.description = description;
		this.streamType = streamType;
	}

	public static AudioItem empty()
	{
		return EMPTY;
	}

	public boolean isAsset()
	{
		return streamType == StreamType.ASSET;
	}

	/**
	 * Anything but ASSET counts as remote, so LIVE and PLAYLIST tracks are remote too.
	 */
	public boolean isRemote()
	{
		return streamType != StreamType.ASSET;
	}

	/** Only a track that others can reach has its URL shared. */
	public boolean shouldShareUrl()
	{
		return isRemote();
	}

	public boolean isSame(AudioItem other)
	{
		// Two items match only when they share the same non-null URL and the same stream type; a
		// null other item or a null own URL gives false.
		return (other != null) && (url != null) && url.equals(other.url) && streamType == other.streamType;
	}

	public static boolean areSame(AudioItem a, AudioItem b)
	{
		// A null first item gives false, so two nulls are not the same.
		return (a != null) && a.isSame(b);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(streamType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Fields are read in the exact order writeToParcel writes them, and the stream type is
			// restored from its name after the constructor.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.streamType = StreamType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
