/*
 * Drives a screen's row context menu and checks its effects on the system sound defaults, on
 * started activities and on the audio service. The sound tests first set the write-settings app-op
 * and the storage state with writeSettings and grantStorage. They then pick a menu group with
 * contextItem, which runs the host so queued work finishes before anything is asserted. The two
 * grant tests share askToSetTheRingtoneWithoutTheGrant, which leaves the settings page's intent
 * pending so that each test can answer it with a different result.
 */
package com.obviZo;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The row's context menu on every built screen: setting a track as a sound, sharing it, and
 * playing, pausing and stopping it.
 */
public class RowMenuTest extends ScreenJobs
{
	/**
	 * Each pair is a context-menu group and the RingtoneManager type whose default that group
	 * sets. Group 1 is the ringtone item picked in askToSetTheRingtoneWithoutTheGrant, and group 3
	 * is the alarm item refused in aLiveStreamAndMissingStorageAreRefused.
	 */
	private static final int[][] SOUNDS = {{1, RingtoneManager.TYPE_RINGTONE}, {2, RingtoneManager.TYPE_NOTIFICATION}, {3, RingtoneManager.TYPE_ALARM}};
	private final Context app = RuntimeEnvironment.getApplication();

	public RowMenuTest(String screen)
	{
		super(screen);
	}

	/** The user's answer on the system's write-settings page. */
	private void writeSettings(boolean granted)
	{
		// Writes the mode into the shadow app-op table for this process's uid and package, so a
		// write-settings check against the application sees MODE_ALLOWED or MODE_ERRORED.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/**
	 * Mounts external storage and grants write-storage permission. The refusal test below later
	 * switches the state to removed to reach the no-storage message.
	 */
	private void grantStorage()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
	}

	/**
	 * Copies one byte at a time until read returns -1, so an empty stream gives an empty array.
	 * Closing is left to the caller's try-with-resources.
	 */
	private static byte[] readAll(InputStream in) throws java.io.IOException
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1; )
		{
			out.write(b);
		}
		return out.toByteArray();
	}

	@Test
	public void anAssetBecomesTheDefaultOfEachKindOfSound() throws Exception
	{
		writeSettings(true);
		grantStorage();
		Activity activity = open().get();
		int asset = trackOfType(activity, "asset");
		for (int[] sound : SOUNDS)
		{
			contextItem(activity, asset, sound[0]);
			// A null here would mean the item left this kind's default unset.
			Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, sound[1]);
			assertNotNull("default of kind " + sound[1], set);
			// The default's URI must open through the content resolver and hold exactly the bytes
			// of the asset tone.wav.
			try (InputStream copy = app.getContentResolver().openInputStream(set); InputStream track = app.getAssets().open("tone.wav"))
			{
				assertArrayEquals(readAll(track), readAll(copy));
			}
		}
	}

	/** The user picks "set as ringtone" and agrees to go to the write-settings page. */
	private Intent askToSetTheRingtoneWithoutTheGrant(Activity activity)
	{
		// Write settings are refused while storage is granted, so only the missing grant stands in
		// the way and the screen shows its dialog.
		writeSettings(false);
		grantStorage();
		contextItem(activity, trackOfType(activity, "asset"), 1);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the host after the click lets the screen start the settings activity, whose
		// intent is then taken from the shadow.
		host.run();
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	@Test
	public void theWriteSettingsGrantIsAskedForAndTheRequestResumes()
	{
		Activity activity = open().get();
		Intent asked = askToSetTheRingtoneWithoutTheGrant(activity);
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
		writeSettings(true);
		// The grant is switched on before the result arrives, so the resumed request passes its
		// check and sets the ringtone default.
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
		host.run();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void refusingTheGrantLeavesTheDefault()
	{
		Activity activity = open().get();
		Intent asked = askToSetTheRingtoneWithoutTheGrant(activity);
		// With a cancelled result the default must still read null, since nothing earlier in this
		// test set it.
		shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
		host.run();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void aLiveStreamAndMissingStorageAreRefused()
	{
		writeSettings(true);
		grantStorage();
		Activity activity = open().get();
		// Group 3 on the live row is refused, and the toast names the alarm kind of sound.
		contextItem(activity, trackOfType(activity, "live"), 3);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		// The second refusal comes from storage alone: the asset row is valid and only the storage
		// state has changed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		contextItem(activity, trackOfType(activity, "asset"), 3);
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		// Neither refusal may have set the alarm default.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void shareSendsTheTracksText()
	{
		Activity activity = open().get();
		// Group 4 on row 1. The started activity may be a chooser carrying the send intent in
		// EXTRA_INTENT, or the send intent itself, so both cases are accepted below.
		contextItem(activity, 1, 4);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, (sent != null ? sent : chooser).getAction());
		assertTrue((sent != null ? sent : chooser).getStringExtra(Intent.EXTRA_TEXT).contains(rowTitles(activity).get(1)));
	}

	@Test
	public void theRowsPlayPauseAndStopActOnItsTrack()
	{
		Activity activity = open().get();
		// Trace: group 14 on row 1 plays it and makes index 1 current. Group 16 on row 0 leaves
		// the state Playing, because row 0 is not the current track. Group 16 on row 1 then
		// pauses, and group 17 on row 1 stops.
		contextItem(activity, 1, 14);
		assertEquals(AudioService.PlaybackState.Playing, host.audioService().getState());
		assertEquals(1, host.audioService().getPlaylist().getCurrentIndex());
		contextItem(activity, 0, 16);
		assertEquals(AudioService.PlaybackState.Playing, host.audioService().getState());
		contextItem(activity, 1, 16);
		assertEquals(AudioService.PlaybackState.Paused, host.audioService().getState());
		contextItem(activity, 1, 17);
		assertEquals(AudioService.PlaybackState.Stopped, host.audioService().getState());
	}
}
