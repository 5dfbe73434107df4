/*
 * Static helpers that read resource ids and colours from a context's theme. The colour readers
 * fall back to black, or to a half-transparent copy of a given colour, when the theme does not set
 * the attribute.
 */
package com.obviZo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the theme's attributes.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/** The resource an attribute of the theme names, or 0. */
	public static int getResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// With resolveRefs true, a reference to another attribute is followed to the final
		// resource; an attribute the theme lacks gives 0.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemedContext(Context context, int theme)
	{
		return new ContextThemeWrapper(context, theme);
	}

	public static int getColor(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		try
		{
			return a.getColor(0, Color.BLACK);
		}
		finally
		{
			// Recycled in finally so the typed array is returned even if reading the colour
			// throws.
			a.recycle();
		}
	}

	public static int getPrimaryTextColor(Context context)
	{
		return getColor(context, android.R.attr.textColorPrimary);
	}

	/** The theme's secondary text colour, or the primary colour at half strength. */
	public static int getSecondaryColor(Context context, int primaryColor)
	{
		TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
		try
		{
			// Keeps the RGB bits and sets alpha to 0x80, e.g. 0xFF202020 becomes 0x80202020.
			return a.getColor(0, (primaryColor & 0x00ffffff) | 0x80000000);
		}
		finally
		{
			a.recycle();
		}
	}
}
