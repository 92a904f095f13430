/*
 * Handles one download per intent on the worker thread and first broadcasts DOWNLOADING. Unless
 * the target exists and overwrite is off, it checks the HTTP status and content type, then streams
 * the source into a part file and reports progress at most every 500 ms. On success the part file
 * is renamed to the target and DOWNLOADED is sent with the autoplay extras. A cancel or an
 * IOException deletes the part file and sends CANCELLED or ERROR. Every broadcast carries the
 * source, the target and the cache file name.
 */
package com.telnoria.ikon_lyrics_walpaper_full_album_offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;

/**
 * Fetches one URI (http, https or file) into a local file for {@link AudioCacheService}, reporting
 * its progress and outcome as local broadcasts.
 */
public class FileDownloader extends IntentService
{
	static final String BROADCAST_DOWNLOADED = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.FileDownloader.broadcast.DOWNLOADED";
	static final String BROADCAST_DOWNLOADING = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.FileDownloader.broadcast.DOWNLOADING";
	static final String BROADCAST_PROGRESS = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.FileDownloader.broadcast.PROGRESS";
	static final String BROADCAST_CANCELLED = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.FileDownloader.broadcast.CANCELLED";
	static final String BROADCAST_ERROR = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.FileDownloader.broadcast.ERROR";

	static final String EXTRA_ACCEPT_HEADER = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.extra.ACCEPT_HEADER";
	static final String EXTRA_AUDIO_CACHE_FILENAME = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.extra.AUDIO_CACHE_FILENAME";
	static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.extra.UNACCEPTABLE_MIME_TYPES";
	static final String EXTRA_PROGRESS_BYTES = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.extra.PROGRESS_BYTES";
	static final String EXTRA_TOTAL_BYTES = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.extra.TOTAL_BYTES";

	private static final long PROGRESS_INTERVAL_MILLISECS = 500L;

	/**
	 * Set from onDestroy on the main thread and tested before each read, so a destroyed service
	 * stops within one buffer.
	 */
	private volatile boolean destroyed;

	public FileDownloader()
	{
		super("FileDownloader");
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
		String from = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		File to = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		send(result(request, BROADCAST_DOWNLOADING));
		// Bytes go to a sibling part file first, so the target path appears only once complete,
		// through the rename.
		File part = new File(to.getPath() + ".part");
		try
		{
			// An existing target with overwrite off skips the fetch and goes straight to
			// DOWNLOADED.
			if (request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) || !to.exists())
			{
				// A malformed URI throws MalformedURLException, an IOException, so it ends as an
				// ERROR broadcast.
				URLConnection connection = new URL(from).openConnection();
				String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
				if (accept != null)
				{
					connection.setRequestProperty("Accept", accept);
				}
				// Only HTTP connections have a status, so a file URI skips this check.
				// getResponseCode sends the request, so a failure to connect surfaces here as an
				// IOException.
				if (connection instanceof HttpURLConnection)
				{
					int code = ((HttpURLConnection) connection).getResponseCode();
					if (code < 200 || code >= 300)
					{
						throw new IOException("HTTP " + code + " for " + from);
					}
				}
				String type = connection.getContentType();
				List<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
				// Parameters are dropped and case is folded: "Audio/MPEG; charset=x" is looked up
				// as "audio/mpeg", so list entries must be lower case.
				if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
				{
					throw new IOException("Unacceptable content type " + type + " for " + from);
				}
				// getContentLength gives -1 when the length is unknown, and that -1 is sent as the
				// total.
				long total = connection.getContentLength();
				long done = 0;
				// Starting at 0 makes the first chunk report at once. A chunk read at uptime 1000
				// reports and moves the next report to 1500, so chunks at 1200 and 1499 send
				// nothing.
				long nextReport = 0;
				byte[] buffer = new byte[16384];
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
				{
					int count;
					while (!destroyed && (count = in.read(buffer)) != -1)
					{
						out.write(buffer, 0, count);
						done += count;
						// uptimeMillis does not jump when the wall clock is changed.
						long now = SystemClock.uptimeMillis();
						if (now >= nextReport)
						{
							nextReport = now + PROGRESS_INTERVAL_MILLISECS;
							send(result(request, BROADCAST_PROGRESS).putExtra(EXTRA_PROGRESS_BYTES, done).putExtra(EXTRA_TOTAL_BYTES, total));
						}
					}
				}
				if (destroyed)
				{
					part.delete();
					send(result(request, BROADCAST_CANCELLED));
					return;
				}
				if (!part.renameTo(to))
				{
					// The catch below deletes the part file.
					throw new IOException("Unable to write " + to);
				}
			}
			// No final PROGRESS is sent; DOWNLOADED marks completion, and it is the only broadcast
			// carrying the autoplay extras.
			send(result(request, BROADCAST_DOWNLOADED)
				.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false))
				.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, (Parcelable) request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT)));
		}
		catch (IOException e)
		{
			part.delete();
			// The message is the exception's toString, which includes its class name.
			send(result(request, BROADCAST_ERROR).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString()));
		}
	}

	private Intent result(Intent request, String action)
	{
		// Copies the request's identifying extras so that a receiver can match any broadcast to
		// its download.
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
		return intent;
	}

	private void send(Intent intent)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
