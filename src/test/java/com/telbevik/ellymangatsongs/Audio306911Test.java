/*
 * Drives the Audio306911 screen and its own playlist manager under Robolectric. Manager intents
 * are read back from the shadow application. A busy manager is simulated by writing a status into
 * the manager's preferences, and a local HTTP server serves the status page for a stream's track
 * info. Track info is tested by opening a row's context menu, waiting on the screen's metadata
 * task and idling the main looper before reading the dialog. host.run is called after each step
 * that starts manager work, before its broadcasts are checked.
 */
package com.telbevik.ellymangatsongs;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** What Audio306911 does through its own manager and its own track-info callbacks. */
@RunWith(RobolectricTestRunner.class)
public class Audio306911Test {
    /**
     * Both the manager's preference file name and the prefix of its actions; the STATUS extra
     * below uses a different namespace.
     */
    private static final String PM = "com.telbevik.ellymangatsongs.Audio306911.PlaylistManager";
    private final ServiceHost host = new ServiceHost();
    private HttpServer server;
    /**
     * Volatile because the test thread writes it and the server's handler thread reads it.
     */
    private volatile String page;
    private String stream;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The manager's broadcasts since the last call ("ACTION [STATUS]"), or its intents not yet run. */
    private String managerIntents(boolean broadcasts) {
        StringBuilder text = new StringBuilder();
        // Broadcasts are the manager's results; started services are the requests it has not yet
        // handled.
        for (Intent i : broadcasts ? shadowOf(host.app).getBroadcastIntents() : shadowOf(host.app).getAllStartedServices()) {
            if (i.getAction() != null && i.getAction().startsWith(PM)) {
                String status = i.getStringExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.STATUS");
                // The regex keeps only the text after the last dot, so
                // "…PlaylistManager.action.LOAD" becomes "LOAD"; a STATUS extra is appended after
                // it.
                text.append(' ').append(i.getAction().replaceAll(".*\\.", "")).append(status != null ? " " + status : "");
            }
        }
        if (broadcasts) {
            // Clearing means each call reports only the broadcasts sent since the previous call;
            // started services are not cleared.
            shadowOf(host.app).clearBroadcastIntents();
        }
        return text.toString().trim();
    }

    /** The status the manager would have left while busy. */
    private void status(PlaylistStatus status) {
        // commit writes synchronously, so the next manager or screen reads this status at once.
        host.app.getSharedPreferences(PM, 0).edit().putString("STATUS", status.name()).commit();
    }

    @Test
    public void managerLoadsExpandsSavesAndReloadsThroughItsOwnChecks() throws Exception {
        // setup runs the screen through create, start and resume, which should queue exactly one
        // LOAD.
        ActivityController<Audio306911> first = Robolectric.buildActivity(Audio306911.class).setup();
        assertEquals("LOAD", managerIntents(false));
        host.run();
        // With no saved playlist file, the load reports NOT_FOUND, then the screen's own playlist
        // is expanded and saved.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND PLAYLIST_EXPANDED PLAYLIST_SAVED", managerIntents(true));
        Playlist expanded = Audio306911_PlaylistManager.getPlaylist();
        assertEquals("Tone E, Tone F", expanded.getItem(0).title + ", " + expanded.getItem(1).title);
        assertEquals(PlaylistStatus.SAVED, Audio306911_PlaylistManager.readStatus(first.get()));

        // A busy manager is left alone: no save on stop while it saves, no load while it expands.
        status(PlaylistStatus.SAVING);
        // With SAVING stored, stopping the screen must not queue another save.
        first.pause().stop().destroy();
        status(PlaylistStatus.EXPANDING);
        // With EXPANDING stored, opening the screen must not queue a load; the empty check below
        // covers both cases.
        Robolectric.buildActivity(Audio306911.class).setup().pause().stop().destroy();
        assertEquals("", managerIntents(false));

        status(PlaylistStatus.SAVED);
        Robolectric.buildActivity(Audio306911.class).setup();
        assertEquals("LOAD", managerIntents(false));
        host.run();
        // A playlist reloaded from its saved file is still saved again, but it is not expanded,
        // and it must match the expanded one.
        assertEquals("PLAYLIST_LOADED PLAYLIST_SAVED", managerIntents(true));
        assertTrue(Audio306911_PlaylistManager.getPlaylist().isIdentical(expanded));
    }

