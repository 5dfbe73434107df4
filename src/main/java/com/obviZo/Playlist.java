/*
 * Keeps the tracks in an item list that the class never changes and plays them through an order
 * array of item indexes, with a position into that array marking the current track. next, previous
 * and shuffle only move the position or rewrite the order. PlaylistBuilder collects items from
 * parallel arrays and fetches M3U lists on the calling thread. PlaylistLoader writes a playlist to
 * JSON and reads one back in two calls, load() and then create().
 */
package com.obviZo;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, with the current track, the play order and the repeat and shuffle
 * modes. A track of type "playlist" is an M3U list on a server that expanding replaces by its
 * tracks.
 */
public class Playlist
{
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/**
	 * TRACK_ENDED is the only reason under which ONE_TRACK replays the current track.
	 */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public enum PlaylistSource { AUTOMATIC, SAVED }

	private static final Object LOCK = new Object();
	private static final Random RANDOM = new Random();

	public String id;
	public String name;
	public String baseUrl;
	public String extraInfo;
	public String baseName;
	public int flags;
	public String folder = "";
	public String ownerName;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/**
	 * Item indexes never shift, so order entries and saved indexes stay valid.
	 */
	private final List<AudioItem> items;
	/** The play order: positions in it hold item indexes. */
	private int[] order;
	/**
	 * This is an index into order, not into items; -1 means no current track.
	 */
	private int position = -1;

