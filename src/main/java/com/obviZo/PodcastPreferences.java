/*
 * Reads the player type stored in the app's private preferences; STREAM is used when nothing is
 * stored.
 */
package com.obviZo;

import android.content.Context;

/**
 * The player's settings.
 */
public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	public static PlayerType getPlayerType(Context context)
	{
		String type = context.getSharedPreferences("com.obviZo.PodcastPreferences", Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name());
		// valueOf throws IllegalArgumentException if the stored text names no PlayerType constant.
		return PlayerType.valueOf(type);
	}
}
