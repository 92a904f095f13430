package com.telnoria.ikon_lyrics_walpaper_full_album_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand, save and cancel intents one at a time on the IntentService worker thread.
 * Results go out as local broadcasts, and each status change is also written to shared preferences
 * so that the static isLoading, isSaving and isExpanding checks can read it from any
 * ContextWrapper.
 */
public class PlaylistManager extends IntentService
{
	/**
	 * Broadcast signaling a playlist has been saved to the device's storage
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.telnoria.ikon_lyrics_walpaper_full_album_offline.Audioplayer_1615037876_448e37a637.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast signaling failure.
	 */
	public static final String ACTION_BROADCAST_ERROR = "com.telnoria.ikon_lyrics_walpaper_full_album_offline.Audioplayer_1615037876_448e37a637.PlaylistManager.broadcast.ERROR";

	/**
	 * Intent action that causes the playlist to be cancelled.
	 */
	public static final String ACTION_CANCEL = "com.telnoria.ikon_lyrics_walpaper_full_album_offline.Audioplayer_1615037876_448e37a637.PlaylistManager.action.CANCEL";

	/**
	 * Intent action that causes the playlist to be expanded.
	 */
	public static final String ACTION_EXPAND = "com.telnoria.ikon_lyrics_walpaper_full_album_offline.Audioplayer_1615037876_448e37a637.PlaylistManager.action.EXPAND";

	/**
	 * Intent action that causes the playlist at the specified filename to be loaded.
	 */
	private static final String ACTION_LOAD = "com.telnoria.ikon_lyrics_walpaper_full_album_offline.Audioplayer_1615037876_448e37a637.PlaylistManager.action.LOAD";

	/**
	 * Broadcast signaling a playlist has been loaded.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.telnoria.ikon_lyrics_walpaper_full_album_offline.Audioplayer_1615037876_448e37a637.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast signaling a playlist is not loaded.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.telnoria.ikon_lyrics_walpaper_full_album_offline.Audioplayer_1615037876_448e37a637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast signaling a playlist has been expanded.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.telnoria.ikon_lyrics_walpaper_full_album_offline.Audioplayer_1615037876_448e37a637.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Intent action that causes the playlist to be saved to the device's storage
	 */
	private static final String ACTION_SAVE = "com.telnoria.ikon_lyrics_walpaper_full_album_offline.Audioplayer_1615037876_448e37a637.PlaylistManager.action.SAVE";

	/**
	 * The default maximum age (in milliseconds) of a previously saved playlist before it is declared stale. 86,400,000 milliseconds = 24 hours.
	 */
	private static final long MAXAGE_MILLISECS = 86400000L;

	/**
	 * The extra for the playlist's filename.
	 */
	private static final String EXTRA_FILENAME = "com.telnoria.ikon_lyrics_walpaper_full_album_offline.PlaylistManager.extra.FILENAME";

	/**
	 * The extra for the playlist's id.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.telnoria.ikon_lyrics_walpaper_full_album_offline.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The extra for the status of an operation on a playlist.
	 */
	private static final String EXTRA_STATUS = "com.telnoria.ikon_lyrics_walpaper_full_album_offline.PlaylistManager.extra.STATUS";

	/**
	 * The extra for the maximum age (in milliseconds) that a previously saved playlist is okay before it is declared stale.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.telnoria.ikon_lyrics_walpaper_full_album_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * The extra for the resource id of the array of track files.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.telnoria.ikon_lyrics_walpaper_full_album_offline.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * The extra for the resource id of the array of track titles.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.telnoria.ikon_lyrics_walpaper_full_album_offline.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * The extra for the resource id of the array of track descriptions.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telnoria.ikon_lyrics_walpaper_full_album_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * The extra for the resource id of the array of track types.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.telnoria.ikon_lyrics_walpaper_full_album_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Honoured only when the filename extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telnoria.ikon_lyrics_walpaper_full_album_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The preference key under which this service's current {@link PlaylistStatus} is stored.
	 */
	private static final String PREF_STATUS = "STATUS";
	/**
	 * A class wide reference used to access the playlist that was most recently loaded or expanded by the service.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * A reference to the {@link Playlist.PlaylistStore} used to retrieve or save a {@link Playlist}.
	 */
	private volatile Playlist.PlaylistStore store = null;
	/**
	 * A reference to the {@link Playlist.PlaylistExpander} that expands a playlist.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * A flag that is set to true when the playlist is cancelled in the middle of a processing operation.
	 */
	private volatile boolean cancelled;
	/**
	 * A reference to the local broadcast manager.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * A reference to this service's current {@link PlaylistStatus}.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(PlaylistManager.class.getSimpleName());
	}

	/**
	 * Creates an {@link Intent} to load the playlist at the specified filename.
	 *
	 * @param context
	 *        required; a context for creating the {@code Intent}.
	 * @param filename
	 *        a {@code String} containing the filename.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// An age of 0 turns off the staleness check in loadPlaylist, so a stored playlist of any
		// age is accepted. Without this extra, the 24 hour MAXAGE_MILLISECS default would apply.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Reads the stored status to determine if the playlist is being expanded.
	 *
	 * @param context
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		// This is the last persisted status, not a live flag. It survives process death, so a load
		// or expand that never finished leaves it set.
		if (readStatus(context) == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}

	/**
	 * Reads the stored status to determine if the playlist is being loaded or expanded.
	 *
	 * @param context
	 */
	static boolean isLoading(final ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}

