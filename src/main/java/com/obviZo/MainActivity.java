/*
 * Shows the titles from one string array and, on a tap, starts the activity whose class name sits
 * at the same position of a second array, so both arrays must list the screens in the same order.
 */
package com.obviZo;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the screens by title and opens the one chosen.
 */
public class MainActivity extends ListActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.screen_titles)));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id)
	{
		try
		{
			startActivity(new Intent(this, Class.forName(getResources().getStringArray(R.array.screen_classes)[position])));
		}
		catch (ClassNotFoundException e)
		{
			// A class name that does not resolve crashes the tap.
			throw new IllegalStateException(e);
		}
	}
}
