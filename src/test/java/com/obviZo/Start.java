/*
 * Prints the launcher's list and the first screen's header and rows to standard output, and
 * asserts nothing. It builds the launcher, clicks its first item, builds the activity class named
 * in the started intent using that intent, and runs the host so the screen's started work settles
 * before its views are read.
 */
package com.obviZo;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host, prints the launcher's list, opens the first screen on it
 * and prints what that screen shows. Run it with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		Host host = new Host();
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = launcher.getListView();
		System.out.println("Launcher:");
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			System.out.println("  " + list.getAdapter().getItem(i));
		}
		// Only the first launcher item is opened, whichever screen that is.
		shadowOf(list).performItemClick(0);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Activity screen = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		host.run();
		System.out.println(screen.getTitle() + ":");
		System.out.println("  " + ((TextView) screen.findViewById(R.id.track_title)).getText()
			+ "  " + ((TextView) screen.findViewById(R.id.time_current)).getText() + " / " + ((TextView) screen.findViewById(R.id.time_total)).getText());
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		// Measuring and laying out the recycler in a 1000 by 4000 area makes it create row views.
		// Only rows placed inside that area become children, so rows beyond it are not printed.
		recycler.measure(0, 0);
		recycler.layout(0, 0, 1000, 4000);
		for (int i = 0; i < recycler.getChildCount(); i++)
		{
			System.out.println("  - " + ((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText()
				+ ": " + ((TextView) recycler.getChildAt(i).findViewById(R.id.row_description)).getText());
		}
	}
}