	/**
	 * Starts with the identity order, so item i plays i-th until shuffle() runs; position stays -1
	 * until setCurrentIndex() or next().
	 */
	Playlist(List<AudioItem> items)
	{
		this.items = items;
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++)
		{
			order[i] = i;
		}
	}

	public static Object getLock()
	{
		return LOCK;
	}

	/** A list is expandable when one of its tracks is a playlist file to be fetched. */
	public static boolean isExpandable(Context context, int trackTypesResId, int filesResId)
	{
		Resources r = context.getResources();
		String[] types = r.getStringArray(trackTypesResId);
		int files = r.getStringArray(filesResId).length;
		// Stops at the shorter array, so a type with no file behind it does not count.
		for (int i = 0; i < types.length && i < files; i++)
		{
			if (AudioItem.StreamType.fromName(types[i]) == AudioItem.StreamType.PLAYLIST)
			{
				return true;
			}
		}
		return false;
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUrl(int index)
	{
		AudioItem item = getItem(index);
		return (item != null) ? item.url : null;
	}

	public int getCurrentIndex()
	{
		// Maps the position through order, e.g. order {2,0,1} at position 1 gives item 0.
		return (position >= 0) ? order[position] : -1;
	}

	public void setCurrentIndex(int index)
	{
		// Each item index appears once in order, so at most one position matches; an index not in
		// it, such as -1, leaves no current track.
		position = -1;
		for (int p = 0; p < order.length; p++)
		{
			if (order[p] == index)
			{
				position = p;
			}
		}
	}

	public boolean isCurrentIndex(int index)
	{
		// Without the -1 test, a playlist with no current track would report index -1 as current.
		return index != -1 && index == getCurrentIndex();
	}

	public AudioItem getCurrentItem()
	{
		return getItem(getCurrentIndex());
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			// The first item that isSame() matches wins, so later duplicates are never found.
			if (items.get(i).isSame(item))
			{
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String url)
	{
		for (int i = 0; i < items.size(); i++)
		{
			// This is an exact string comparison, and the first match wins.
			if (items.get(i).url.equals(url))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves on in the play order. At the end of the order, ALL_TRACKS starts it again and OFF
	 * stays; a track that ended under ONE_TRACK is played again.
	 *
	 * @return false when there is no track to move to
	 */
	public boolean next(AdvanceReason reason)
	{
		if (order.length == 0)
		{
			return false;
		}
		// With position -1 nothing has played yet, so ONE_TRACK falls through and moves to the
		// first track.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && position >= 0)
		{
			return true;
		}
		// Example: with three tracks, position 1 moves to 2; at position 2 only ALL_TRACKS wraps
		// to 0, and otherwise the position stays 2 and false is returned.
		if (position + 1 < order.length)
		{
			position++;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS)
		{
			position = 0;
			return true;
		}
		return false;
	}

	public boolean previous()
	{
		// There is no ONE_TRACK case here; from the first position, or from none, it wraps to the
		// last only under ALL_TRACKS.
		if (position > 0)
		{
			position--;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS && order.length > 0)
		{
			position = order.length - 1;
			return true;
		}
		return false;
	}

	/** A new random play order that starts with the current track. */
	public void shuffle()
	{
		int current = getCurrentIndex();
		List<Integer> rest = new ArrayList<>();
		for (int i = 0; i < items.size(); i++)
		{
			// The current item is kept out of the pool so it can be placed first.
			if (i != current)
			{
				rest.add(i);
			}
		}
		Collections.shuffle(rest, RANDOM);
		int p = 0;
		// With no current track every index is shuffled and position stays -1, so the next next()
		// starts at a random track.
		if (current != -1)
		{
			order[p++] = current;
		}
		for (int i : rest)
		{
			order[p++] = i;
		}
		// Example: with current item 3 of five, the order becomes {3, then the other four at
		// random} at position 0, so playback goes on from the same track.
		position = (current != -1) ? 0 : -1;
	}

	public boolean hasSameOrder(Playlist other)
	{
		// Only the play orders are compared, not the items.
		return (other != null) && java.util.Arrays.equals(order, other.order);
	}

	public boolean isSamePlaylist(Playlist other)
	{
		// A playlist with no id matches nothing, itself included.
		return (other != null) && (id != null) && id.equals(other.id);
	}

	/**
	 * Builds a playlist from the four track arrays; tracks of type "playlist" are fetched and
	 * replaced by the tracks they list.
	 */
	public static class PlaylistBuilder
	{
		public String id;
		public String name;
		public String baseUrl;
		public String extraInfo;
		public String baseName;
		public int flags;
		public String ownerName;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * These are volatile so that cancel() on another thread is seen by the loops in
		 * addTracks() and addListed(), and the flags can be read from elsewhere.
		 */
		private volatile boolean expanding;
		private volatile boolean finished;
		private volatile boolean cancelled;

		public PlaylistBuilder(Context context)
		{
		}

		public PlaylistBuilder(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
		{
			Resources r = context.getResources();
			return addTracks(r.getStringArray(filesResId), r.getStringArray(titlesResId), r.getStringArray(descriptionsResId), r.getStringArray(trackTypesResId));
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			// expanding stays true through the blocking M3U fetches; a cancel stops before the
			// next track or line and keeps the items added so far.
			expanding = true;
			for (int i = 0; i < files.length && !cancelled; i++)
			{
				// Shorter title, description or type arrays are padded with empty strings, so
				// files alone sets how many entries are read.
				String title = (i < titles.length) ? titles[i] : "";
				String description = (i < descriptions.length) ? descriptions[i] : "";
				AudioItem.StreamType type = AudioItem.StreamType.fromName((i < trackTypes.length) ? trackTypes[i] : "");
				if (type == AudioItem.StreamType.PLAYLIST)
				{
					// The list entry's own title is dropped; its tracks take their #EXTINF titles
					// and share its description.
					addListed(files[i], description);
				}
				else
				{
					items.add(new AudioItem(files[i], title, description, type));
				}
			}
			expanding = false;
			return this;
		}

		/** Adds the tracks of an M3U list: "#EXTINF:seconds,title" lines name the URL after them. */
		private void addListed(String url, String description)
		{
			// Reads the network on the calling thread; a failure is only logged and keeps the
			// tracks read before it.
			try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8)))
			{
				String title = null;
				String line;
				while ((line = in.readLine()) != null && !cancelled)
				{
					line = line.trim();
					if (line.startsWith("#EXTINF:"))
					{
						// Example: "#EXTINF:215,Artist - Song" gives "Artist - Song"; a line with
						// no comma keeps the whole line as the title.
						title = line.substring(line.indexOf(',') + 1).trim();
					}
					else if (line.length() > 0 && !line.startsWith("#"))
					{
						String trackUrl = new URL(new URL(url), line).toString();
						items.add(new AudioItem(trackUrl, (title != null) ? title : trackUrl, description, AudioItem.StreamType.REMOTE));
						// A title applies only to the next URL; a URL with no #EXTINF before it is
						// titled with itself.
						title = null;
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		/** @return the playlist, or null once cancelled */
		public Playlist build()
		{
			if (cancelled)
			{
				return null;
			}
			// Copying the items keeps later addTracks() calls from changing a playlist that was
			// already built.
			Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.id = id;
			playlist.name = name;
			playlist.baseUrl = baseUrl;
			playlist.extraInfo = extraInfo;
			playlist.baseName = baseName;
			playlist.flags = flags;
			playlist.ownerName = ownerName;
			playlist.source = source;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			// No current track is set yet, so the whole order is random and position stays -1.
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
			// finished is set only by a successful build, never by a cancel.
			finished = true;
			return playlist;
		}

		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public boolean isExpanding()
		{
			return expanding;
		}

		public boolean isFinished()
		{
			return finished;
		}
	}

	/**
	 * Saves a playlist to a JSON file in the app's files, and loads one back with the time it was
	 * saved.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/**
		 * This is public and volatile: any state other than LOADING set from another thread makes
		 * load() stop after its current read and return without parsing.
		 */
		public volatile LoaderState state = LoaderState.IDLE;
		public long timestamp;
		private Playlist playlist;
		/**
		 * Set by load() and read by create(), so create() needs a successful load() first.
		 */
		private JSONObject json;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isLoading()
		{
			return state == LoaderState.LOADING;
		}

		public boolean isSaving()
		{
			return state == LoaderState.SAVING;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}

		/**
		 * Reads the file and its timestamp; create() then makes the playlist.
		 *
		 * @throws FileNotFoundException when there is no such file
		 */
		public void load(Context context, String filename) throws IOException
		{
			state = LoaderState.LOADING;
			File file = context.getFileStreamPath(filename);
			// The length is read before the file is opened; a missing file gives 0, and
			// FileInputStream then throws FileNotFoundException.
			byte[] data = new byte[(int) file.length()];
			try (FileInputStream in = new FileInputStream(file))
			{
				int n = 0;
				// Loops because one read may return fewer bytes than asked, and stops early when
				// the state leaves LOADING.
				while (n < data.length && state == LoaderState.LOADING)
				{
					int read = in.read(data, n, data.length - n);
					if (read < 0)
					{
						break;
					}
					n += read;
				}
			}
			// A state changed during the read, such as CANCELLED, is kept and the bytes are
			// dropped without an error.
			if (state != LoaderState.LOADING)
			{
				return;
			}
			try
			{
				json = new JSONObject(new String(data, StandardCharsets.UTF_8));
				// A file without a numeric timestamp fails the same way as malformed JSON.
				timestamp = json.getLong("timestamp");
			}
			catch (JSONException e)
			{
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
			// Checked again so that a cancel made during parsing is not overwritten by LOADED.
			if (state == LoaderState.LOADING)
			{
				state = LoaderState.LOADED;
			}
		}

		public Playlist create(Context context) throws IOException
		{
			try
			{
				JSONArray tracks = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < tracks.length(); i++)
				{
					JSONObject t = tracks.getJSONObject(i);
					// url and type are required, and a missing key or unknown type name becomes an
					// IOException; the other fields default to empty strings.
					AudioItem item = new AudioItem(t.getString("url"), t.optString("title"), t.optString("description"), AudioItem.StreamType.valueOf(t.getString("type")));
					item.artist = t.optString("artist");
					item.album = t.optString("album");
					item.year = t.optString("year");
					items.add(item);
				}
				Playlist p = new Playlist(items);
				// A null default keeps absent fields null, as in a new playlist; folder alone
				// defaults to empty, as its field does.
				p.id = json.optString("id", null);
				p.name = json.optString("name", null);
				p.baseUrl = json.optString("baseUrl", null);
				p.extraInfo = json.optString("extraInfo", null);
				p.baseName = json.optString("baseName", null);
				p.flags = json.optInt("flags");
				p.folder = json.optString("folder");
				p.ownerName = json.optString("ownerName", null);
				// Any loaded list counts as SAVED; repeat, shuffle and playback state are not in
				// the file, so they return at their defaults with the identity order.
				p.source = PlaylistSource.SAVED;
				// An index that is absent from the file or outside the items leaves no current
				// track.
				p.setCurrentIndex(json.optInt("currentIndex", -1));
				return p;
			}
			catch (JSONException | IllegalArgumentException e)
			{
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
		}

		public void save(Context context, String filename) throws IOException
		{
			state = LoaderState.SAVING;
			try
			{
				JSONObject root = new JSONObject();
				// The save time, which load() later exposes as timestamp.
				root.put("timestamp", System.currentTimeMillis());
				// put() with a null value removes the key, so null fields are left out of the file
				// and load back as null.
				root.put("id", playlist.id);
				root.put("name", playlist.name);
				root.put("baseUrl", playlist.baseUrl);
				root.put("extraInfo", playlist.extraInfo);
				root.put("baseName", playlist.baseName);
				root.put("flags", playlist.flags);
				root.put("folder", playlist.folder);
				root.put("ownerName", playlist.ownerName);
				// The item index is saved, not the order position, so it stays valid after
				// create() rebuilds the identity order.
				root.put("currentIndex", playlist.getCurrentIndex());
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					tracks.put(new JSONObject().put("url", item.url).put("title", item.title).put("description", item.description)
						.put("artist", item.artist).put("album", item.album).put("year", item.year).put("type", item.streamType.name()));
				}
				root.put("items", tracks);
				// Written to the app's private files, replacing any earlier file of that name.
				try (Writer out = new OutputStreamWriter(new FileOutputStream(context.getFileStreamPath(filename)), StandardCharsets.UTF_8))
				{
					out.write(root.toString());
				}
				state = LoaderState.SAVED;
			}
			catch (IOException e)
			{
				// Both kinds of failure set FAILED before reaching the caller; JSON errors are
				// wrapped as IOException.
				state = LoaderState.FAILED;
				throw e;
			}
			catch (JSONException e)
			{
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
		}
	}
}
