package com.obviZo;

import android.content.Context;

/**
 * App-wide helpers: the app's name and colours, and its context for the parts that have none.
 */
public final class AppUtils
{
	private static Context context;

	private AppUtils()
	{
	}

	static void init(Context context)
	{
		AppUtils.context = context.getApplicationContext();
	}

	static Context getContext()
	{
		return context;
	}

	/** The app's name; the second value takes no part in it. */
	public static String getAppName(Context context, int unused)
	{
		return context.getString(R.string.app_name);
	}

	public static int getAccentColor(Context context)
	{
		return ThemeUtils.getColor(context, R.attr.colorAccent);
	}
}
