/*
 * Keeps per-track items in an access-ordered LinkedHashMap. Each get or put moves a key to the
 * most recent end, and overflow evicts from the least recent end. Setters create items on demand
 * through obtain and run under the map's monitor, and status changes reach the status listener
 * once the lock is released. writeTo and readFrom store items as tab-separated lines in access
 * order, so reading a file back rebuilds the same order. Eviction deletes a non-retained item's
 * file and reports the result to the delete listener.
 */
package com.telnoria.ikon_lyrics_walpaper_full_album_offline;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached tracks keyed by their source URI. At most {@code capacity} items are kept; the least
 * recently used one goes first, and its file is deleted unless the item is retained.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleted(String key, String path, boolean success);
	}

	/**
	 * Capacity 0 evicts each entry as soon as it is put, so this map stays empty, though setters
	 * on it still notify a status listener.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	volatile StatusListener statusListener;
	volatile DeleteListener deleteListener;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int capacity, DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
		// The third argument turns on access order, so items.get also counts as a use. Example
		// with capacity 2: put a, put b, read a, then put c, and b is the one evicted.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				if (size() <= capacity)
				{
					return false;
				}
				// Runs inside the put, so the delete listener is called while the lock of the
				// synchronized caller is held.
				evict(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	private void evict(String key, CacheItem item)
	{
		File file = new File(item.path);
		// An empty path means nothing was stored. The listener hears only of existing,
		// non-retained files, with success false when the delete failed.
		if (!item.retained && item.path.length() > 0 && file.exists())
		{
			boolean success = file.delete();
			DeleteListener listener = deleteListener;
			if (listener != null)
			{
				listener.onDeleted(key, item.path, success);
			}
		}
	}

	private CacheItem obtain(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			// At capacity 0 this put evicts the new item at once, and the caller then writes to an
			// item the map no longer holds.
			items.put(key, item);
		}
		return item;
	}

	private void notifyStatus(String key, CacheItem.CacheStatus status)
	{
		StatusListener listener = statusListener;
		if (listener != null)
		{
			listener.onStatusChanged(key, status);
		}
	}

	public void setStatus(String key, CacheItem.CacheStatus status)
	{
		synchronized (this)
		{
			obtain(key).status = status;
		}
		// The listener is called after the lock is released, so it does not run holding this map's
		// monitor.
		notifyStatus(key, status);
	}

	public void setStatusAt(String key, int position, CacheItem.CacheStatus status)
	{
		synchronized (this)
		{
			CacheItem item = obtain(key);
			item.position = position;
			item.status = status;
		}
		notifyStatus(key, status);
	}

	public synchronized void setPath(String key, String path)
	{
		// Null is stored as the empty string, which isCached and getSource both treat as not
		// cached.
		obtain(key).path = path != null ? path : "";
	}

	public synchronized void setProgress(String key, int progress)
	{
		obtain(key).progress = progress;
	}

	public synchronized void setRetained(String key, boolean retained)
	{
		obtain(key).retained = retained;
	}

	public synchronized boolean contains(String key)
	{
		// containsKey does not change the access order, unlike getItem.
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// A missing key gives a fresh empty item and never null, and nothing is added to the map.
		return item != null ? item : CacheItem.empty();
	}

	public String getPath(String key)
	{
		return getItem(key).path;
	}

	public boolean isCached(String key)
	{
		// Checks only that a path was recorded, not that the file still exists; getSource makes
		// that check.
		return getPath(key).length() > 0;
	}

	/**
	 * @return where a player reads the track from: the local file when it exists, else the source itself.
	 */
	public String getSource(String key)
	{
		String path = getPath(key);
		// If the recorded file was deleted, this falls back to the key, so the track is read from
		// its source.
		return path.length() > 0 && new File(path).exists() ? path : key;
	}

	/**
	 * Copies the items of the other map in, replacing this map's item of the same key.
	 */
	public void merge(AudioCacheMap other)
	{
		List<Map.Entry<String, CacheItem>> entries;
		synchronized (other)
		{
			// The other map is snapshotted under its own lock, so the two locks are never held
			// together.
			entries = new ArrayList<>(other.items.entrySet());
		}
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> entry : entries)
			{
				// The same CacheItem objects end up in both maps, so later changes through either
				// map show in both. Puts beyond capacity evict and delete files as usual.
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	public String getDirectory()
	{
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
	}

	public String generatePath(String key)
	{
		// A key ending in "/a/b.mp3" maps to b.mp3 in the public Music directory.
		return new File(getDirectory(), Uri.parse(key).getLastPathSegment()).getAbsolutePath();
	}

	/**
	 * Writes the items to the file, least recently used first, one a line: key, status, path,
	 * progress, position and retained, separated by tabs.
	 */
	public synchronized void writeTo(File file) throws IOException
	{
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))
		{
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				// Keys and paths must not contain tabs or newlines, or the line no longer splits
				// into six fields when read.
				out.write(entry.getKey() + "\t" + item.status.name() + "\t" + item.path + "\t" + item.progress + "\t" + item.position + "\t" + item.retained + "\n");
			}
		}
	}

	/**
	 * Reads the items of a file that {@link #writeTo(File)} wrote.
	 */
	public synchronized void readFrom(File file) throws IOException
	{
		// Items read are added to those already in the map, replacing any of the same key. A bad
		// line throws after the earlier lines were already added.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8")))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				if (line.length() == 0)
				{
					continue;
				}
				// The limit -1 keeps trailing empty fields, so a line with an empty path still
				// gives six fields.
				String[] fields = line.split("\t", -1);
				// Boolean.parseBoolean never throws, so the last field is checked by hand to
				// reject anything but true or false.
				if (fields.length != 6 || !("true".equals(fields[5]) || "false".equals(fields[5])))
				{
					throw new IOException("Not an audio cache line: " + line);
				}
				try
				{
					CacheItem item = new CacheItem();
					item.status = CacheItem.CacheStatus.valueOf(fields[1]);
					item.path = fields[2];
					item.progress = Integer.parseInt(fields[3]);
					item.position = Integer.parseInt(fields[4]);
					item.retained = Boolean.parseBoolean(fields[5]);
					items.put(fields[0], item);
				}
				catch (IllegalArgumentException e)
				{
					// valueOf on an unknown status and parseInt on a non-number both throw
					// IllegalArgumentException, which is rethrown as an IOException carrying the
					// line.
					throw new IOException("Not an audio cache line: " + line, e);
				}
			}
		}
	}
}
