/*
 * Runs on the IntentService worker thread. It reads a named cache file into a fresh map sized by
 * AudioCacheService.getCacheCapacity() and registers that map unless the service was destroyed in
 * the meantime. It then reports the outcome as a local broadcast that carries the file name and
 * the merge-and-delete flag.
 */
package com.telnoria.ikon_lyrics_walpaper_full_album_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads an audio cache file of the app's files folder and registers it with
 * {@link AudioCacheService#registerCache(String, AudioCacheMap)} under its file name.
 */
public class AudioCacheLoader extends IntentService
{
	static final String BROADCAST_LOADED = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.AudioCacheLoader.broadcast.LOADED";
	static final String BROADCAST_FILE_NOT_FOUND = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	static final String BROADCAST_CANCELLED = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.AudioCacheLoader.broadcast.CANCELLED";
	static final String BROADCAST_ERROR = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.AudioCacheLoader.broadcast.ERROR";

	static final String EXTRA_MERGE_AND_DELETE = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.extra.MERGE_AND_DELETE";

	/**
	 * Set on the main thread in onDestroy and read by the worker, so it is volatile. A read that
	 * finishes after destruction is reported as cancelled, and the map is dropped.
	 */
	private volatile boolean destroyed;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy()
	{
		destroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		String filename = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		File file = getFileStreamPath(filename);
		// The action starts as file-not-found and is overwritten at each step that succeeds, so
		// the last step reached decides the broadcast.
		String action = BROADCAST_FILE_NOT_FOUND;
		if (file.exists())
		{
			// The map has no delete listener. Even so, when the file holds more lines than the
			// capacity, reading evicts the oldest items and deletes their files unless they are
			// retained.
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
			try
			{
				map.readFrom(file);
				action = BROADCAST_CANCELLED;
				if (!destroyed)
				{
					AudioCacheService.registerCache(filename, map);
					action = BROADCAST_LOADED;
				}
			}
			catch (IOException e)
			{
				action = BROADCAST_ERROR;
			}
		}
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		// The flag is passed through untouched, defaulting to false, for the receiver to act on.
		intent.putExtra(EXTRA_MERGE_AND_DELETE, request.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
