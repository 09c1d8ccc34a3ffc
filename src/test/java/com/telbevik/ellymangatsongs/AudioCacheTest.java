/*
 * Runs AudioCacheService and its FileDownloader against a local HTTP server whose reply depends on
 * the path: "/page" answers as HTML, "/missing" with 404, "/slow" stalls after 100 bytes until the
 * release latch opens, and every other path returns the full AUDIO bytes as audio. java.io.tmpdir
 * is moved to the app's cache folder for each test and restored afterwards. Results are read from
 * the broadcasts the shadow application recorded; last and waitFor find the newest one for an
 * action.
 */
package com.telbevik.ellymangatsongs;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.telbevik.ellymangatsongs.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio cache service with its downloader, saver, loader and delete task, downloading from a
 * local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * 20000 zero bytes, long enough that the first 100 can be sent and flushed separately.
     */
    private static final byte[] AUDIO = new byte[20000];
    private static final String BROADCAST = "com.telbevik.ellymangatsongs.AudioCache.broadcast.";

    /**
     * Holds the slow response back; counted down in tearDown too, so that a blocked handler never
     * outlives a test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * The Accept header of the latest request, written on the server thread and checked by
     * downloadsIntoTheCacheOnce.
     */
    private String accept;
    private ServiceHost host;
    private String tmpdir;

    @Before
    public void setUp() throws IOException {
        host = new ServiceHost();
        // Android sets java.io.tmpdir to the app's cache folder when it starts the app.
        tmpdir = System.getProperty("java.io.tmpdir");
        // Cache files then fall under the app's cache folder, so each test's files stay inside the
        // Robolectric app.
        System.setProperty("java.io.tmpdir", host.app.getCacheDir().getPath());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type",
                    path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is declared even for the 404, so the error body is as long as a
            // track.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, AUDIO.length);
            OutputStream out = exchange.getResponseBody();
            // Flushing the first 100 bytes lets the downloader start and report DOWNLOADING while
            // the slow path is still waiting.
            out.write(AUDIO, 0, 100);
            out.flush();
            // The slow file holds back the rest until the test lets it go.
            try {
                if (path.startsWith("/slow")) release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            out.write(AUDIO, 100, AUDIO.length - 100);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent last(String action) {
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // Scans from the newest broadcast, so a repeated action yields its latest intent; null
        // when none matches.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }

    private Intent waitFor(String action) throws InterruptedException {
        // Polls for at most 500 rounds of 10 ms, about 5 s, idling the main looper each round so
        // that results posted from background work get sent.
        for (int i = 0; i < 500 && last(action) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return last(action);
    }

    private String download(String path, boolean autoplay) throws Exception {
        String uri = url(path);
        host.cache.onStartCommand(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri)
                .putExtra(EXTRA_AUTOPLAY, autoplay), 0, 1);
        host.run();
        return uri;
    }

    @Test
    public void downloadsIntoTheCacheOnce() throws Exception {
        String uri = download("/song.mp3", true);
        // The downloader asks the server for audio only.
        assertEquals("audio/*", accept);
        assertEquals(uri, last(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA_FROM_URI));
        Intent done = last(BROADCAST + "DOWNLOADED");
        assertTrue(done.getBooleanExtra(EXTRA_AUTOPLAY, false));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(done.getStringExtra(EXTRA_TO_PATH)).toPath()));
        assertEquals("DOWNLOADED", last(BROADCAST + "STATUS_CHANGE").getStringExtra(EXTRA_STATUS));
        assertTrue(host.cache.isCached(uri));

        // The second request for the same URI reports ALREADY_IN_CACHE and leaves the entry READY
        // instead of downloading again.
        download("/song.mp3", false);
        assertEquals(uri, last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA_FROM_URI));
        assertEquals(CacheItem.CacheState.READY, host.cache.getState(uri));
    }

    @Test
    public void aFreshInstallKeepsItsDownloadsAfterARestart() throws Exception {
        // fresh.dat does not exist yet, as on a fresh install.
        host.cache.loadCache("fresh.dat");
        host.run();
        String uri = download("/song.mp3", false);
        host.cache.onDestroy();
        host.run();
        // The new service sees the download only if onDestroy saved the map under the file name
        // that was loaded.
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.loadCache("fresh.dat");
        host.run();
        assertTrue(next.isCached(uri));
    }

    @Test
    public void refusedTypeAndMissingFileAreErrors() throws Exception {
        // "/page.mp3" is refused for its HTML type and "/missing.mp3" for its 404; both must leave
        // no file and an error naming the URI.
        for (String path : new String[] {"/page.mp3", "/missing.mp3"}) {
            String uri = download(path, false);
            assertEquals(CacheItem.CacheState.ERROR, host.cache.getState(uri));
            assertFalse(new File(host.cache.getFilePath(uri)).exists());
            String message = last(BROADCAST_CACHE_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE);
            assertTrue(message, message.contains(uri));
        }
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        final String uri = url("/slow.mp3");
        // Only queues the downloader's intent; the test handles it on its own thread because the
        // slow response blocks onHandleIntent.
        host.cache.download(uri, false, false);
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        final Intent intent = shadowOf(host.app).getNextStartedService();
        Thread worker = new Thread(() -> downloader.onHandleIntent(intent));
        worker.start();
        waitFor(BROADCAST + "DOWNLOADING");

        host.cache.cancelDownload(uri);
        // The cancel arrives through onStartCommand while the worker is still inside
        // onHandleIntent, so the downloader has to act on it there for the download to stop.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        // Releasing the server lets the blocked read return, so the worker can stop and clean up.
        release.countDown();
        worker.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, host.cache.getState(uri));
        assertFalse(new File(host.cache.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        String uri = download("/song.mp3", false);
        String path = host.cache.getFilePath(uri);
        host.cache.onStartCommand(new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, uri), 0, 2);
        // Deletion runs as background work, so the test waits for its broadcast.
        assertEquals(path, waitFor(BROADCAST + "DELETED").getStringExtra(EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(host.cache.isCached(uri));

        // A folder that is not empty can't be deleted.
        File folder = new File(host.app.getCacheDir(), "busy");
        // mkdirs creates "file" as a directory inside "busy", so "busy" is not empty and deleting
        // it fails.
        new File(folder, "file").mkdirs();
        host.cache.setPath(uri, folder.getPath());
        host.cache.setComplete(uri, true);
        // deleteCache returns true when the delete was started; the failure arrives later as a
        // cache error and the entry stays cached.
        assertTrue(host.cache.deleteCache(uri));
        String message = waitFor(BROADCAST_CACHE_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE);
        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()), message);
        assertTrue(host.cache.isCached(uri));
    }

    @Test
    public void aDeleteEndingAfterTheServiceIsDestroyedIsStillReported() throws Exception {
        String uri = download("/song.mp3", false);
        String path = host.cache.getFilePath(uri);
        PausedExecutorService background = new PausedExecutorService();
        // Background tasks now wait until runAll, so the delete below finishes after the service
        // is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(background);
        assertTrue(host.cache.deleteCache(uri));
        host.cache.onDestroy();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(path, last(BROADCAST + "DELETED").getStringExtra(EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
    }

    @Test
    public void selectSavesTheCurrentCacheBeforeLoadingAnother() throws Exception {
        String uri = "https://example.com/a.mp3";
        host.cache.setState(uri, CacheItem.CacheState.PAUSED);
        host.cache.setProgress(uri, 40);
        // The saved a.dat holds the PAUSED entry at 40 percent, which select then loads back.
        host.cache.onStartCommand(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "a.dat"), 0, 1);
        host.run();
        host.cache.select("a.dat");
        host.run();
        assertEquals("a.dat", last(BROADCAST_CACHE_LOADED).getStringExtra(EXTRA_FILENAME));
        assertEquals(40, host.cache.getItem(uri).progress);

        // Switching to b.dat saves a.dat first; b.dat does not exist yet.
        host.cache.setState(uri, CacheItem.CacheState.STOPPED);
        // Switching to b.dat must first save a.dat with the entry STOPPED.
        host.cache.select("b.dat");
        host.run();
        host.cache.setState(uri, CacheItem.CacheState.PLAYING);
        // Loading a.dat after the change to PLAYING brings back STOPPED, which shows that select
        // saved a.dat before switching.
        host.cache.onStartCommand(new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "a.dat"), 0, 2);
        host.run();
        assertEquals(CacheItem.CacheState.STOPPED, host.cache.getState(uri));
    }
}
