package com.obviZo;

/**
 * How the player plays remote tracks: streamed while they download.
 */
public enum PlayerType
{
	STREAM
}
