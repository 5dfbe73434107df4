/*
 * Runs once for each screen that ScreenJobs supplies. Each test opens the screen, finds a remote
 * track's row, picks cache actions from its context menu, and checks the files in the app's cache
 * "audio" folder, AudioService.cachedFile, the menu's offers and the services in host. One test
 * destroys and reopens the activity, and another restarts the cache service, to check that cache
 * state outlives them.
 */
package com.obviZo;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio cache from the row menu on every built screen: download, download and play, cancel,
 * delete, and the cache kept across a restart.
 */
public class CacheTest extends ScreenJobs
{
	/**
	 * Menu group ids for the four cache actions; cacheItems matches menu items by these values.
	 */
	private static final int DOWNLOAD_AND_PLAY = 11;
	private static final int DOWNLOAD = 12;
	private static final int CANCEL = 13;
	private static final int DELETE = 19;

	public CacheTest(String screen)
	{
		super(screen);
	}

	private static File[] cachedFiles()
	{
		// listFiles returns null when the folder does not exist, which counts as no files.
		File[] files = new File(RuntimeEnvironment.getApplication().getCacheDir(), "audio").listFiles();
		return (files != null) ? files : new File[0];
	}

	@Test
	public void aDownloadPutsTheFileInTheCacheAndTheRowShowsIt() throws Exception
	{
		ActivityController<Activity> first = open();
		int remote = trackOfType(first.get(), "remote");
		AudioItem item = item(first.get(), remote);
		contextItem(first.get(), remote, DOWNLOAD);
		File file = AudioService.cachedFile(item);
		assertNotNull(file);
		// The cached file must hold exactly the bytes the URL serves.
		try (InputStream served = new URL(item.url).openStream())
		{
			assertArrayEquals(served.readAllBytes(), Files.readAllBytes(file.toPath()));
		}
		// Closing this activity and opening a new one checks that the row indicator is rebuilt
		// from cache state.
		first.pause().stop().destroy();

		Activity again = open().get();
		RecyclerView recycler = again.findViewById(R.id.recycler);
		rowTitles(again);
		// The downloaded remote row shows the cached mark; an asset row keeps it hidden.
		assertEquals(View.VISIBLE, recycler.findViewHolderForAdapterPosition(remote).itemView.findViewById(R.id.row_cached).getVisibility());
		assertEquals(View.GONE, recycler.findViewHolderForAdapterPosition(trackOfType(again, "asset")).itemView.findViewById(R.id.row_cached).getVisibility());
	}

	@Test
	public void downloadAndPlayPlaysTheCachedFile()
	{
		Activity activity = open().get();
		int remote = trackOfType(activity, "remote");
		contextItem(activity, remote, DOWNLOAD_AND_PLAY);
		assertEquals(AudioService.PlaybackState.Playing, host.audioService().getState());
		assertEquals(remote, host.audioService().getPlaylist().getCurrentIndex());
		// isStreaming false means playback reads the downloaded file.
		assertFalse("plays from the cache file", host.audioService().isStreaming());
	}

	@Test
	public void aCancelledDownloadLeavesNoFile()
	{
		Activity activity = open().get();
		int remote = trackOfType(activity, "remote");
		// Both the download and the cancel are picked before host.run() processes what they
		// started; afterwards no file may remain.
		pick(activity, remote, DOWNLOAD);
		pick(activity, remote, CANCEL);
		host.run();
		assertNull(AudioService.cachedFile(item(activity, remote)));
		assertEquals(0, cachedFiles().length);
	}

	/** The cache items that the row's menu offers. */
	private List<Integer> cacheItems(Activity activity, int position)
	{
		// Collects, in menu order, only the group ids of the four cache actions and skips every
		// other item.
		List<Integer> groups = new ArrayList<>();
		ContextMenuBuilder menu = menu(activity, position);
		for (int i = 0; i < menu.size(); i++)
		{
			if (Arrays.asList(DOWNLOAD_AND_PLAY, DOWNLOAD, CANCEL, DELETE).contains(menu.getItem(i).getGroupId()))
			{
				groups.add(menu.getItem(i).getGroupId());
			}
		}
		return groups;
	}

	@Test
	public void deleteRemovesTheFileAndTheMenuOffersWhatTheCacheAllows()
	{
		Activity activity = open().get();
		int remote = trackOfType(activity, "remote");
		List<Integer> downloadItems = Arrays.asList(DOWNLOAD_AND_PLAY, DOWNLOAD, CANCEL);
		// Before a download the menu offers download-and-play, download and cancel in that order;
		// once the file is cached it offers only delete.
		assertEquals(downloadItems, cacheItems(activity, remote));
		contextItem(activity, remote, DOWNLOAD);
		assertEquals(Arrays.asList(DELETE), cacheItems(activity, remote));
		File file = AudioService.cachedFile(item(activity, remote));
		contextItem(activity, remote, DELETE);
		assertFalse(file.exists());
		assertNull(AudioService.cachedFile(item(activity, remote)));
		assertEquals(downloadItems, cacheItems(activity, remote));
	}

	@Test
	public void theCacheKnowsItsFilesAfterARestart()
	{
		ActivityController<Activity> first = open();
		int remote = trackOfType(first.get(), "remote");
		contextItem(first.get(), remote, DOWNLOAD);
		first.pause().stop().destroy();
		// The restart destroys the cache service, registers the cache again from "audio_cache.dat"
		// and starts a new service, so the records survive only through that saved file.
		host.restart(AudioCacheService.class);

		Activity again = open().get();
		assertNotNull(AudioService.cachedFile(item(again, remote)));
	}

	@Test
	public void nothingIsDownloadedWithoutANetwork()
	{
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// The active network is reported as disconnected Wi-Fi before the screen opens.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.DISCONNECTED));
		Activity activity = open().get();
		contextItem(activity, trackOfType(activity, "remote"), DOWNLOAD);
		assertEquals(0, cachedFiles().length);
		// The cache service must not leave a foreground notification behind.
		assertNull("no download notification stays", shadowOf(host.services.get(AudioCacheService.class)).getLastForegroundNotification());
	}
}
