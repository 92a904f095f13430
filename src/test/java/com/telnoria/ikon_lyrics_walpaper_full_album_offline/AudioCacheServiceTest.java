/*
 * Drives AudioCacheService under Robolectric, using a loopback HTTP server and temporary files as
 * sources. It reaches the service through start intents, a bound controller and its worker
 * services. Each action is sent as an intent and the host is played; the test then reads the
 * resulting item from the service and the last broadcast of the expected kind from the host. The
 * cases cover download and cache hits, failing sources, delete, saving and loading the cache file,
 * and merging into or updating another cache file.
 */
package com.telnoria.ikon_lyrics_walpaper_full_album_offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Action names such as DOWNLOAD or SAVE_CACHE are appended to this prefix to form the intent
	 * action.
	 */
	private static final String ACTION = "com.samplemaker.ikon_lyrics_walpaper_full_album_offline.AudioCache.action.";
	private static final byte[] BYTES = "the track's bytes".getBytes(StandardCharsets.UTF_8);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Shared host whose app starts the services and whose recorded broadcasts the asserts read.
	 */
	private final Start host = new Start();
	private HttpServer server;

	@After
	public void stopServer()
	{
		// Tests that never call serve leave the server null, so there is nothing to stop.
		if (server != null)
		{
			// A delay of 0 shuts the server down at once, freeing its port before the next test.
			server.stop(0);
		}
	}

	/**
	 * @return the base address of a loopback server of an audio track, an HTML page and a missing file.
	 */
	private String serve() throws IOException
	{
		// Port 0 lets the system pick a free port, which getAddress reads back for the returned
		// base address.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/song.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, BYTES.length);
			exchange.getResponseBody().write(BYTES);
			exchange.close();
		});
		// Serves the same bytes as the track but with an HTML content type, so the test can expect
		// the service to reject a page with an .mp3 name.
		server.createContext("/page.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, BYTES.length);
			exchange.getResponseBody().write(BYTES);
			exchange.close();
		});
		server.createContext("/gone.mp3", exchange -> {
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		return "http://localhost:" + server.getAddress().getPort();
	}

	private String track(String name) throws IOException
	{
		// Writes the known bytes to a temporary file and returns its file URI, so a download can
		// run without the server.
		File file = folder.newFile(name);
		Files.write(file.toPath(), BYTES);
		return Uri.fromFile(file).toString();
	}

	private AudioCacheService run(String action, String extra, String value)
	{
		// host.play() runs before the service is fetched, so the asserts see the finished
		// download, delete, save or load.
		host.app.startService(new Intent(ACTION + action, null, host.app, AudioCacheService.class).putExtra(extra, value));
		host.play();
		return host.service(AudioCacheService.class);
	}

	private void runWorker(Intent intent)
	{
		host.app.startService(intent);
		host.play();
	}

	@Test
	public void downloadKeepsTheTrackAndASecondOneFindsItInTheCache() throws IOException
	{
		String key = serve() + "/song.mp3";
		AudioCacheService service = run("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, key);
		CacheItem item = service.getItem(key);
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
		// A direct download is expected to mark the item retained, so eviction would keep its
		// file.
		assertTrue(item.retained);
		assertArrayEquals(BYTES, Files.readAllBytes(new File(item.path).toPath()));
		assertEquals(item.path, host.last(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));

		// A second request for the same key must be answered from the cache, and afterwards the
		// service must have left the foreground.
		run("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, key);
		assertNotNull(host.last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void failingSourcesEndInError() throws IOException
	{
		String base = serve();
		for (String key : new String[] {"file:///nowhere/missing.mp3", base + "/page.mp3", base + "/gone.mp3"})
		{
			// Cleared for each key, so an error broadcast left over from the previous key can't
			// satisfy this one.
			host.broadcasts.clear();
			AudioCacheService service = run("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, key);
			assertEquals(key, CacheItem.CacheStatus.ERROR, service.getItem(key).status);
			assertNotNull(key, host.last(AudioCacheService.BROADCAST_ERROR));
			// Even after a failure the service gives a cached path for the key, and no file,
			// partial or whole, may remain there.
			assertFalse(key, new File(service.getCachedPath(key)).exists());
		}
	}

	@Test
	public void deleteRemovesTheFileOrReportsOneThatStays() throws IOException
	{
		String key = track("deleted.mp3");
		AudioCacheService service = run("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, key);
		String path = service.getCachedPath(key);
		run("DELETE", AudioCacheService.EXTRA_FROM_URI, key);
		assertFalse(new File(path).exists());
		// Delete leaves the item in the map as READY and not retained instead of removing it.
		assertEquals(CacheItem.CacheStatus.READY, service.getItem(key).status);
		assertFalse(service.getItem(key).retained);
		assertEquals(key, host.last(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));

		// a folder that isn't empty can't be deleted as a file
		File kept = folder.newFolder("kept.mp3");
		assertTrue(new File(kept, "inside").createNewFile());
		// Points the key straight at the folder through the service's cache field, skipping any
		// download.
		service.cache.setPath("http://host/kept.mp3", kept.getPath());
		run("DELETE", AudioCacheService.EXTRA_FROM_URI, "http://host/kept.mp3");
		assertTrue(kept.exists());
		assertEquals(service.getString(R.string.unable_to_delete_file, kept.getPath()),
			host.last(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
	}

	@Test
	public void boundClientSetsAndReadsAnItem()
	{
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		// onBind hands back a ServiceBinder whose service is used as the controller; the cast is
		// unchecked because the type argument is erased.
		@SuppressWarnings("unchecked")
		AudioCacheController controller = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
		String key = "http://host/bound.mp3";
		controller.setItemStatusAt(key, 7, CacheItem.CacheStatus.QUEUED);
		// Playing the host lets the status-change broadcast go out before it is checked.
		host.play();
		assertTrue(controller.hasCachedItem(key));
		assertEquals(7, controller.getItem(key).position);
		assertEquals(CacheItem.CacheStatus.QUEUED, controller.getItem(key).status);
		assertEquals(key, controller.getItemSource(key));
		assertEquals("QUEUED", host.last(AudioCacheService.BROADCAST_STATUS_CHANGE).getStringExtra(AudioCacheService.EXTRA_STATUS));
	}

	@Test
	public void savedCacheLoadsBackInANewService() throws IOException
	{
		String key = track("saved.mp3");
		AudioCacheService service = run("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, key);
		run("SAVE_CACHE", AudioCacheService.EXTRA_FILENAME, "saved.cache");
		assertEquals("saved.cache", host.last(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		// Stopping the service and playing the host ends this instance, so the load below must
		// come from the saved file into a new one.
		service.stopSelf();
		host.play();

		AudioCacheService fresh = run("LOAD_CACHE", AudioCacheService.EXTRA_FILENAME, "saved.cache");
		assertNotSame(service, fresh);
		assertEquals("saved.cache", host.last(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, fresh.getItem(key).status);

		// A missing cache file must end in an error broadcast rather than an empty cache.
		run("LOAD_CACHE", AudioCacheService.EXTRA_FILENAME, "missing.cache");
		assertNotNull(host.last(AudioCacheService.BROADCAST_ERROR));
	}

	@Test
	public void mergeAndDeleteTakesInAnOldCacheFile() throws IOException
	{
		AudioCacheMap old = new AudioCacheMap(4, null);
		old.setPath("http://host/old.mp3", "/music/old.mp3");
		File file = host.app.getFileStreamPath("old.cache");
		old.writeTo(file);
		// START with an empty filename only brings the service up so that the worker below has
		// something to report into.
		AudioCacheService service = run("START", AudioCacheService.EXTRA_FILENAME, "");
		// The loader merges old.cache into the running service, and with merge-and-delete set it
		// also removes the file, as the broadcasts, the missing file and the merged path show.
		runWorker(new Intent(host.app, AudioCacheLoader.class)
			.putExtra(AudioCacheService.EXTRA_FILENAME, "old.cache")
			.putExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, true));
		assertNotNull(host.last(AudioCacheService.BROADCAST_LOADED));
		assertNotNull(host.last(AudioCacheService.BROADCAST_DELETED));
		assertFalse(file.exists());
		assertEquals("/music/old.mp3", service.getCachedPath("http://host/old.mp3"));
	}

	@Test
	public void downloadForAnotherCacheFileUpdatesThatFile() throws IOException
	{
		run("START", AudioCacheService.EXTRA_FILENAME, "");
		String key = track("other.mp3");
		String to = new File(folder.getRoot(), "copy.mp3").getPath();
		// Naming another cache file makes the downloader record the item in that file, which is
		// read back below with the target path and the retained flag.
		runWorker(new Intent(host.app, FileDownloader.class)
			.putExtra(AudioCacheService.EXTRA_FROM_URI, key)
			.putExtra(AudioCacheService.EXTRA_TO_PATH, to)
			.putExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME, "other.cache"));
		assertEquals(key, host.last(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		AudioCacheMap other = new AudioCacheMap(4, null);
		other.readFrom(host.app.getFileStreamPath("other.cache"));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, other.getItem(key).status);
		assertEquals(to, other.getPath(key));
		assertTrue(other.getItem(key).retained);
	}
}
