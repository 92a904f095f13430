package com.telnoria.ikon_lyrics_walpaper_full_album_offline;

/**
 * One track of the audio cache: its status, where it is stored on the device, and how far it got.
 */
public class CacheItem
{
	public enum CacheStatus
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public CacheStatus status = CacheStatus.READY;
	public String path = "";
	public int progress;
	public int position;
	public boolean retained;

	/**
	 * @return a new item that stands for "no such item".
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
