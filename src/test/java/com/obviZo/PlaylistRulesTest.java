/*
 * Builds four-track asset playlists with chosen repeat and shuffle modes and checks what next and
 * previous return, and the current index they leave, at the ends of the list.
 */
package com.obviZo;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules that next and previous keep at the ends of the list, by repeat and shuffle mode.
 */
public class PlaylistRulesTest
{
	private static Playlist playlist(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle)
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("rules", "rules");
		builder.repeatMode = repeat;
		builder.shuffleMode = shuffle;
		String[] files = {"a.wav", "b.wav", "c.wav", "d.wav"};
		// Titles reuse the file names, and all four tracks are assets.
		return builder.addTracks(files, files, new String[0], new String[]{"asset", "asset", "asset", "asset"}).build();
	}

	@Test
	public void oneTrackRepeatsAnEndedTrackButMovesOnWhenAsked()
	{
		Playlist list = playlist(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
		list.setCurrentIndex(3);
		// ONE_TRACK replays an ended track, keeping index 3 and returning true; a manual next from
		// the last track returns false.
		assertTrue(list.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(3, list.getCurrentIndex());
		assertFalse(list.next(Playlist.AdvanceReason.MANUAL));
	}

	@Test
	public void previousAtTheFirstTrackWrapsOnlyWhenAllRepeat()
	{
		Playlist off = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
		off.setCurrentIndex(0);
		// With repeat off, previous at index 0 returns false and stays put; with ALL_TRACKS it
		// wraps to 3.
		assertFalse(off.previous());
		assertEquals(0, off.getCurrentIndex());

		Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
		all.setCurrentIndex(0);
		assertTrue(all.previous());
		assertEquals(3, all.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceFromTheChosenOneThenStops()
	{
		Playlist list = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
		list.setCurrentIndex(2);
		// Shuffling after choosing index 2 keeps track 2 current; the loop adds each new index and
		// fails on a repeat, and four distinct indices mean every track played once.
		list.shuffle();
		Set<Integer> played = new HashSet<>();
		played.add(list.getCurrentIndex());
		assertEquals(2, list.getCurrentIndex());
		while (list.next(Playlist.AdvanceReason.TRACK_ENDED))
		{
			assertTrue("played once: " + list.getCurrentIndex(), played.add(list.getCurrentIndex()));
		}
		assertEquals(4, played.size());
	}
}