    @Test
    public void managerCancelledBeforeAnExpansionReportsTheCancelOnly() {
        // The manager is built directly so that its intents can be handled synchronously on the
        // test thread.
        Audio306911_PlaylistManager manager = Robolectric.buildIntentService(Audio306911_PlaylistManager.class)
                .create().get();
        // The cancel goes through onStartCommand, so it takes effect before the EXPAND below is
        // handled.
        manager.onStartCommand(new Intent(PM + ".action.CANCEL"), 0, 1);
        Audio306911_PlaylistManager.setPlaylist(new Playlist("Audio306911/p", ""));
        manager.onHandleIntent(new Intent(PM + ".action.EXPAND"));
        // The cancel is the only outcome: the expansion sends neither PLAYLIST_EXPANDED nor a
        // save.
        assertEquals("ERROR CANCELLED_EXPANDING", managerIntents(true));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio306911_PlaylistManager.readStatus(manager));
    }

    /** Opens the screen on a saved playlist of its folder: tone_e.wav, missing.wav and a stream. */
    private Audio306911 openWithOwnPlaylist() throws Exception {
        // Port 0 lets the system pick a free port, read back below to build the stream URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served; the stream test expects the screen to fetch it from the stream's
        // host.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        // Row 0 is an asset that exists, row 1 an asset that does not, and row 2 the stream.
        Playlist own = new Playlist.PlaylistExpander("Audio306911/own", "").expand(
                new String[]{"tone_e.wav", "missing.wav", stream}, new String[]{"Tone E", "Gone", "Radio"},
                new String[]{"A tone.", "Not there.", "Live."}, new String[]{"file", "file", "stream"}).toPlaylist();
        // Written under the file name the screen loads, so the screen opens on this playlist
        // instead of expanding its own.
        new Playlist.PlaylistFile(own).write(host.app, "Audio306911_playlist.json");
        Audio306911 screen = Robolectric.buildActivity(Audio306911.class).setup().get();
        host.run();
        return screen;
    }

    /** Picks "Track info" in the context menu of a row, as a long click does. */
    private void trackInfo(Audio306911 screen, int index) {
        // The test relies on the first menu item being Track info.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateTrackContextMenu(menu, index);
        screen.onContextItemSelected(menu.getItem(0));
    }

    /** Waits for the track info task, then runs what it posted. */
    private void finish(Audio306911 screen) throws Exception {
        // get blocks until the background work ends; idling then runs what the task posted to the
        // main looper.
        screen.metadataTask.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void assetTrackInfoShowsItsTagsOrTitleAndDescription() throws Exception {
        Audio306911 screen = openWithOwnPlaylist();
        // Every asset file descriptor is keyed as "asset", so the metadata added next is what the
        // retriever reports for row 0.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ARTIST, "Elly Mangat");
        trackInfo(screen, 0);
        finish(screen);
        assertEquals("Tone E Elly Mangat A tone.", text(R.id.title_text) + " " + text(R.id.artist_text)
                + " " + text(R.id.description_text));

        trackInfo(screen, 1);
        // The missing asset starts no task and shows the title and description at once.
        assertNull(screen.metadataTask);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric prepares a managed dialog only when it makes it, so the fields are read here.
        assertEquals("Gone Not there. true", screen.trackInfoTitle + " " + screen.trackInfoDescription + " "
                + screen.trackInfoArtist + screen.showingTrackInfo);
    }

    @Test
    public void streamTrackInfoShowsTheStatusPageOrNotesABadOne() throws Exception {
        Audio306911 screen = openWithOwnPlaylist();
        // A comma-separated status body; the song is its last field.
        page = "<html><body>12,1,30,100,9,128,Artist - Song</body></html>";
        trackInfo(screen, 2);
        finish(screen);
        // The song is appended to the row title after a blank line.
        assertEquals("Radio\n\nArtist - Song", text(R.id.title_text));
        assertTrue(text(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));

        // A page without the fields leaves the plain title and records the stream URL in
        // lastBadHtml.
        page = "<html><body>No status here</body></html>";
        trackInfo(screen, 2);
        finish(screen);
        assertEquals("Radio", screen.trackInfoTitle);
        assertEquals(stream, screen.lastBadHtml);
    }

    @Test
    public void progressDialogWithNothingToFetchSaysSo() throws Exception {
        Audio306911 screen = Robolectric.buildActivity(Audio306911.class).setup().get();
        host.run();
        screen.showDialog(3);
        // Idling lets the dialog's setup run before the latest toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
