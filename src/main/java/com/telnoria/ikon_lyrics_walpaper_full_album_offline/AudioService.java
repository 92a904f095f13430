package com.telnoria.ikon_lyrics_walpaper_full_album_offline;

/**
 * The app's player. Only the part that the playlist manager calls is here: it is handed the
 * playlist to play.
 */
public class AudioService
{
	static volatile Playlist playlist;

	static void notifyLoaded(Playlist loaded)
	{
		playlist = loaded;
	}

	static void notifyExpanded(Playlist expanded)
	{
		playlist = expanded;
	}
}
