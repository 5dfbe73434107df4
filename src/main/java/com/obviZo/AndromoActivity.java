package com.obviZo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screens' base: sets their layout through the setContentView() hook, titles and colours the
 * toolbar, and takes Up to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/** Finds whether a screen's parent, the first of its parent class names, can be opened. */
	public static class ParentHelper
	{
		public boolean isParentReachable(AndromoActivity activity, String style)
		{
			return getParentClass(activity) != null;
		}

		static Class<?> getParentClass(AndromoActivity activity)
		{
			String[] names = activity.getParentClassNamesArray();
			if (names != null && names.length > 0)
			{
				try
				{
					return Class.forName(names[0]);
				}
				catch (ClassNotFoundException e)
				{
					return null;
				}
			}
			return null;
		}
	}

	protected String getActivityTitleForAnalytics()
	{
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics()
	{
		return "";
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isParentReachable()
	{
		return false;
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	public String[] getParentClassNamesArray()
	{
		return new String[0];
	}

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	/** Called once an ad could be loaded after the screen was shown. */
	public void onDelayedAdLoad()
	{
	}

	/** The toolbar's colours: bgColor -1 for none picked, textColor -1 for the theme's. */
	protected void onToolbarSwatchReady(int bgColor, int textColor)
	{
	}

	protected void setToolbarTitle(int titleId)
	{
		setTitle(titleId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		AppUtils.init(this);
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar bar = getSupportActionBar();
		if (bar != null)
		{
			if (!isToolbarEnabled())
			{
				bar.hide();
			}
			bar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			Class<?> parent = ParentHelper.getParentClass(this);
			if (parent != null)
			{
				startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
