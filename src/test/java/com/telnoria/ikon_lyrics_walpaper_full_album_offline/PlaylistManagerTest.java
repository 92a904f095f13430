/*
 * Tests PlaylistManager by sending it explicit service intents through the Start host, which
 * delivers them, runs the loopers until idle and records every local broadcast in order. Each test
 * then reads the outcome from the last broadcast of a given action, from the status extra, or from
 * the static current playlist that PlaylistManager shares with AudioService. That static playlist
 * outlives a test, so it is cleared before each one. The host's broadcast list only grows within a
 * test, so the newest result is always at its end.
 */
package com.telnoria.ikon_lyrics_walpaper_full_album_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Action strings are the manager's prefix plus "action." plus a verb such as "LOAD", so the
	 * prefix and "action." give an action like "…action.LOAD".
	 */
	private static final String ACTION = PlaylistManager.getActionPrefix() + "action.";
	private static final String EXTRA = "com.telnoria.ikon_lyrics_walpaper_full_album_offline.PlaylistManager.extra.";

	/**
	 * One host per test instance: its broadcast list and running services are not shared between
	 * tests.
	 */
	private final Start host = new Start();

	@Before
	public void noCurrentPlaylist()
	{
		// Without this, a playlist left by an earlier test would be current, and expand or cancel
		// checks could pass or fail for the wrong reason.
		PlaylistManager.setCurrentPlaylist(null);
	}

	private Intent intent(String action)
	{
		// The explicit component lets the host find the service class by name when it delivers the
		// intent.
		return new Intent(ACTION + action, null, host.app, PlaylistManager.class);
	}

	private void run(Intent... intents)
	{
		for (Intent intent : intents)
		{
			host.app.startService(intent);
		}
		// Intents are queued first and handled together, so several intents run in the order
		// given, which the cancel test needs.
		host.play();
	}

	/**
	 * Saves a playlist of one track, stamped now, under the file name.
	 */
	private void savePlaylist(String filename) throws IOException
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("album-1", "First album");
		expander.album = "First";
		new Playlist.PlaylistStore(expander.expand(new String[] {"01.mp3"}, new String[] {"One"}, new String[] {"Opening"}, new String[] {"audio"}).build()).save(host.app, filename);
	}

	private Intent lastResult()
	{
		// Throws if nothing was broadcast, because index -1 is out of range.
		return host.broadcasts.get(host.broadcasts.size() - 1);
	}

	private String status(Intent broadcast)
	{
		return broadcast.getStringExtra(EXTRA + "STATUS");
	}

	@Test
	public void loadMakesTheSavedPlaylistCurrent() throws IOException
	{
		savePlaylist("album.json");
		run(PlaylistManager.createLoadIntent(host.app, "album.json"));
		Intent loaded = host.last(PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
		assertEquals("album-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist current = PlaylistManager.getCurrentPlaylist();
		assertEquals("First", current.album);
		assertEquals("One", current.tracks.get(0).title);
		// Loading also hands the same playlist object to AudioService, so equality here means the
		// same instance.
		assertEquals(current, AudioService.playlist);
		assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(host.app));
		assertFalse(PlaylistManager.isLoading(host.app));
	}

	@Test
	public void loadReportsAMissingStaleOrUnnamedFile() throws IOException
	{
		run(PlaylistManager.createLoadIntent(host.app, "missing.json"));
		assertEquals(PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED, lastResult().getAction());
		assertEquals("NOT_FOUND", status(lastResult()));

		// without a max age the default of a day applies, and the file was stamped in the past
		Files.write(host.app.getFileStreamPath("old.json").toPath(), "{\"timestamp\": 1000, \"id\": \"old\", \"tracks\": []}".getBytes(StandardCharsets.UTF_8));
		// A hand-built LOAD intent with no max-age extra, which the load-intent factory might
		// otherwise set.
		run(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
		assertEquals("STALE", status(lastResult()));

		// An empty name is reported as an error rather than as NOT_FOUND.
		run(PlaylistManager.createLoadIntent(host.app, ""));
		assertEquals(PlaylistManager.ACTION_BROADCAST_ERROR, lastResult().getAction());
		assertEquals("ERROR_LOADING", status(lastResult()));
	}

	@Test
	public void expandBuildsTracksFromArraysAndSavesThem()
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("album-2", "Second album");
		PlaylistManager.setCurrentPlaylist(expander.build());
		// The platform's string arrays supply files, titles, descriptions and types, so the checks
		// compare with their real lengths rather than fixed counts.
		run(intent("EXPAND")
			.putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
			.putExtra(EXTRA + "TITLES_RES_ID", android.R.array.phoneTypes)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.organizationTypes)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.postalAddressTypes)
			.putExtra(EXTRA + "FILENAME", "expanded.json")
			.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		String[] files = host.app.getResources().getStringArray(android.R.array.emailAddressTypes);
		String[] titles = host.app.getResources().getStringArray(android.R.array.phoneTypes);
		assertEquals(files.length, AudioService.playlist.tracks.size());
		assertEquals("album-2", host.last(PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("expanded.json", host.last(PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA + "FILENAME"));

		// Clearing the playlist makes the next checks prove that the tracks came back from the
		// saved file.
		PlaylistManager.setCurrentPlaylist(null);
		run(PlaylistManager.createLoadIntent(host.app, "expanded.json"));
		Playlist loaded = PlaylistManager.getCurrentPlaylist();
		assertEquals(files.length, loaded.tracks.size());
		// Index 1 needs the platform array to hold at least two entries.
		assertEquals(files[1], loaded.tracks.get(1).file);
		assertEquals(titles[1], loaded.tracks.get(1).title);
	}

	@Test
	public void expandAndSaveNeedAPlaylistAndAFilename()
	{
		run(intent("EXPAND"));
		assertEquals("ERROR_EXPANDING", status(lastResult()));

		PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("album-3", "Third").build());
		run(intent("SAVE"));
		assertEquals(PlaylistManager.ACTION_BROADCAST_ERROR, lastResult().getAction());
		assertEquals("ERROR_SAVING", status(lastResult()));
		assertFalse(PlaylistManager.isSaving(host.app));
	}

	@Test
	public void cancelBeforeALoadCancelsIt() throws IOException
	{
		savePlaylist("album.json");
		// CANCEL is delivered before LOAD, so the load reports CANCELLED_LOADING and leaves no
		// playlist current.
		run(intent("CANCEL"), PlaylistManager.createLoadIntent(host.app, "album.json"));
		assertEquals("CANCELLED_LOADING", status(lastResult()));
		assertNull(PlaylistManager.getCurrentPlaylist());
	}
}
