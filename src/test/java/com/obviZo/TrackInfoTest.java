/*
 * Opens the track-info item of a row's context menu on each screen and reads the dialog it shows.
 * The tests feed the lookup through shadow metadata, through repointed track URLs or through a
 * local socket. They then read the latest dialog's fields by id with dialogText. The object
 * returned by item is the screen's own list entry, so changing its url changes where the next
 * lookup goes.
 */
package com.obviZo;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * "Track info" from a row's context menu, on every built screen: the lookups and the dialog.
 */
public class TrackInfoTest extends ScreenJobs
{
	/**
	 * Context-menu group of the track-info item, passed to contextItem.
	 */
	private static final int TRACK_INFO = 6;

	public TrackInfoTest(String screen)
	{
		super(screen);
	}

	private String dialogText(int id)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Fails if no dialog was created or the latest one was dismissed, so every read needs the
		// lookup to have finished and shown it.
		assertTrue("the info dialog shows", dialog != null && dialog.isShowing());
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void anAssetShowsItsTags() throws Exception
	{
		Activity activity = open().get();
		int asset = trackOfType(activity, "asset");
		// The metadata is keyed by this source, built from the asset's start offset. The key must
		// match the data source the screen gives the retriever for tone.wav.
		String source = "asset@" + activity.getAssets().openFd("tone.wav").getStartOffset();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone tag");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		contextItem(activity, asset, TRACK_INFO);
		// The title field shows the row's title, not the registered title tag, while artist, album
		// and year come from the tags.
		assertEquals(rowTitles(activity).get(asset), dialogText(R.id.title_text));
		assertEquals("An artist", dialogText(R.id.artist_text));
		assertEquals("An album", dialogText(R.id.album_text));
		assertEquals("2001", dialogText(R.id.year_text));
	}

	@Test
	public void aLiveStreamShowsItsListenersAndBitrate()
	{
		Activity activity = open().get();
		contextItem(activity, trackOfType(activity, "live"), TRACK_INFO);
		String status = dialogText(R.id.shoutcast_text);
		// The stand-in server has no listener while nothing plays, and room for 32.
		assertTrue(status, status.startsWith(activity.getString(R.string.metadata_status_online)));
		assertTrue(status, status.contains(activity.getString(R.string.metadata_current_listeners, 0, 0)));
		assertTrue(status, status.contains(activity.getString(R.string.metadata_max_listeners, 32)));
	}

	@Test
	public void aStreamWithoutAStatusPageShowsTitleAndDescriptionOnlyAndIsNotAskedAgain() throws Exception
	{
		Activity activity = open().get();
		int live = trackOfType(activity, "live");
		AtomicInteger asked = new AtomicInteger();
		// Port 0 picks a free port. The socket accepts each connection, counts it and closes it
		// without sending a page. The thread ends when closing the socket at the end of the try
		// block makes accept throw.
		try (ServerSocket noPage = new ServerSocket(0))
		{
			new Thread(() -> {
				while (true)
				{
					try (Socket client = noPage.accept())
					{
						asked.incrementAndGet();
					}
					catch (java.io.IOException e)
					{
						return;
					}
				}
			}).start();
			AudioItem item = item(activity, live);
			item.url = "http://localhost:" + noPage.getLocalPort() + "/live";
			contextItem(activity, live, TRACK_INFO);
			assertEquals(item.title, dialogText(R.id.title_text));
			assertEquals(item.description, dialogText(R.id.description_text));
			// With no status page, the status field stays empty.
			assertEquals("", dialogText(R.id.shoutcast_text));
			int first = asked.get();
			// After dismissing, the second lookup must show the dialog again without opening a new
			// connection, so the count stays at its first value.
			ShadowDialog.getLatestDialog().dismiss();
			contextItem(activity, live, TRACK_INFO);
			assertEquals(item.title, dialogText(R.id.title_text));
			assertEquals(first, asked.get());
		}
	}

	/** Asks for the info of the first track of the type, moved to a place that fails. */
	private AudioItem lookUpMoved(Activity activity, String type, String url)
	{
		int position = trackOfType(activity, type);
		AudioItem item = item(activity, position);
		// The url is changed on the row's own item, so the lookup goes to the new place.
		item.url = url;
		contextItem(activity, position, TRACK_INFO);
		return item;
	}

	@Test
	public void anAssetThatCannotBeOpenedStillShowsTitleAndDescription()
	{
		// missing.wav cannot be opened from the assets, yet the title and description still show.
		AudioItem item = lookUpMoved(open().get(), "asset", "missing.wav");
		assertEquals(item.title, dialogText(R.id.title_text));
		assertEquals(item.description, dialogText(R.id.description_text));
	}

	@Test
	public void aFailedLookupSaysSo()
	{
		// "no stream" does not point to any stream, so the lookup fails and a toast reports the
		// failure.
		lookUpMoved(open().get(), "live", "no stream");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theDialogSurvivesARotation()
	{
		ActivityController<Activity> controller = open();
		int live = trackOfType(controller.get(), "live");
		contextItem(controller.get(), live, TRACK_INFO);
		String title = dialogText(R.id.title_text);
		// After the activity is recreated, the latest dialog must show the same title and have an
		// owning activity.
		controller.recreate();
		assertEquals(title, dialogText(R.id.title_text));
		assertFalse(ShadowDialog.getLatestDialog().getOwnerActivity() == null);
	}
}
