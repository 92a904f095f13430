/*
 * Handles one finished download on the worker thread. It takes the map registered under the cache
 * file name, or else one read from that file, or an empty one when the file is missing. It sets
 * the key's path, retained flag and downloaded status, and writes the map back unless the service
 * was destroyed. It then broadcasts the outcome with the key, the path and the autoplay extras.
 */
package com.telnoria.ikon_lyrics_walpaper_full_album_offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in an audio cache file other than the current one: the item is
 * marked downloaded and retained at its path, and the file is written back.
 */
public class AudioCacheUpdater extends IntentService
{
	static final String BROADCAST_SAVED = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.AudioCacheUpdater.broadcast.SAVED";
	static final String BROADCAST_CANCELLED = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.AudioCacheUpdater.broadcast.CANCELLED";
	static final String BROADCAST_ERROR = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.AudioCacheUpdater.broadcast.ERROR";

	static final String EXTRA_KEY = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.extra.KEY";
	static final String EXTRA_PATH = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.extra.PATH";

	private static final int NOTIFICATION_ID = 3;

	private volatile boolean destroyed;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AudioCacheSaver.showNotification(this, NOTIFICATION_ID);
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
		// The name is read under FileDownloader.EXTRA_AUDIO_CACHE_FILENAME, not
		// AudioCacheService.EXTRA_FILENAME, so senders must use that key.
		String filename = request.getStringExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME);
		String key = request.getStringExtra(EXTRA_KEY);
		String path = request.getStringExtra(EXTRA_PATH);
		File file = getFileStreamPath(filename);
		String action = BROADCAST_CANCELLED;
		try
		{
			// A registered map is changed in place, so whoever holds it sees the update even when
			// the write fails or is skipped.
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null)
			{
				// Reading a file that holds more items than the capacity evicts the oldest ones,
				// and their non-retained files are deleted.
				map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
				if (file.exists())
				{
					map.readFrom(file);
				}
			}
			map.setPath(key, path);
			map.setRetained(key, true);
			// The status is set last, so a status listener on a registered map sees the path and
			// retained flag already in place.
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			// When the service was destroyed, the in-memory changes stay, but the file is not
			// written and the result is cancelled.
			if (!destroyed)
			{
				map.writeTo(file);
				action = BROADCAST_SAVED;
			}
		}
		catch (IOException e)
		{
			action = BROADCAST_ERROR;
		}
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_KEY, key);
		intent.putExtra(EXTRA_PATH, path);
		intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
		// The autoplay extras are passed on unchanged, defaulting to false and null.
		intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, (Parcelable) request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
