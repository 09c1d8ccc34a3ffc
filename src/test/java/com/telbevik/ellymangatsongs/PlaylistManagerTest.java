/*
 * Drives Audio306889_PlaylistManager by calling onHandleIntent directly with intents built like
 * the screen's, and reduces each run to the last broadcast's action suffix and STATUS extra. The
 * manager's current playlist is static, so setUp clears it and setScreenPlaylist primes it before
 * an expansion. The tests cover a full expand, save and load round trip, each failure status,
 * cancellation, and Playlist.PlaylistExpander's .m3u handling against a local HTTP server.
 */
package com.telbevik.ellymangatsongs;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Audio306889's playlist manager run with the screen's own intents, and the .m3u expansion rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix shared by the manager's actions and broadcasts; the extras below use a different
     * prefix, and both must match the manager's own names.
     */
    private static final String PM = "com.telbevik.ellymangatsongs.Audio306889.PlaylistManager.";
    private static final String EXTRA = "com.telbevik.ellymangatsongs.PlaylistManager.extra.";
    /**
     * Saved in the app's private files folder, which writeFile also uses.
     */
    private static final String FILE = "Audio306889_playlist.json";
    private Application app;
    private Audio306889_PlaylistManager manager;
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // create() runs onCreate; the tests then call onHandleIntent themselves instead of
        // starting the service.
        manager = Robolectric.buildIntentService(Audio306889_PlaylistManager.class).create().get();
        // The current playlist is static, so it is cleared to keep one test's playlist out of the
        // next.
        Audio306889_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The empty playlist the screen hands over before an expansion. */
    private void setScreenPlaylist(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = id;
        Audio306889_PlaylistManager.setCurrentPlaylist(builder.build());
    }

    private Intent intent(String action, String filename) {
        // Every action gets the same extras, the four resource arrays included;
        // SAVE_AFTER_EXPANDING makes an EXPAND end with a save broadcast.
        return new Intent(PM + "action." + action).putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio306889_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio306889_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio306889_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio306889_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Handles the intent and returns "BROADCAST STATUS" of the last broadcast. */
    private String handle(String action, String filename) {
        return handle(intent(action, filename));
    }

    private String handle(Intent intent) {
        manager.onHandleIntent(intent);
        // Only the last broadcast counts, and the list must not be empty or get throws.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        // For example, action PM + "broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" gives
        // "PLAYLIST_NOT_LOADED STALE"; a missing extra prints as "null".
        return last.getAction().substring((PM + "broadcast.").length()) + " " + last.getStringExtra(EXTRA + "STATUS");
    }

    private void writeFile(String text) throws Exception {
        // Mode 0 is private mode and replaces any earlier content.
        OutputStream out = app.openFileOutput(FILE, 0);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void expandsSavesAndLoadsTheScreensPlaylist() {
        setScreenPlaylist("Audio306889/playlist_789702_702461_306889");
        // With saving after expanding, the save broadcast comes last, so the expand broadcast is
        // the one before it.
        assertEquals("PLAYLIST_SAVED null", handle("EXPAND", FILE));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(PM + "broadcast.PLAYLIST_EXPANDED", sent.get(sent.size() - 2).getAction());
        Playlist expanded = Audio306889_PlaylistManager.getCurrentPlaylist();
        // Titles and descriptions come from the resource arrays by position, and the third track's
        // type array entry gives STREAM.
        assertEquals("tone_a.wav Tone A Two short tones. Tone B STREAM", expanded.getUri(0) + " "
                + expanded.getItem(0).title + " " + expanded.getItem(0).description + " "
                + expanded.getItem(1).title + " " + expanded.getItem(2).type);

        // These edits must survive the save and load that follow.
        expanded.creator = "Elly";
        expanded.getItem(1).artist = "Band";
        assertEquals("PLAYLIST_SAVED null", handle("SAVE", FILE));
        assertEquals("PLAYLIST_LOADED null", handle("LOAD", FILE));
        Playlist loaded = Audio306889_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isIdentical(expanded));
        // The folder comes back as the part of the id before the slash.
        assertEquals("Elly Band Audio306889", loaded.creator + " " + loaded.getItem(1).artist + " " + loaded.folder);
        // A successful load leaves the manager in FRESH status.
        assertEquals(PlaylistStatus.FRESH, Audio306889_PlaylistManager.getStatus(manager));
    }

    @Test
    public void reportsWhyNothingWasLoadedExpandedOrSaved() throws Exception {
        // No file written yet, so the load reports NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", handle("LOAD", FILE));
        // A savedAtMillis of 0 is treated as too old, which gives STALE.
        writeFile("{\"id\":\"Audio306889/p\",\"savedAtMillis\":0,\"items\":[]}");
        assertEquals("PLAYLIST_NOT_LOADED STALE", handle("LOAD", FILE));
        // Truncated JSON, which gives ERROR_LOADING.
        writeFile("{\"id\":\"Audio306889/p\",\"items\":[");
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", handle("LOAD", FILE));
        // An empty file name fails under the ERROR action instead of PLAYLIST_NOT_LOADED.
        assertEquals("ERROR ERROR_LOADING", handle("LOAD", ""));
        // setUp cleared the current playlist, so there is nothing to expand or save.
        assertEquals("ERROR ERROR_EXPANDING", handle("EXPAND", FILE));
        assertEquals("ERROR ERROR_SAVING", handle("SAVE", FILE));
        // A playlist file that can't be read gives no tracks: it is looked for in another id's folder.
        setScreenPlaylist("Elsewhere/p");
        assertEquals("ERROR ERROR_EXPANDING", handle(intent("EXPAND", FILE)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio306911_track_files)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio306911_track_types)));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio306889_PlaylistManager.getStatus(manager));
        // The expanding flag is cleared even when expansion fails.
        assertFalse(Audio306889_PlaylistManager.isExpanding(manager));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        // Sent through onStartCommand, and it still holds for both later requests.
        manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
        assertEquals("ERROR CANCELLED_LOADING", handle("LOAD", FILE));
        setScreenPlaylist("Audio306889/p");
        // A cancelled expansion sends exactly one broadcast, with no expanded or saved broadcast
        // before it.
        int before = shadowOf(app).getBroadcastIntents().size();
        assertEquals("ERROR CANCELLED_EXPANDING", handle("EXPAND", FILE));
        assertEquals(before + 1, shadowOf(app).getBroadcastIntents().size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio306889_PlaylistManager.getStatus(manager));
    }

    @Test
    public void expandsM3uFilesAtUrlsAndStopsWhenCancelled() throws Exception {
        // Built outside the handler so the server can cancel it while it is fetching cancel.m3u.
        final Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("Audio306889/c", "");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same body, but only names ending in .m3u get 200; others get 404.
        server.createContext("/lists/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("cancel.m3u")) {
                cancelled.cancel();
            }
            // A header, a blank line, an EXTINF title, an absolute URL, a comment and a relative
            // path; the assertion shows blank and comment lines skipped, the EXTINF title given to
            // the next entry, and the relative entry resolved against the list's folder with the
            // list's own title.
            byte[] body = "#EXTM3U\n\n#EXTINF:-1,Radio One\nhttp://example.com/one\n# note\nsub/two.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(path.endsWith(".m3u") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";

        // radio.m3u gives two items, "missing" gets a 404 and gives none, and tone_a.wav stays as
        // one file item: three in all.
        Playlist p = new Playlist.PlaylistExpander("Audio306889/u", "").expand(
                new String[]{base + "radio.m3u", base + "missing", "tone_a.wav"},
                new String[]{"Radio", "Gone", "Tone"}, new String[]{"", "", ""},
                new String[]{"playlist", "playlist", "file"}).toPlaylist();
        assertEquals(3, p.size());
        assertEquals("http://example.com/one Radio One " + base + "sub/two.mp3 Radio tone_a.wav", p.getUri(0) + " "
                + p.getItem(0).title + " " + p.getUri(1) + " " + p.getItem(1).title + " " + p.getUri(2));

        // Cancelling during the fetch makes toPlaylist return null; the empty title and
        // description arrays are accepted here.
        assertNull(cancelled.expand(new String[]{base + "cancel.m3u", "tone_a.wav"}, new String[0], new String[0],
                new String[]{"playlist", "file"}).toPlaylist());
        assertTrue(cancelled.isCancelled());
    }
}
