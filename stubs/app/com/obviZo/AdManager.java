package com.obviZo;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: the screens' ad calls reach it, and it
 * shows no ad.
 */
public final class AdManager
{
	private AdManager()
	{
	}

	/** Would load an ad into the layout; the layout stays empty. */
	public static void loadAd(Activity activity, LinearLayout layout)
	{
	}

	/** Would let the next screen load a fresh ad. */
	public static void reset()
	{
	}
}
