/*
 * Keeps the current audio cache map and queues audio downloads to a separate downloader service.
 * It also coordinates saving and loading of named cache files through separate saver, loader and
 * updater services. Requests arrive through onStartCommand actions or the AudioCacheController
 * methods on the bound instance. Results come back as local broadcasts that four inner receivers
 * handle, updating the map, the pendingDownloads set, the activeDownloads counter and the
 * foreground notification. Every status change on the map goes through statusCallback, which
 * stamps lastChangeTime so hasChanged can compare it with lastSaveTime. onCreate must run before
 * any request, because it creates the broadcaster and registers the receivers.
 */
package com.telnoria.ikon_lyrics_walpaper_full_album_offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController
{
    /**
     * Actions accepted by onStartCommand; START and SET_ITEM are matched but lead to no work.
     */
    private static final String ACTION_START = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.AudioCache.action.DELETE";

    // Broadcasted actions
	public static final String BROADCAST_STATUS_CHANGE = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_LOADED = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_SAVED = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DOWNLOADING = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DELETED = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_CANCELLED = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.AudioCache.broadcast.ERROR";

    // Intent extras
	public static final String EXTRA_STATUS = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.extra.FILENAME";
	public static final String EXTRA_OVERWRITE = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.extra.OVERWRITE";
	public static final String EXTRA_FROM_URI = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.extra.TO_PATH";
	public static final String EXTRA_FILE = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.extra.FILE";
	public static final String EXTRA_ERROR_MESSAGE = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.extra.ERROR_MESSAGE";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_AUTOPLAY = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.extra.AUTOPLAY_INTENT";
	private static final String EXTRA_ACCEPT_HEADER = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.extra.ACCEPT_HEADER";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_TIMESTAMP = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.extra.TIMESTAMP";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_KEY = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.extra.KEY";
	private static final String EXTRA_PATH = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.extra.PATH";
	private static final String EXTRA_PROGRESS_BYTES = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.extra.TOTAL_BYTES";
	private static final String EXTRA_MERGE_AND_DELETE = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.extra.MERGE_AND_DELETE";

	// Actions broadcasted by the downloader, saver, loader and updater services
	private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.FileDownloader.broadcast.DOWNLOADED";
	private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.FileDownloader.broadcast.DOWNLOADING";
	private static final String DOWNLOADER_BROADCAST_PROGRESS = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.FileDownloader.broadcast.PROGRESS";
	private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.FileDownloader.broadcast.CANCELLED";
	private static final String DOWNLOADER_BROADCAST_ERROR = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.FileDownloader.broadcast.ERROR";
	private static final String SAVER_BROADCAST_SAVED = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.AudioCacheSaver.broadcast.SAVED";
	private static final String SAVER_BROADCAST_CANCELLED = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.AudioCacheSaver.broadcast.CANCELLED";
	private static final String SAVER_BROADCAST_ERROR = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.AudioCacheSaver.broadcast.ERROR";
	private static final String LOADER_BROADCAST_LOADED = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.AudioCacheLoader.broadcast.LOADED";
	private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String LOADER_BROADCAST_CANCELLED = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.AudioCacheLoader.broadcast.CANCELLED";
	private static final String LOADER_BROADCAST_ERROR = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.AudioCacheLoader.broadcast.ERROR";
	private static final String UPDATER_BROADCAST_SAVED = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.AudioCacheUpdater.broadcast.SAVED";
	private static final String UPDATER_BROADCAST_CANCELLED = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.AudioCacheUpdater.broadcast.CANCELLED";
	private static final String UPDATER_BROADCAST_ERROR = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.AudioCacheUpdater.broadcast.ERROR";
	
	/**
	 * Passed to every AudioCacheMap this service creates; what the number bounds is decided inside
	 * AudioCacheMap.
	 */
	static final int CACHE_CAPACITY = 1024;
    /**
     * Created in onCreate; every broadcast helper and receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager broadcaster;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the file whose save is running, or empty when idle; startSaver refuses a second save
     * of the same name until a saver result clears it.
     */
    private String savingFileName;
    private String loadingFileName;
    /**
     * When non-empty, the saver receiver starts a load of this file after a save ends, whatever
     * the outcome; startLoader clears it once that load starts.
     */
    private String queuedFileName = "";
	/**
	 * File name the current map belongs to; it is the default for save and load requests and is
	 * sent with each download so results can be matched back to this cache.
	 */
	String currentFileName = "";
	/**
	 * hasChanged compares this stamp, set on every status change and after loads, with
	 * lastSaveTime, which is set only when a save succeeds.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	
	/**
	 * Raised once per queued download by showForegroundNotification and lowered as downloads end;
	 * when it reaches zero it is clamped to 0, unsaved changes are saved and the foreground
	 * notification is removed.
	 */
	private int activeDownloads;
	
	/**
	 * Keys that have a download in flight; created lazily and set back to null whenever its last
	 * key is removed, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	
	/**
	 * Static, so the registry outlives a service instance; it is created on first registration and
	 * keyed by cache file name.
	 */
	private static Map<String, AudioCacheMap> caches;

	// Callbacks
	private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String key, String path, boolean success)
		{
			// Turns the map's delete report into a DELETED broadcast, or into an ERROR broadcast
			// carrying a localized message that includes the path.
			if (success)
			{
				broadcastDeleted(key, path);
			} else
			{
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	
	/**
	 * Created with the instance so a map exists before onCreate; onCreate replaces it only if it
	 * is null or AudioCacheMap.EMPTY, and attaches the status listener there.
	 */
	AudioCacheMap cache = new AudioCacheMap(CACHE_CAPACITY, deleteCallback);
	
	/**
	 * Stamps lastChangeTime, so hasChanged stays true until the next successful save, then
	 * broadcasts STATUS_CHANGE before forwarding the change to statusListener.
	 */
	private StatusListener statusCallback = new StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheStatus status)
		{
			lastChangeTime = System.currentTimeMillis();
			broadcastStatus(status, key);
			
			if (statusListener != null)
			{
				statusListener.onStatusChanged(key, status);
			}
		}
	};
	
	/**
	 * Optional second listener; it is called only when non-null, after the broadcast.
	 */
	private StatusListener statusListener;

	static int getCacheCapacity()
	{
		return CACHE_CAPACITY;
	}

	/**
	 * Ignores null or empty names; a null map removes the entry. For example, registerCache("a",
	 * null) drops "a", while registerCache("", m) changes nothing.
	 */
	public static void registerCache(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0)
		{
			if (caches == null)
			{
				caches = new ConcurrentHashMap<>();
			}
			if (caches != null)
			{
				if (map != null)
				{
					caches.put(filename, map);
					return;
				}
				caches.remove(filename);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, and also before anything has been registered.
	 */
	public static AudioCacheMap getCache(String filename)
	{
		return filename != null && filename.length() > 0 && caches != null ? caches.get(filename) : null;
	}

	/**
	 * Stores a true flag under "notfound_" plus the file name in the private "AudioCacheService"
	 * preferences; apply writes it asynchronously.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_".concat(String.valueOf(filename)), true);
					editor.apply();
				}
			}
		}
	}

    @Override
    public void onCreate() {
        super.onCreate();

        // Create broadcaster
		broadcaster = LocalBroadcastManager.getInstance(this);

		// Create notification manager
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26; the "audio_cache" id created here is the
		// one getNotificationBuilder uses, set to low importance with no badge, lights or
		// vibration, and hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
			channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		
		// Create cache map
		if (cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap(CACHE_CAPACITY, deleteCallback);
		}
		// Without this, status changes on the map would neither stamp lastChangeTime nor be
		// broadcast.
		cache.statusListener = statusCallback;
		
		// Add a listener for file downloader
		if (downloaderReceiver == null)
        {
			// The null guard keeps a receiver from being registered twice; onDestroy unregisters
			// it and nulls it again.
			IntentFilter filter_downloaded = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
			filter_downloaded.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
			filter_downloaded.addAction(DOWNLOADER_BROADCAST_PROGRESS);
			filter_downloaded.addAction(DOWNLOADER_BROADCAST_CANCELLED);
			filter_downloaded.addAction(DOWNLOADER_BROADCAST_ERROR);
			filter_downloaded.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcaster.registerReceiver(downloaderReceiver, filter_downloaded);
			}
        }

		// Add a listener for saver
		if (saverReceiver == null)
        {
			IntentFilter filter_saved = new IntentFilter(SAVER_BROADCAST_SAVED);
			filter_saved.addAction(SAVER_BROADCAST_CANCELLED);
			filter_saved.addAction(SAVER_BROADCAST_ERROR);
			filter_saved.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcaster.registerReceiver(saverReceiver, filter_saved);
				// Starting from an empty name rather than null lets the equals checks in
				// startSaver and the saver receiver treat the service as idle.
				savingFileName = "";
			}
        }
		
		// Add a listener for loader
		if (loaderReceiver == null)
        {
			IntentFilter filter_loaded = new IntentFilter(LOADER_BROADCAST_LOADED);
			filter_loaded.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
			filter_loaded.addAction(LOADER_BROADCAST_CANCELLED);
			filter_loaded.addAction(LOADER_BROADCAST_ERROR);
			filter_loaded.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcaster.registerReceiver(loaderReceiver, filter_loaded);
				loadingFileName = "";
			}
        }
		
		// Add a listener for updater
		if (updaterReceiver == null)
        {
			IntentFilter filter_saved = new IntentFilter(UPDATER_BROADCAST_SAVED);
			filter_saved.addAction(UPDATER_BROADCAST_CANCELLED);
			filter_saved.addAction(UPDATER_BROADCAST_ERROR);
			filter_saved.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcaster.registerReceiver(updaterReceiver, filter_saved);
			}
        }
    }

	/**
	 * Bound clients get a ServiceBinder built with this instance, so they can reach the
	 * AudioCacheController methods directly.
	 */
	@Override
    public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
	    super.onTaskRemoved(rootIntent);
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals(ACTION_START))
		{
		} else
		if (action.equals(ACTION_SAVE_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty or missing file name falls back to the current cache file.
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}
			// With ONLY_IF_CHANGED set, the save happens only if a status change came after the
			// last successful save.
			if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChanged()) {
				saveCache(filename);
			}
		} else
		if (action.equals(ACTION_LOAD_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}
			// currentFileName is updated before the load starts, because the loader receiver
			// accepts a plain load only when its file name equals currentFileName.
			currentFileName = filename;
			startLoader(filename);
		} else
		if (action.equals(ACTION_SET_ITEM))
		{
		} else
		if (action.equals(ACTION_DOWNLOAD))
		{
			download(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false), intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		} else
		if (action.equals(ACTION_DELETE))
		{
			delete(intent.getStringExtra(EXTRA_FROM_URI));
		}
		// START_NOT_STICKY: if the process is killed, the system does not restart the service to
		// redeliver these commands.
		return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
	
    @Override
    public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind, instead of onBind, when clients bind
		// again.
		return true;
	}

	@Override
    public void onDestroy()
	{
		// Receivers are unregistered first, so no late helper result touches the map after it is
		// dropped below.
		if (downloaderReceiver != null)
		{
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null)
		{
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		
		if (loaderReceiver != null)
		{
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		
		if (updaterReceiver != null)
		{
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		// The map is still set here, so startSaver can save it; the saver's result is no longer
		// observed because its receiver is already gone.
		saveIfChanged();
		
		if (cache != null)
		{
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
        super.onDestroy();
    }
	
	public final String getCacheDirectory()
	{
		return cache != null ? cache.getDirectory() : "";
	}

	final boolean isPending(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

    /**
     * If no map is registered for the name, a fresh empty map is registered and loaded. Otherwise
     * the registered map is reused, gets this service's listeners and, with merge set, absorbs the
     * current map's entries. Either way the name becomes currentFileName.
     */
    final void switchToCache(String filename, boolean merge)
	{
		AudioCacheMap newCache = getCache(filename);
		if (newCache == null)
		{
			cache = new AudioCacheMap(CACHE_CAPACITY, deleteCallback);
			cache.statusListener = statusCallback;
			registerCache(filename, cache);
			startLoader(filename);
		} else {
			newCache.deleteListener = deleteCallback;
			newCache.statusListener = statusCallback;
			if (merge && cache != null && newCache != cache)
			{
				newCache.merge(cache);
			}
			cache = newCache;
		}
		currentFileName = filename;
	}
	
	/**
	 * For example, a last change at 2000 ms and a last save at 1500 ms gives true; a later
	 * successful save at 2500 ms makes it false.
	 */
	private boolean hasChanged()
	{
		return lastChangeTime > lastSaveTime;
	}

	private void saveIfChanged() {
		if (hasChanged())
		{
			saveCache(currentFileName);
		}
	}

	/**
	 * Always saves the current map, under the given name.
	 */
	final void saveCache(String filename)
	{
		startSaver(filename, cache);
	}
	
	/**
	 * Returns true when the key is already pending, is already on disk, or has just been queued.
	 * It returns false for a missing map, a null or empty key, or no network.
	 */
	@Override
	public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(key)) {
			return true;
		}
		if (cache != null && key != null && key.length() > 0)
		{
			// Unless overwrite is set, a cached key whose file still exists is marked READY and
			// reported as ALREADY_IN_CACHE without downloading; if the file is gone, it downloads
			// again.
			if (!overwrite && cache.isCached(key))
			{
				String to = cache.getPath(key);
				if (new File(to).exists()) {
					cache.setStatus(key, CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(key, to);
					return true;
				}
			}
			if (NetworkUtils.isAvailable())
			{
				// The foreground notification and counter are raised before the downloader starts,
				// so the matching decrement in a receiver has something to balance.
				showForegroundNotification(getNotificationBuilder().setContentText("").build());
				cache.setStatus(key, CacheItem.CacheStatus.QUEUED);
				File dir = new File(cache.getDirectory());
				dir.mkdirs();
				// The generated path is stored on the item first, so getPath just below returns it
				// for the intent.
				String to = cache.generatePath(key);
				cache.setPath(key, to);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, key);
				intent.putExtra(EXTRA_TO_PATH, cache.getPath(key));
				intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				// The downloader is handed the current cache file name, which its broadcasts carry
				// back so FileDownloaderReceiver can tell whether a result belongs to the current
				// map.
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				if (autoplayIntent != null)
				{
					intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				}
				// The downloader is sent overwrite false; the overwrite argument only decides
				// whether the existence check above is skipped.
				intent.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
				startService(intent);
				// Once recorded, further calls for the same key return true at the isPending check
				// without queuing again.
				addPendingDownload(key);
				return true;
			}
		}
		return false;
	}
	
	private void showForegroundNotification(Notification notification)
	{
		// Each call counts one download; reusing a single notification id keeps one foreground
		// notification for all downloads.
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	private void addPendingDownload(String key)
	{
		if (pendingDownloads == null)
		{
			// An ArraySet, so adding a key twice keeps one entry.
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	@Override
	public final boolean enqueue(String key) {
		// Plain enqueue: no overwrite and no autoplay.
		return download(key, false, false, null);
	}

	@Override
	public final boolean delete(final String key) {
		// Returns true for any key cached in the current map, even when there is no path or the
		// deletion is still running; the real outcome arrives as a DELETED or ERROR broadcast.
		if (cache != null && key != null && key.length() > 0 && cache.isCached(key))
		{
			final String filePath = cache.getPath(key);
			if (filePath != null && filePath.length() > 0) {
				if (new File(filePath).exists()) {
					// An existing file is removed by a FileDeleteTask; only on success is the item
					// unretained, reset to READY and a DELETED broadcast sent.
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onComplete(boolean success) {
							if (success) {
								cache.setRetained(key, false);
								cache.setStatus(key, CacheItem.CacheStatus.READY);
								broadcastDeleted(key, filePath);
							} else {
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
							}
						}
					});
					task.execute(filePath);
				} else {
					// A file that is already missing only resets the item, with no broadcast.
					cache.setRetained(key, false);
					cache.setStatus(key, CacheItem.CacheStatus.READY);
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public final CacheItem getItem(String key) {
		// CacheItem.empty() stands in when there is no map, for example after onDestroy.
		return cache != null ? cache.getItem(key) : CacheItem.empty();
	}

	@Override
	public final void setItemProgress(String key, int progress) {
		if (cache != null)
		{
			cache.setProgress(key, progress);
		}
	}

	@Override
	public final void setItemStatus(String key, CacheItem.CacheStatus status) {
		if (cache != null)
		{
			cache.setStatus(key, status);
		}
	}
	
	@Override
	public final void setItemStatusAt(String key, int position, CacheItem.CacheStatus status)
	{
		if (cache != null)
		{
			cache.setStatusAt(key, position, status);
		}
	}

	@Override
	public final void setItemRetained(String key, boolean retained)
	{
		if (cache != null)
		{
			cache.setRetained(key, retained);
		}
	}

	@Override
	public final boolean hasCachedItem(String key) {
		// Like the other accessors here, it answers false or an empty string when the map is gone,
		// rather than throwing.
		return cache != null ? cache.contains(key) : false;
	}

	@Override
	public final boolean isCached(String key) {
		return cache != null ? cache.isCached(key) : false;
	}

	@Override
	public final String getCachedPath(String key) {
		return cache != null ? cache.getPath(key) : "";
	}
	
	@Override
	public final String getItemSource(String key) {
		return cache != null ? cache.getSource(key) : "";
	}
	
	private void startSaver(String filename, AudioCacheMap theCache)
	{
		// Skips empty names, a null map, and a save of the same name that is already running.
		if (filename != null && filename.length() > 0 && theCache != null && !filename.equals(savingFileName))
		{
            Intent intent = new Intent(this, AudioCacheSaver.class);
			// The map is registered under the file name before the saver starts, and the saver is
			// handed only that name.
			registerCache(filename, theCache);
			intent.putExtra(EXTRA_FILENAME, filename);
			savingFileName = filename;
			// startForegroundService is used here; on API 26 and later, the started service has to
			// call startForeground promptly.
			ContextCompat.startForegroundService(this, intent);
		}
	}

    final void startLoader(String filename)
	{
		// A load of the same name that is still running is not started twice; a finished load
		// clears loadingFileName in the loader receiver.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName))
		{
            Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			loadingFileName = filename;
			startService(intent);

			// A queued name is spent once its load has started.
			if (filename.equals(queuedFileName))
			{
				queuedFileName = "";
			}
		}
	}

	final void broadcastStatus(CacheItem.CacheStatus status, String key)
	{
        Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status goes out as its enum constant name, not as an ordinal.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, key);
		broadcaster.sendBroadcast(intent);
	}
	
	final void broadcastLoaded(String filename)
	{
        Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastSaved(String filename)
	{
        Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastAlreadyInCache(String key, String to)
	{
        Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, to);
		broadcaster.sendBroadcast(intent);
	}
	
	final void broadcastDownloading(String key, String to)
	{
        Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, to);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String key, String to)
	{
        Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, to);
		broadcaster.sendBroadcast(intent);
	}
	
	final void broadcastDeleted(String key, String to)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, to);
		broadcaster.sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String filename)
	{
        Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	final void broadcastError()
	{
        Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Generic error with an empty file extra and no message; used where no key or text is
		// available.
		intent.putExtra(EXTRA_FILE, "");
		broadcaster.sendBroadcast(intent);
	}
	
	final void broadcastErrorMessage(String key, String message)
	{
        Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, key);
		broadcaster.sendBroadcast(intent);
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Built once and reused, so values such as the progress bar persist on the builder until
		// they are set again.
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}


	/**
	 * A downloader result counts for this map when its cache file name equals currentFileName, or
	 * when the key is present in the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			boolean sameCache = filename != null && filename.equals(currentFileName);
			if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action))
			{
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key != null && key.length() > 0 && (sameCache || cache.contains(key)))
				{
					String filePath = intent.getStringExtra(EXTRA_TO_PATH);
					cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
					// Re-marks the key as pending so further download calls for it return early
					// while it transfers.
					addPendingDownload(key);
					broadcastDownloading(key, filePath);
				}
			} else
			if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action))
			{
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key != null && key.length() > 0)
				{
					if (sameCache || cache.contains(key)) {
						String filePath = intent.getStringExtra(EXTRA_TO_PATH);
						// A finished download is retained and marked DOWNLOADED before any
						// autoplay intent is fired.
						cache.setRetained(key, true);
						cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoplayIntent != null)
							{
								try
								{
									// A cancelled pending intent is ignored; the download still
									// counts as finished.
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Only downloads of the current cache or still-pending keys lower
						// activeDownloads, so results for other caches do not end this service's
						// foreground state.
						boolean pending = false;
						if (sameCache)
						{
							pending = true;
						} else
						if (isPending(key))
						{
							pending = true;
						}
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, filePath);
						if (pending) {
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs even when the key was also in the current map, so the other cache file
					// is updated too. All downloader extras are forwarded, plus the file name, key
					// and path, and AudioCacheUpdaterReceiver handles the updater's answer.
					if (!sameCache) {
						// The download belongs to another cache file, so let the updater record it there
						String filePath = intent.getStringExtra(EXTRA_TO_PATH);
						if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && filePath != null && filePath.length() > 0) {
							Intent service = new Intent("com.samplemaker.ikon_lyrics_walpaper_full_album_offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								service.putExtras(intent.getExtras());
							}
							service.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
							service.putExtra(EXTRA_KEY, key);
							service.putExtra(EXTRA_PATH, filePath);
							ContextCompat.startForegroundService(AudioCacheService.this, service);
						}
					}
				}
			} else
			if (DOWNLOADER_BROADCAST_PROGRESS.equals(action))
			{
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key != null && key.length() > 0 && (sameCache || cache.contains(key)))
				{
					long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
					long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
					String to = intent.getStringExtra(EXTRA_TO_PATH);
					// Keeps only the last path segment for the notification text; for example,
					// "/data/files/song.mp3" gives "song.mp3", with a backslash tried when there
					// is no slash, and the whole string kept when neither is present.
					String title = "";
					if (to != null)
					{
						title = to;
						int idx = title.lastIndexOf('/');
						if (idx < 0)
						{
							idx = title.lastIndexOf('\\');
						}
						if (idx >= 0)
						{
							title = title.substring(idx + 1);
						}
					}
					// Byte counts become the bar's maximum and value; for example, 500000 of
					// 2000000 bytes shows a quarter-full bar under the same id as the foreground
					// notification.
					Notification notification = getNotificationBuilder()
						.setContentText(title)
						.setProgress((int) total, (int) progress, false)
						.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else
			if (DOWNLOADER_BROADCAST_CANCELLED.equals(action))
			{
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key != null && key.length() > 0 && (sameCache || cache.contains(key)))
				{
					// A cancelled download is marked CANCELLED and, when it was pending, released
					// from the pending set and counter like a finished one.
					cache.setStatus(key, CacheItem.CacheStatus.CANCELLED);
					boolean pending = false;
					if (sameCache)
					{
						pending = true;
					} else
					if (isPending(key))
					{
						pending = true;
					}
					if (pending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else
			if (DOWNLOADER_BROADCAST_ERROR.equals(action))
			{
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key != null && key.length() > 0 && (sameCache || cache.contains(key)))
				{
					// The downloader's own message is forwarded when present; otherwise a generic
					// error is sent.
					cache.setStatus(key, CacheItem.CacheStatus.ERROR);
					String errorMessage  = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (errorMessage != null && errorMessage.length() > 0)
					{
						Intent errorIntent = new Intent();
						errorIntent.setAction(BROADCAST_ERROR);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra(EXTRA_FILE, key);
						errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
						broadcaster.sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}
					boolean pending = false;
					if (sameCache)
					{
						pending = true;
					} else
					if (isPending(key))
					{
						pending = true;
					}
					if (pending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	

	/**
	 * Handles results from the updater, which carry EXTRA_KEY and EXTRA_PATH instead of the
	 * downloader's extras.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (UPDATER_BROADCAST_SAVED.equals(action))
			{
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0)
				{
					String filePath = intent.getStringExtra(EXTRA_PATH);
					// Autoplay is fired here when the broadcast asks for it, since the downloader
					// receiver fires it only for keys in the current map.
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try
							{
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// A key still pending here finishes its bookkeeping; otherwise the download is
					// only announced.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, filePath);
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, filePath);
					}
				}
			} else
			if (UPDATER_BROADCAST_CANCELLED.equals(action))
			{
				String key = intent.getStringExtra(EXTRA_KEY);
				// Cancel and error only release pending keys; no status or broadcast is sent from
				// here.
				if (key != null && key.length() > 0 && isPending(key))
				{
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else
			if (UPDATER_BROADCAST_ERROR.equals(action))
			{
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0 && isPending(key))
				{
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
	

	/**
	 * Handles loader results, including merge-and-delete loads that fold another cache file into
	 * the current map.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (LOADER_BROADCAST_LOADED.equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0)
				{
					// A merge-and-delete load of another file makes that file's registered map
					// absorb the current one and become the current cache under currentFileName.
					// The source file in the private files directory is then deleted, flagged not
					// found and dropped from the registry. For example, current "a" and loaded "b"
					// leave b's map, merged with a's, registered as "a".
					if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
					{
						boolean handled = false;
						if (filename != null && filename.length() > 0 && !filename.equals(currentFileName))
						{
							AudioCacheMap newCache = getCache(filename);
							if (newCache != null)
							{
								newCache.deleteListener = deleteCallback;
								newCache.statusListener = statusCallback;
								if (newCache != cache && cache != null)
								{
									newCache.merge(cache);
								}
								cache = newCache;
								registerCache(currentFileName, cache);
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if (file.exists())
								{
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onComplete(boolean success) {
											if (success) {
												broadcastDeleted("file://" + path, path);
											} else {
												broadcastErrorMessage("file://" + path, getString(R.string.unable_to_delete_file, path));
											}
										}
									});
									task.execute(path);
								}
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && caches != null) {
									caches.remove(filename);
								}
								handled = true;
							}
						}
						// Only a completed merge stamps a change, so the next save writes the
						// merged map.
						if (handled) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// A plain load is accepted only if its file is still the current one;
						// switchToCache with merge set folds the in-memory entries into the loaded
						// map.
						if (filename.equals(currentFileName))
						{
							switchToCache(filename, true);

							if (filename.equals(queuedFileName))
							{
								queuedFileName = "";
							}

							// Stamping a change makes hasChanged true, so the merged result gets
							// saved later.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFileName = "";
						}
					}
				}
			} else
			if (LOADER_BROADCAST_CANCELLED.equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only the load this service is waiting for is reported as cancelled.
				if (filename != null && filename.equals(loadingFileName))
				{
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else
			if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing merge source is only flagged; a missing plain load becomes a generic
				// error if it is the awaited load.
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
				{
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else
			if (LOADER_BROADCAST_ERROR.equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Errors from merge-and-delete loads are ignored.
				if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)
						&& filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}


	/**
	 * Only results for the save in progress are accepted; success, cancellation and error each
	 * clear savingFileName and then start any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (SAVER_BROADCAST_SAVED.equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName))
				{
					// Stamping the save time makes hasChanged false until the next status change.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFileName ="";

					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			} else
			if (SAVER_BROADCAST_CANCELLED.equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName))
				{
					broadcastCancelled(filename);
					savingFileName ="";

					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			} else
			if (SAVER_BROADCAST_ERROR.equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName))
				{
					broadcastError();
					savingFileName ="";

					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}
	

}
