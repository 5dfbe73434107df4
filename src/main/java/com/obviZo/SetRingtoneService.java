/*
 * Handles one intent at a time on the IntentService's worker thread. It picks the public sound
 * folder for the requested type and creates a media store entry for the track: on Android 10 (Q)
 * and later through a relative path, before that through an explicit file path. It then copies the
 * track's bytes from the app's assets or from its URL into that entry and makes the entry the
 * system default for the type. It reports the outcome as a local broadcast: RINGTONE_SET with the
 * new URI, or ERROR, and both carry the type.
 */
package com.obviZo;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track where the system keeps sounds of its kind, registers it in the media store and
 * makes it the default ringtone, notification sound or alarm sound.
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra("com.obviZo.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.obviZo.SetRingtoneService.AUDIO_FOLDER");
		// With no type extra, the track becomes the ringtone.
		int type = intent.getIntExtra("com.obviZo.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try
		{
			// Any type other than alarm or notification is stored in the ringtones folder.
			String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
				: (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			String name = item.url.substring(item.url.lastIndexOf('/') + 1);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// For each of the three known types exactly one of these flags is true; for any other
			// type all three are false.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri;
			OutputStream target;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// The media store makes the file itself in the public folder of its kind.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				target = getContentResolver().openOutputStream(uri);
			}
			else
			{
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				// Creates the folder if needed and does nothing when it already exists.
				dir.mkdirs();
				File file = new File(dir, name);
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				target = new FileOutputStream(file);
			}
			// The folder prefix applies only to asset paths, e.g. folder "audio" and url
			// "tone.wav" give "audio/tone.wav"; a remote track opens item.url itself.
			String path = (folder != null && !"".equals(folder)) ? folder + "/" + item.url : item.url;
			// Both streams are closed, input first, before the default is set, so the file is
			// fully written by then.
			try (OutputStream out = target;
				InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.url).openStream())
			{
				byte[] buffer = new byte[16384];
				// read returns -1 at the end of the stream, which ends the copy.
				for (int n; (n = in.read(buffer)) > 0; )
				{
					out.write(buffer, 0, n);
				}
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent("com.obviZo.SetRingtoneService.RINGTONE_SET");
			result.putExtra("com.obviZo.SetRingtoneService.RINGTONE_URI", uri.toString());
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
			result = new Intent("com.obviZo.SetRingtoneService.ERROR");
		}
		// Receivers must list CATEGORY_DEFAULT in their filter to match this broadcast.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.obviZo.SetRingtoneService.RINGTONE_TYPE", type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
