/*
 * Checks that an AudioCacheMap built with a limit of 3 drops its least recently used unpinned
 * record once a fourth is added, deletes that record's file, and tells its listener once with
 * deleted true.
 */
package com.obviZo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The cache map's rules: its size limit, which record goes first, and what it tells on deleting.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
	/**
	 * Each listener call is logged as "url deleted".
	 */
	private final List<String> told = new ArrayList<>();

	private File record(AudioCacheMap map, String url, boolean pinned) throws Exception
	{
		// Gives the URL a file name from the map, marks it pinned or not, and creates an empty
		// file at its path so the test can see whether it is deleted.
		map.setFileName(url, map.createFileName(url));
		map.setDownloaded(url, pinned);
		File file = new File(map.getFilePath(url));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		return file;
	}

	@Test
	public void pastItsSizeTheLeastRecentlyUsedUnpinnedRecordGoesWithItsFile() throws Exception
	{
		AppUtils.init(RuntimeEnvironment.getApplication());
		AudioCacheMap map = new AudioCacheMap(3, (url, name, deleted) -> told.add(url + " " + deleted));
		File pinned = record(map, "http://a/pinned.wav", true);
		File used = record(map, "http://a/used.wav", false);
		File unused = record(map, "http://a/unused.wav", false);
		// Reading "used" makes it more recent than "unused", so "unused" is the oldest unpinned
		// record when the fourth arrives; "pinned" is older still but is never chosen.
		map.getItem("http://a/used.wav");
		File added = record(map, "http://a/added.wav", false);
		assertFalse(map.contains("http://a/unused.wav"));
		assertFalse(unused.exists());
		assertTrue(pinned.exists() && used.exists() && added.exists());
		assertEquals("[http://a/unused.wav true]", told.toString());
	}
}
