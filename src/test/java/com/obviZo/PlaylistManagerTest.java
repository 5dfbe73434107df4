/*
 * Drives Audio271800_PlaylistManager, and Audio271796_PlaylistManager for expansion, by calling
 * onHandleIntent directly on freshly built service instances. Before each test one receiver is
 * registered for the loaded, not-loaded and error broadcasts, and last() reads the newest of them
 * after the main looper has run. The managers' current playlist is static state shared across
 * calls, so tests set it to null before a load to see what the load changes.
 */
package com.obviZo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules a playlist manager keeps when it loads a saved playlist: stale and missing files,
 * and a cancelled load; and a cancelled expansion.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Every action and broadcast name of this manager starts with this prefix.
	 */
	private static final String PREFIX = Audio271800_PlaylistManager.getActionPrefix();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void listen()
	{
		IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_LOADED");
		filter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(PREFIX + "broadcast.ERROR");
		// The other manager's ERROR is heard too, for the expansion test.
		filter.addAction(Audio271796_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
	}

	private Audio271800_PlaylistManager manager()
	{
		// A new service instance each time; onHandleIntent then runs on the test thread rather
		// than on a worker.
		return Robolectric.buildIntentService(Audio271800_PlaylistManager.class).create().get();
	}

	private Intent load(String filename, long maxAge)
	{
		Intent intent = Audio271800_PlaylistManager.makeLoadIntent(app, filename);
		// Maximum age of the saved file in milliseconds.
		intent.putExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	private Intent last()
	{
		// LocalBroadcastManager delivers through the main thread, so the looper must run before
		// any broadcast is seen; with none heard, get throws.
		shadowOf(Looper.getMainLooper()).idle();
		return broadcasts.get(broadcasts.size() - 1);
	}

	private void save(String filename)
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio271800/playlist_9", "saved");
		// SAVE writes the manager's current playlist, so it is set first.
		Audio271800_PlaylistManager.setCurrentPlaylist(builder.addTracks(new String[]{"tone.wav"}, new String[]{"Tone"}, new String[]{""}, new String[]{"asset"}).build());
		Intent intent = new Intent(PREFIX + "action.SAVE").putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
		manager().onHandleIntent(intent);
	}

	@Test
	public void aSavedPlaylistLoadsWhileFreshAndIsRefusedOnceStale() throws Exception
	{
		save("rules.json");
		// Cleared so a non-null current playlist afterwards can only come from the load.
		Audio271800_PlaylistManager.setCurrentPlaylist(null);
		manager().onHandleIntent(load("rules.json", 60000));
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", last().getAction());
		assertEquals("Tone", Audio271800_PlaylistManager.getCurrentPlaylist().getItem(0).title);

		// After 5 ms the file is older than the 1 ms limit, so the load is refused as STALE.
		Thread.sleep(5);
		manager().onHandleIntent(load("rules.json", 1));
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
		assertEquals("STALE", last().getStringExtra("com.obviZo.PlaylistManager.extra.STATUS"));
	}

	@Test
	public void aMissingFileIsReportedNotFound()
	{
		manager().onHandleIntent(load("missing.json", 0));
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
		assertEquals("NOT_FOUND", last().getStringExtra("com.obviZo.PlaylistManager.extra.STATUS"));
	}

	@Test
	public void aCancelledLoadKeepsTheCurrentPlaylist()
	{
		save("cancel.json");
		Audio271800_PlaylistManager.setCurrentPlaylist(null);
		Audio271800_PlaylistManager manager = manager();
		// CANCEL goes through onStartCommand before the load runs; the load then reports
		// CANCELLED_LOADING and leaves the current playlist null.
		manager.onStartCommand(new Intent(app, Audio271800_PlaylistManager.class).setAction(PREFIX + "action.CANCEL"), 0, 1);
		manager.onHandleIntent(load("cancel.json", 0));
		assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
		assertEquals("CANCELLED_LOADING", last().getStringExtra("com.obviZo.PlaylistManager.extra.STATUS"));
		assertNull(Audio271800_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void aCancelledExpansionIsReportedOnce()
	{
		String prefix = Audio271796_PlaylistManager.getActionPrefix();
		Audio271796_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio271796/playlist", "list").build());
		Audio271796_PlaylistManager manager = Robolectric.buildIntentService(Audio271796_PlaylistManager.class).create().get();
		manager.onStartCommand(new Intent(app, Audio271796_PlaylistManager.class).setAction(prefix + "action.CANCEL"), 0, 1);
		// Expanding after a cancel must report CANCELLED_EXPANDING, and the count of one checks
		// that nothing else was broadcast.
		manager.onHandleIntent(new Intent(prefix + "action.EXPAND"));
		assertEquals("CANCELLED_EXPANDING", last().getStringExtra("com.obviZo.PlaylistManager.extra.STATUS"));
		assertEquals(1, broadcasts.size());
	}
}
