package com.telnoria.ikon_lyrics_walpaper_full_album_offline;

/**
 * Told of every status change of an item in an {@link AudioCacheMap}.
 */
public interface StatusListener
{
	void onStatusChanged(String key, CacheItem.CacheStatus status);
}
