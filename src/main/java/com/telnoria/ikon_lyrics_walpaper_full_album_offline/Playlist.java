/*
 * Holds an album's metadata and tracks and offers two ways to fill them. PlaylistStore loads a
 * playlist from, or saves it to, a JSON file of the app's files folder, and its volatile state can
 * be set to CANCELLED from another thread. PlaylistExpander builds tracks from parallel string
 * arrays, and its build copies them into a new Playlist with the expander's metadata. The
 * Playlist(PlaylistStore, Context) constructor turns a finished load into a playlist.
 */
package com.telnoria.ikon_lyrics_walpaper_full_album_offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * An album's playlist: where its files lie, what it is, and its tracks.
 */
public class Playlist
{
	public static class Track
	{
		public final String file;
		public final String title;
		public final String description;
		public final String trackType;

		/**
		 * Fields are final, so the same Track objects can be shared between playlists.
		 */
		Track(String file, String title, String description, String trackType)
		{
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	public String id;
	public String name;
	public String directory;
	public String album;
	public String artist;
	public String coverArt;
	public final List<Track> tracks = new ArrayList<>();

	private Playlist(String id, String name)
	{
		this.id = id;
		this.name = name;
	}

	/**
	 * Makes the playlist that the store loaded.
	 */
	public Playlist(PlaylistStore store, Context context)
	{
		// store.playlist must be set, which only a finished load or the PlaylistStore(Playlist)
		// constructor does; otherwise this throws NullPointerException. The track list is new but
		// holds the same Track objects.
		this(store.playlist.id, store.playlist.name);
		directory = store.playlist.directory;
		album = store.playlist.album;
		artist = store.playlist.artist;
		coverArt = store.playlist.coverArt;
		tracks.addAll(store.playlist.tracks);
	}

	/**
	 * Reads and writes a playlist as a JSON file of the app's files folder, stamped with the time of saving.
	 */
	public static class PlaylistStore
	{
		public enum StoreState
		{
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		/**
		 * Volatile because a cancel may come from another thread while load or save runs on the
		 * worker.
		 */
		public volatile StoreState state = StoreState.PENDING;
		public long timestamp;
		private Playlist playlist;

		public PlaylistStore()
		{
		}

		public PlaylistStore(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * @return true when a load finished without a playlist: a blank file, or a load cancelled midway.
		 */
		public boolean isEmpty()
		{
			// A FAILED load also leaves playlist null but does not count as empty, so callers
			// check FAILED separately.
			return playlist == null && (state == StoreState.FINISHED || state == StoreState.CANCELLED);
		}

		public void load(Context context, String filename) throws IOException
		{
			// A store cancelled before loading starts stays CANCELLED with no playlist, which
			// isEmpty reports as empty.
			if (state == StoreState.CANCELLED)
			{
				return;
			}
			state = StoreState.RUNNING;
			StringBuilder text = new StringBuilder();
			// A missing file throws FileNotFoundException out of load and leaves the state
			// RUNNING.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8")))
			{
				String line;
				while ((line = reader.readLine()) != null)
				{
					text.append(line).append('\n');
				}
			}
			// A blank or whitespace-only file finishes with no playlist instead of failing.
			if (text.toString().trim().length() == 0)
			{
				state = StoreState.FINISHED;
				return;
			}
			try
			{
				JSONObject json = new JSONObject(text.toString());
				// optString with a null fallback gives null for a missing key. The tracks and
				// timestamp keys are required, though: getJSONArray and getLong throw
				// JSONException, which turns the state to FAILED.
				Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null));
				loaded.directory = json.optString("directory", null);
				loaded.album = json.optString("album", null);
				loaded.artist = json.optString("artist", null);
				loaded.coverArt = json.optString("coverArt", null);
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++)
				{
					// A cancel between tracks returns with the state CANCELLED and playlist still
					// null.
					if (state == StoreState.CANCELLED)
					{
						return;
					}
					JSONObject track = tracks.getJSONObject(i);
					loaded.tracks.add(new Track(track.optString("file", null), track.optString("title", null), track.optString("description", null), track.optString("trackType", null)));
				}
				timestamp = json.getLong("timestamp");
				// playlist is written before the volatile state, so a thread that reads FINISHED
				// also sees the playlist.
				playlist = loaded;
				state = StoreState.FINISHED;
			}
			catch (JSONException e)
			{
				state = StoreState.FAILED;
			}
		}

		public void save(Context context, String filename) throws IOException
		{
			state = StoreState.RUNNING;
			// The file carries this time, which load reads back into timestamp.
			timestamp = System.currentTimeMillis();
			// Opening the output empties the file before the JSON is built, so a JSONException
			// leaves an empty file, which a later load reads as empty. An IOException propagates
			// and leaves the state RUNNING. playlist must not be null.
			try (Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8"))
			{
				JSONArray tracks = new JSONArray();
				for (Track track : playlist.tracks)
				{
					// org.json removes a key whose value is null, so null fields are not written,
					// and load's optString gives them back as null.
					tracks.put(new JSONObject().put("file", track.file).put("title", track.title).put("description", track.description).put("trackType", track.trackType));
				}
				out.write(new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("name", playlist.name)
					.put("directory", playlist.directory).put("album", playlist.album).put("artist", playlist.artist)
					.put("coverArt", playlist.coverArt).put("tracks", tracks).toString());
			}
			catch (JSONException e)
			{
				state = StoreState.FAILED;
				throw new IOException(e);
			}
			state = StoreState.FINISHED;
		}
	}

	/**
	 * Makes a playlist's tracks from parallel arrays of files, titles, descriptions and track types.
	 */
	public static class PlaylistExpander
	{
		public enum ExpanderState
		{
			PENDING, RUNNING, FINISHED, CANCELLED
		}

		public volatile ExpanderState state = ExpanderState.PENDING;
		public String directory;
		public String album;
		public String artist;
		public String coverArt;
		private final Playlist playlist;

		public PlaylistExpander(String id, String name)
		{
			playlist = new Playlist(id, name);
		}

		public void cancel()
		{
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == ExpanderState.CANCELLED;
		}

		private static String at(String[] values, int index)
		{
			// Shorter arrays give null: with three files and two titles, the third track has a
			// null title. Entries beyond the files' length are ignored.
			return index < values.length ? values[index] : null;
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			// Once cancelled, expand changes nothing and still returns this, so a chained build
			// works.
			if (isCancelled())
			{
				return this;
			}
			state = ExpanderState.RUNNING;
			for (int i = 0; i < files.length; i++)
			{
				// A cancel midway keeps the tracks already added and leaves the state CANCELLED,
				// so callers check isCancelled before using build.
				if (isCancelled())
				{
					return this;
				}
				playlist.tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
			}
			state = ExpanderState.FINISHED;
			return this;
		}

		public Playlist build()
		{
			// Metadata comes from the expander's public fields, not from the inner playlist, whose
			// metadata is never set. Each call returns a new Playlist with its own track list.
			Playlist built = new Playlist(playlist.id, playlist.name);
			built.directory = directory;
			built.album = album;
			built.artist = artist;
			built.coverArt = coverArt;
			built.tracks.addAll(playlist.tracks);
			return built;
		}
	}
}
