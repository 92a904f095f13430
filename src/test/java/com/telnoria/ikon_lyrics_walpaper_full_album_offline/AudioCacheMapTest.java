/*
 * Checks two behaviours of AudioCacheMap using temporary files. First, an item pushed out of a
 * full map has its file deleted and reported to the listener unless it is retained. Second, the
 * written text form reads back into a new map, and merging that map into another replaces the
 * other map's item for the same key.
 */
package com.telnoria.ikon_lyrics_walpaper_full_album_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudioCacheMapTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void evictionDeletesTheFileOfAnItemThatIsNotRetained() throws IOException
	{
		List<String> deleted = new ArrayList<>();
		// The listener records each call as the key plus its success flag, so the asserts can tell
		// which evictions reached it and whether the delete worked.
		AudioCacheMap map = new AudioCacheMap(1, (key, path, success) -> deleted.add(key + " " + success));
		File retained = folder.newFile();
		File dropped = folder.newFile();
		map.setPath("retained", retained.getPath());
		map.setRetained("retained", true);
		map.setPath("dropped", dropped.getPath());
		// With a first argument of 1, adding "dropped" pushes "retained" out of the map, but its
		// file stays and the listener is not called.
		assertFalse(map.contains("retained"));
		assertTrue(retained.exists());
		assertEquals(Collections.emptyList(), deleted);

		// A third key pushes "dropped" out, and since it isn't retained its file is deleted and
		// the listener hears success true.
		map.setStatus("newest", CacheItem.CacheStatus.QUEUED);
		assertFalse(dropped.exists());
		assertEquals(Collections.singletonList("dropped true"), deleted);
	}

	@Test
	public void textFormRoundTripsAndMergeReplacesItems() throws IOException
	{
		String key = "http://host/a.mp3";
		AudioCacheMap map = new AudioCacheMap(8, null);
		map.setStatusAt(key, 3, CacheItem.CacheStatus.DOWNLOADED);
		map.setPath(key, "/music/a.mp3");
		map.setProgress(key, 40);
		map.setRetained(key, true);
		File file = folder.newFile();
		map.writeTo(file);

		AudioCacheMap loaded = new AudioCacheMap(8, null);
		loaded.readFrom(file);
		AudioCacheMap current = new AudioCacheMap(8, null);
		current.setPath(key, "/elsewhere/a.mp3");
		// The loaded item must win over this map's own path for the same key, and it must bring
		// its status, progress, position and retained flag with it.
		current.merge(loaded);
		CacheItem item = current.getItem(key);
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
		assertEquals("/music/a.mp3", item.path);
		assertEquals(40, item.progress);
		assertEquals(3, item.position);
		assertTrue(item.retained);

		// Overwriting the file with plain text must make readFrom throw IOException rather than
		// load an empty map.
		Files.write(file.toPath(), "not a cache\n".getBytes(StandardCharsets.UTF_8));
		try
		{
			loaded.readFrom(file);
			fail("read a file that isn't a cache");
		}
		catch (IOException expected)
		{
		}
	}
}
