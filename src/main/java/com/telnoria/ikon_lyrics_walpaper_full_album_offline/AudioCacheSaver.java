/*
 * Writes the map that AudioCacheService holds under a file name to that file of the app's files
 * folder. It then broadcasts saved, cancelled or error together with the file name. The service
 * puts itself in the foreground on creation, through a helper that AudioCacheUpdater also calls.
 */
package com.telnoria.ikon_lyrics_walpaper_full_album_offline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache registered under a file name into the app's files folder.
 */
public class AudioCacheSaver extends IntentService
{
	static final String BROADCAST_SAVED = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.AudioCacheSaver.broadcast.SAVED";
	static final String BROADCAST_CANCELLED = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.AudioCacheSaver.broadcast.CANCELLED";
	static final String BROADCAST_ERROR = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.AudioCacheSaver.broadcast.ERROR";

	/**
	 * Each foreground service here has its own id; AudioCacheUpdater uses 3.
	 */
	private static final int NOTIFICATION_ID = 2;

	private volatile boolean destroyed;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * Makes the service a foreground one, as a service started with startForegroundService must be.
	 */
	static void showNotification(Service service, int id)
	{
		// On Android 8 and later the notification needs a channel with the id audio_cache.
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
			.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setOngoing(true)
			.build());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		showNotification(this, NOTIFICATION_ID);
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
		AudioCacheMap map = AudioCacheService.getCache(filename);
		// Error is the default, so a name with no registered map is reported the same way as a
		// failed write.
		String action = BROADCAST_ERROR;
		// Destruction is checked only before the write starts; a write already under way runs to
		// the end.
		if (destroyed)
		{
			action = BROADCAST_CANCELLED;
		} else
		if (map != null)
		{
			try
			{
				map.writeTo(getFileStreamPath(filename));
				action = BROADCAST_SAVED;
			}
			catch (IOException e)
			{
				// The exception is only printed, so receivers learn nothing beyond the error
				// action.
				e.printStackTrace();
			}
		}
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