	/**
	 * Reads the stored status to determine if the playlist is being saved or expanded. If true, it indicates that
	 * the playlist has not been saved yet.
	 *
	 * @param context
	 */
	static boolean isSaving(final ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		// EXPANDING also counts as saving because an expand can be followed by a save.
		if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}

	/**
	 * Loads the playlist.
	 *
	 * @param filename
	 * @param ageMilliSeconds
	 *        the age, in milliseconds, of the playlist considered usable. Values less than 1 mean it's usable forever.
	 */
	private Playlist loadPlaylist(final String filename, final long ageMilliSeconds)
	{
		Playlist playlist = null;
		store = new Playlist.PlaylistStore();
		if (store != null)
		{
			try
			{
				// The time is taken before reading, so the time spent loading does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				// An empty or FAILED store leaves the playlist null and the status unchanged,
				// still LOADING.
				if (!store.isEmpty() && !(store.state == Playlist.PlaylistStore.StoreState.FAILED))
				{
					// A negative difference means the stored timestamp is in the future, and it is
					// treated as stale. With the 86,400,000 ms default, a playlist saved 25 hours
					// ago gives 90,000,000, which is over the limit, so it is STALE and null is
					// returned.
					long timeDifference = now - store.timestamp;
					if (ageMilliSeconds > 0L && (timeDifference < 0L || timeDifference > ageMilliSeconds))
					{
						setStatus(PlaylistStatus.STALE);
					} else
					{
						playlist = new Playlist(store, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.notifyLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay ahead of IOException, which FileNotFoundException extends,
				// or NOT_FOUND would never be reported.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the current playlist status from the shared preferences of the specified context.
	 *
	 * @param contextWrapper
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// This preferences file name must match the one in putStatus.
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.telnoria.ikon_lyrics_walpaper_full_album_offline.Audioplayer_1615037876_448e37a637.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS))
			playlistStatus = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return playlistStatus;
	}

	/**
	 * @return this service's action prefix
	 */
	public static String getActionPrefix()
	{
		return "com.telnoria.ikon_lyrics_walpaper_full_album_offline.Audioplayer_1615037876_448e37a637.PlaylistManager.";
	}

	/**
	 * Sets the current playlist to the specified {@link Playlist}.
	 *
	 * @param playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Saves the specified playlist to the specified file.
	 *
	 * @param playlist
	 *        the {@code Playlist} to save.
	 * @param filename
	 *        the name of the file to save to.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistStore(playlist);
			if (store == null)
				return;
			try
			{
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Reaching here means the save succeeded. Falling through happens only on an
				// IOException or invalid input.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus status)
	{
		// The field is set first because broadcastError reads it. Callers must set the status
		// before broadcasting an error.
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	/**
	 * Broadcasts that the playlist has been saved to a file.
	 *
	 * @param filename
	 */
	private void broadcastSaved(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(final String action, final PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences("com.telnoria.ikon_lyrics_walpaper_full_album_offline.Audioplayer_1615037876_448e37a637.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(action, status.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as this
				// returns. The first argument is the preference key.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts that the operation was not completed.
	 *
	 * @param filename
	 *        the filename associated with the operation, may be {@code null}.
	 * @param playlistId
	 *        the playlist id associated with the operation, may be {@code null}.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the cause only from this status, so it must already hold the failure
		// state.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return the current playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper relies on this being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A store that is saving is left to finish. Only pending or running loads are marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && store != null && (store.state == Playlist.PlaylistStore.StoreState.PENDING || store.state == Playlist.PlaylistStore.StoreState.RUNNING))
		{
			store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is processed at a time, but the processing
	 * happens on a worker thread that runs independently from other application logic. So, if this code takes a long time, it will hold up
	 * other requests to the same IntentService, but it will not hold up anything else.
	 *
	 * @param intent
	 *        The value passed to {@link Context#startService(Intent)}. This may be null if the service is being restarted after its process
	 *        has gone away.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the age defaults to 24 hours. createLoadIntent always
				// sends 0.
				final long ageMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAXAGE_MILLISECS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, ageMilliSeconds);
					// An empty store after loading is reported as CANCELLED_LOADING, not as
					// NOT_LOADED.
					if (cancelled || (store != null && store.isEmpty()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before broadcasting so that receivers
						// calling getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here can be STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if
					// the store was empty or failed.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist was last loaded or expanded. If there is
				// none, ERROR_EXPANDING is broadcast with no filename or id.
				Playlist inputPlaylist = currentPlaylist;
				if (inputPlaylist != null)
				{
					final String playlistId = inputPlaylist.id;
					// The default 0 is not a valid resource id, and getStringArray throws
					// Resources.NotFoundException for it, so all four array extras are required.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only the empty string is excluded here. A null filename passes, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist playlist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
					} else if (inputPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expander is kept in a volatile field so that onStartCommand and
							// onDestroy can cancel it from the main thread.
							expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.directory = inputPlaylist.directory;
								expander.album = inputPlaylist.album;
								expander.artist = inputPlaylist.artist;
								expander.coverArt = inputPlaylist.coverArt;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion wins over a playlist that was built anyway.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.notifyExpanded(playlist);
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before broadcasting, as in the load
							// path.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
						{
							// The status then moves from EXPANDED to SAVING, and on to SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// This runs on the main thread as soon as the intent arrives, not after the queued
				// work, so a running load or expand can see it. The volatile fields make the
				// change visible to the worker.
				cancelled = true;
				if (store != null)
				{
					store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// onDestroy then cancels any pending or running expander, and any store that is
				// not saving.
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return (super.onStartCommand(intent, flags, startId));
	}

}
