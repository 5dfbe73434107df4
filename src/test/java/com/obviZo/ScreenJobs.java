package com.obviZo;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the screens' job tests share: the list of built screens, and opening one from the launcher
 * and working it as a person would.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public abstract class ScreenJobs
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens()
	{
		return Arrays.asList(new Object[][]{
			{"Audio271800"},
			{"Audio287288"},
			{"Audio272215"},
			{"Audio272184"},
			{"Audio272175"},
			{"Audio272169"},
			{"Audio272167"},
			{"Audio272164"},
			{"Audio272153"},
			{"Audio272151"},
			{"Audio272149"},
			{"Audio272147"},
			{"Audio272142"},
			{"Audio272140"},
			{"Audio272135"},
			{"Audio272132"},
			{"Audio272128"},
			{"Audio272125"},
			{"Audio272119"},
			{"Audio272116"},
			{"Audio272113"},
			{"Audio272109"},
			{"Audio272107"},
			{"Audio271809"},
			{"Audio271799"},
			{"Audio271796"},
		});
	}

	final String screen;
	Host host;

	ScreenJobs(String screen)
	{
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception
	{
		host = new Host();
	}

	/** Opens the screen as a person would: from the launcher, by its title. */
	ActivityController<Activity> open()
	{
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = launcher.getListView();
		String title = RuntimeEnvironment.getApplication().getString(resource("string", screen + "_activity_title"));
		int position = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			if (title.equals(list.getAdapter().getItem(i)))
			{
				position = i;
			}
		}
		assertTrue(title + " is listed", position >= 0);
		shadowOf(list).performItemClick(position);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		ActivityController<Activity> controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
		host.run();
		return controller;
	}

	@SuppressWarnings("unchecked")
	private static Class<Activity> activityClass(Intent intent)
	{
		try
		{
			return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		}
		catch (ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}

	int resource(String type, String name)
	{
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, type, "com.obviZo");
	}

	List<String> rowTitles(Activity activity)
	{
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		recycler.measure(0, 0);
		recycler.layout(0, 0, 1000, 4000);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < recycler.getAdapter().getItemCount(); i++)
		{
			RecyclerView.ViewHolder row = recycler.findViewHolderForAdapterPosition(i);
			titles.add(((TextView) row.itemView.findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	void tapRow(Activity activity, int position)
	{
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		rowTitles(activity);
		recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
		host.run();
	}
	void press(Activity activity, int id)
	{
		activity.findViewById(id).performClick();
		host.run();
	}
	String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
	PlaylistStatus managerStatus() throws Exception
	{
		// The managers name the status getter differently: it is the one that reads the status.
		for (java.lang.reflect.Method method : Class.forName("com.obviZo." + screen + "_PlaylistManager").getDeclaredMethods())
		{
			if (method.getReturnType() == PlaylistStatus.class && method.getParameterCount() == 1)
			{
				method.setAccessible(true);
				return (PlaylistStatus) method.invoke(null, RuntimeEnvironment.getApplication());
			}
		}
		throw new AssertionError("no status getter");
	}

	/** The row's track itself, as the screen's list holds it. */
	AudioItem item(Activity activity, int position)
	{
		rowTitles(activity);
		return (AudioItem) ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position);
	}

	/** The first of the screen's tracks of that type, as its data lists them. */
	int trackOfType(Activity activity, String type)
	{
		return Arrays.asList(activity.getResources().getStringArray(resource("array", screen + "_track_types"))).indexOf(type);
	}

	/** Long-presses the row and picks the item of the given group from its context menu. */
	void contextItem(Activity activity, int position, int group)
	{
		pick(activity, position, group);
		host.run();
	}

	/** Long-presses the row and returns the context menu it opens. */
	ContextMenuBuilder menu(Activity activity, int position)
	{
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		rowTitles(activity);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		recycler.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		return menu;
	}

	/** Picks the row's context menu item, before the services it starts have run. */
	void pick(Activity activity, int position, int group)
	{
		ContextMenuBuilder menu = menu(activity, position);
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getGroupId() == group)
			{
				activity.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		throw new AssertionError("no item of group " + group + " for row " + position);
	}
}
