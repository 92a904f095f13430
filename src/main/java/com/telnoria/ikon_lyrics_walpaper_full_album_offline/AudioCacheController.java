/*
 * Declares the calls on the audio cache, each keyed by a track's key string: starting, queueing
 * and deleting downloads; reading an item, whether it is cached, its local path and its source;
 * and setting an item's progress, status, position and retention.
 */
package com.telnoria.ikon_lyrics_walpaper_full_album_offline;

import android.app.PendingIntent;

/**
 * What a bound client of {@link AudioCacheService} can ask of the audio cache.
 */
public interface AudioCacheController
{
	boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean enqueue(String key);

	boolean delete(String key);

	CacheItem getItem(String key);

	void setItemProgress(String key, int progress);

	void setItemStatus(String key, CacheItem.CacheStatus status);

	void setItemStatusAt(String key, int position, CacheItem.CacheStatus status);

	void setItemRetained(String key, boolean retained);

	boolean hasCachedItem(String key);

	boolean isCached(String key);

	String getCachedPath(String key);

	String getItemSource(String key);
}
