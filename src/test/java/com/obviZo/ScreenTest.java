/*
 * Runs each job of a screen after opening it from the launcher, and checks the result against the
 * screen's declared resource arrays and the audio service held by the host. Each test acts through
 * tapRow, press or menu clicks, and runs the host after each act so the service's state has
 * settled before it is read. Two tests destroy the first activity and open a second one, to check
 * that the saved playlist and the shuffle and repeat modes outlive it.
 */
package com.obviZo;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each job of the screens, run on every built screen through its own code from the launcher.
 */
/**
 * Each job of the screens, run on every built screen through its own code from the launcher.
 */
public class ScreenTest extends ScreenJobs
{
	public ScreenTest(String screen)
	{
		super(screen);
	}

	@Test
	public void opensFromTheLauncherWithItsTracksListed()
	{
		Activity activity = open().get();
		List<String> titles = rowTitles(activity);
		String[] declared = activity.getResources().getStringArray(resource("array", screen + "_track_titles"));
		// The first declared title must be among the rows, and at least three rows must show.
		assertTrue(titles + " holds " + declared[0], titles.contains(declared[0]));
		assertTrue(titles.size() >= 3);
	}


	@Test
	public void expandsSavesAndReloadsItsPlaylistThroughItsManagerOrListsItsFixedTracks() throws Exception
	{
		ActivityController<Activity> first = open();
		List<String> expanded = rowTitles(first.get());
		// A screen with no playlist-type track must list its declared titles exactly and in order.
		if (trackOfType(first.get(), "playlist") < 0)
		{
			// A fixed list is built from its arrays alone.
			assertEquals(java.util.Arrays.asList(first.get().getResources().getStringArray(resource("array", screen + "_track_titles"))), expanded);
			return;
		}
		// Expanding the playlist-type track adds the feed's track to the rows. The manager, found
		// by reflection in managerStatus, must then report SAVED, and the JSON file must exist in
		// the app's files folder.
		assertTrue(expanded + " holds the feed's track", expanded.contains("Feed tone"));
		assertEquals(PlaylistStatus.SAVED, managerStatus());
		assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath(screen + "_playlist.json").exists());
		// Tearing down the first activity means the second open has to rebuild its rows.
		first.pause().stop().destroy();

		ActivityController<Activity> again = open();
		assertEquals(expanded, rowTitles(again.get()));
		// The reopened screen shows the same rows and starts no service.
		assertTrue(shadowOf(again.get()).getNextStartedService() == null);
	}




	@Test
	public void tappingATrackPlaysIt()
	{
		Activity activity = open().get();
		tapRow(activity, 0);
		assertEquals(AudioService.PlaybackState.Playing, host.audioService().getState());
		assertEquals(rowTitles(activity).get(0), text(activity, R.id.track_title));
		// Tapping row 0 plays it, and the header then shows that row's title and a total time of
		// 0:05.
		assertEquals("0:05", text(activity, R.id.time_total));
	}

	@Test
	public void theControlsDoWhatTheySay()
	{
		Activity activity = open().get();
		tapRow(activity, 0);
		// The pause button both pauses playback and brings the play button back into view.
		press(activity, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, host.audioService().getState());
		assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		press(activity, R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, host.audioService().getState());
		press(activity, R.id.next);
		assertEquals(1, host.audioService().getPlaylist().getCurrentIndex());
		assertEquals(rowTitles(activity).get(1), text(activity, R.id.track_title));
		press(activity, R.id.prev);
		assertEquals(0, host.audioService().getPlaylist().getCurrentIndex());
		// Stop is an options-menu item, so it is clicked through the shadow menu rather than as a
		// view.
		shadowOf(activity).clickMenuItem(R.id.stop);
		host.run();
		assertEquals(AudioService.PlaybackState.Stopped, host.audioService().getState());
	}

	@Test
	public void nextAtTheLastTrackFollowsTheRepeatMode()
	{
		Activity activity = open().get();
		int last = rowTitles(activity).size() - 1;
		tapRow(activity, last);
		// At the last row, with the starting repeat mode, next stops playback instead of wrapping
		// around.
		press(activity, R.id.next);
		assertEquals(AudioService.PlaybackState.Stopped, host.audioService().getState());

		tapRow(activity, last);
		// One press of the repeat indicator gives ONE_TRACK, as the reopening test shows, and two
		// presses reach ALL_TRACKS. After that, next wraps from the last index back to 0 and keeps
		// playing.
		press(activity, R.id.indicator_repeat);
		press(activity, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService().getRepeatMode());
		press(activity, R.id.next);
		assertEquals(0, host.audioService().getPlaylist().getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, host.audioService().getState());
	}

	@Test
	public void shuffleAndRepeatSurviveReopening()
	{
		ActivityController<Activity> first = open();
		press(first.get(), R.id.indicator_shuffle);
		press(first.get(), R.id.indicator_repeat);
		first.pause().stop().destroy();

		Activity again = open().get();
		// The modes are read from the service only after a row has been tapped on the reopened
		// screen.
		tapRow(again, 0);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService().getRepeatMode());
	}

	@Test
	public void anUnplayableTrackStopsAndSaysSo()
	{
		Activity activity = open().get();
		// Entry 1 of the declared files is made to throw IOException when given to the media
		// player. Tapping row 1 must therefore stop playback and put the error text, with the
		// row's title, in the title view.
		String url = activity.getResources().getStringArray(resource("array", screen + "_track_files"))[1];
		ShadowMediaPlayer.addException(DataSource.toDataSource(url), new java.io.IOException("unplayable"));
		tapRow(activity, 1);
		assertEquals(AudioService.PlaybackState.Stopped, host.audioService().getState());
		assertEquals(activity.getString(R.string.error_unable_to_play, rowTitles(activity).get(1)), text(activity, R.id.track_title));
	}

	@Test
	public void shareSendsTheNowPlayingText()
	{
		Activity activity = open().get();
		tapRow(activity, 0);
		// The options-menu share starts ACTION_SEND directly, without a chooser, and its text is
		// the listening_to string for the playing row.
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(activity.getString(R.string.listening_to, rowTitles(activity).get(0)), sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
