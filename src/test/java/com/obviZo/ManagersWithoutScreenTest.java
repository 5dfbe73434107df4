/*
 * Parameterized over nine manager names, each "Audio" followed by a number. Each run saves a
 * one-track playlist under the manager's file name, listens through LocalBroadcastManager for
 * PLAYLIST_LOADED under that manager's prefix, and starts the manager with the LOAD intent its own
 * factory builds. Host.run() delivers the intent to the IntentService and runs its worker, and
 * exactly one broadcast must arrive.
 */
package com.obviZo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The playlist managers whose screens are not in the source still load a saved playlist when
 * started with their own LOAD intent, and say so under their own prefix.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ManagersWithoutScreenTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers()
	{
		List<Object[]> list = new ArrayList<>();
		// Each number becomes the screen name, e.g. "Audio271794", which then forms the class
		// name, file name and action prefix.
		for (String n : new String[]{"271794", "271797", "271801", "271802", "271808", "272122", "272159", "272180", "272182"})
		{
			list.add(new Object[]{"Audio" + n});
		}
		return list;
	}

	private final String screen;

	public ManagersWithoutScreenTest(String screen)
	{
		this.screen = screen;
	}

	/** The manager's own factory of LOAD intents, whatever it is named. */
	private static Intent loadIntent(Class<?> manager, Context context, String filename) throws Exception
	{
		// Takes the first declared static method that has parameters (Context, String) and returns
		// Intent; when several match, the order getDeclaredMethods gives is not specified.
		for (Method method : manager.getDeclaredMethods())
		{
			if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == Intent.class
				&& Arrays.equals(method.getParameterTypes(), new Class<?>[]{Context.class, String.class}))
			{
				// Lets the test call a factory that is not public.
				method.setAccessible(true);
				return (Intent) method.invoke(null, context, filename);
			}
		}
		// A manager without such a factory fails the test.
		throw new AssertionError("no LOAD intent in " + manager);
	}

	@Test
	public void aSavedPlaylistIsLoadedAndBroadcastUnderItsOwnPrefix() throws Exception
	{
		Host host = new Host();
		Context app = RuntimeEnvironment.getApplication();
		Playlist saved = new Playlist.PlaylistBuilder(screen + "/playlist", "saved")
			.addTracks(new String[]{"tone.wav"}, new String[]{"Tone"}, new String[]{""}, new String[]{"asset"}).build();
		// Saved under the same name that the LOAD intent later asks for.
		new Playlist.PlaylistLoader(saved).save(app, screen + "_playlist.json");
		String prefix = "com.obviZo." + screen + ".PlaylistManager.";
		List<Intent> heard = new ArrayList<>();
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		// The manager's broadcast carries CATEGORY_DEFAULT, so the filter must list it to match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				heard.add(intent);
			}
		}, filter);

		// The manager class is found by name as "com.obviZo.<screen>_PlaylistManager".
		app.startService(loadIntent(Class.forName("com.obviZo." + screen + "_PlaylistManager"), app, screen + "_playlist.json"));
		host.run();
		// Exactly one, so a repeated broadcast also fails.
		assertEquals(1, heard.size());
	}
}
