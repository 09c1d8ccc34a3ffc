/*
 * Robolectric tests that drive the two screens, Audio306903 and Audio306889, through a row's
 * long-press menu and the options menu, and then check what the track info dialog, the share
 * intent and the toast show. Each test goes the same way: saved writes a playlist to disk before
 * the activity is built, start runs the lifecycle and then host.run(), pick opens a menu and
 * clicks an entry, finish waits for the background task and lets the main looper deliver its
 * result, and shown or shared reads the outcome. The tests share the host, and the HTTP handler in
 * the stream test reads the page field.
 */
package com.telbevik.ellymangatsongs;

import static android.media.MediaMetadataRetriever.*;
import static com.telbevik.ellymangatsongs.AudioItem.TrackType.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.*;

/** Track info, share and go-to from the screens' context and options menus (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreenTest {
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own host;
     * host.app serves as the context for assets and for the saved playlist file.
     */
    private final ServiceHost host = new ServiceHost();
    /**
     * The HTTP handler reads this field on every request, so the stream test changes it between
     * fetches to make one server return a good page and then a bad one.
     */
    private String page;

    /**
     * setup takes the activity to resumed, and host.run() comes only after that. Callers that
     * later need to recreate the activity keep the controller themselves, because only the
     * activity is returned.
     */
    static <T extends Activity> T start(ServiceHost host, ActivityController<T> controller) throws Exception {
        controller.setup();
        host.run();
        return controller.get();
    }

    static Audio306903 start(ServiceHost host) throws Exception {
        return start(host, Robolectric.buildActivity(Audio306903.class));
    }

    /** Audio306889, to be started on a playlist of these tracks that an earlier run saved. */
    static ActivityController<Audio306889> saved(ServiceHost host, AudioItem... items) throws Exception {
        // The file is written before the controller is built, so the screen finds it when it is
        // created. The file name is fixed, so a second call overwrites the first playlist.
        Playlist playlist = new Playlist("Audio306889/playlist_789702_702461_306889", "");
        for (AudioItem item : items) {
            playlist.add(item);
        }
        new Playlist.PlaylistFile(playlist).write(host.app, "Audio306889_playlist.json");
        return Robolectric.buildActivity(Audio306889.class);
    }

    /** Long-presses a row and, given a title, picks that entry of its context menu; returns the titles. */
    static List<String> pick(Activity screen, int row, String title) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // The context menu appears as an AlertDialog, so this relies on the long-press having just
        // opened the latest dialog.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(list.getItemAtPosition(i).toString());
        }
        // With a null title the menu is only listed, and nothing is clicked.
        if (title != null) {
            list.performItemClick(null, titles.indexOf(title), 0);
        }
        return titles;
    }

    static void idle() {
        // Runs the tasks waiting on the paused main looper, such as a task's result posted back to
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * get() blocks until the background work has finished, and idle() then runs the result that
     * was posted to the main thread; in the other order, the dialog would still show the old
     * state.
     */
    private static void finish(MetadataTask<?, ?> task) throws Exception {
        task.get();
        idle();
    }

    /** The texts of the showing track info dialog, hidden sections left out. */
    private static List<String> shown() {
        // isShown also checks ancestors, so a section whose container is hidden is left out. The
        // fixed order of ids is the order of the expected lists in the tests.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> texts = new ArrayList<String>();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView text = (TextView) dialog.findViewById(id);
            if (text.isShown()) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    private static String shared(Activity screen) {
        // Each call takes the next started intent off the queue, so every share must be read
        // exactly once. Action and type are compared as one string so that a mismatch shows both.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " text/plain", sent.getAction() + " " + sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void assetTrackInfoShowsItsTags() throws Exception {
        // The screen opens a descriptor of its own, so the tags go by the asset's offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The key uses the same "asset@" + offset form as the transform above, so the metadata
        // registered here is found when the screen opens its own descriptor.
        DataSource source = DataSource.toDataSource(
                "asset@" + host.app.getAssets().openFd("Audio306903/tone_c.wav").getStartOffset());
        addMetadata(source, METADATA_KEY_ARTIST, "Elly Mangat");
        addMetadata(source, METADATA_KEY_ALBUM, "Songs");
        addMetadata(source, METADATA_KEY_YEAR, "2017");
        Audio306903 screen = start(host);
        pick(screen, 0, "Track info");
        // A progress dialog shows while the task runs, before the info dialog replaces it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        finish(screen.trackInfoTask);

        assertEquals(asList("Tone C", "Elly Mangat", "Songs", "2017", "A high tone."), shown());
    }

    @Test
    public void urlFileInfoIsReadFromTheUrl() throws Exception {
        // Only the year is registered for this URL, so the artist and album sections stay hidden
        // and drop out of the expected list.
        addMetadata("https://example.com/ellymangat/song.mp3", METADATA_KEY_YEAR, "2016");
        Audio306903 screen = start(host);
        pick(screen, 2, "Track info");
        finish(screen.trackInfoTask);

        assertEquals(asList("Online song", "2016", "A song on the web."), shown());
    }

    @Test
    public void liveStreamShowsItsStatusPageAndABadPageIsNotFetchedAgain() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the stream URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            exchange.sendResponseHeaders(200, page.length());
            exchange.getResponseBody().write(page.getBytes());
            exchange.close();
        });
        server.start();
        // The request goes to /7.html even though the stream path is /;stream.mp3, so the screen
        // must derive that page from the stream address.
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        Audio306889 screen = start(host, saved(host, new AudioItem(stream, "Live", "On air.", STREAM)));
        // Read against the expected text: 12 listeners, 1 for online, 30 peak, 100 maximum, 9
        // unique, 128 kbps, then the song.
        page = "<html><body>12,1,30,100,9,128,Artist - Song</body></html>";
        pick(screen, 0, "Track info");
        finish(screen.metadataTask);
        // The expected text uses the system line separator between lines, so the test builds it
        // the same way.
        String n = System.getProperty("line.separator");
        assertEquals(asList("Live" + n + n + "Artist - Song", "Stream is online" + n + "Listeners: 12 (9 unique)" + n
                + "Peak listeners: 30" + n + "Maximum listeners: 100" + n + "Bitrate: 128 kbps", "On air."), shown());

        // A body without the comma-separated values is treated as bad: lastBadHtml takes the
        // stream URL, and only the title and description remain.
        page = "<html><body>Welcome</body></html>";
        // Robolectric prepares a managed dialog only when it makes it, the platform on every show.
        screen.removeDialog(2);
        pick(screen, 0, "Track info");
        finish(screen.metadataTask);
        // The server stops before the third pick, and a null metadataTask afterwards shows that
        // the bad page was not requested again.
        server.stop(0);
        assertEquals(stream, screen.lastBadHtml);
        assertEquals(asList("Live", "On air."), shown());
        screen.removeDialog(2);
        pick(screen, 0, "Track info");
        assertNull(screen.metadataTask);
        idle();
        assertEquals(asList("Live", "On air."), shown());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        Audio306903 screen = start(host);
        // The paused executor holds the background work until runAll, so the cancel below happens
        // before the task has run.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        pick(screen, 2, "Track info");
        MetadataTask<?, ?> task = screen.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        background.runAll();
        idle();

        assertTrue(task.isCancelled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void infoOfAnAssetThatCannotBeOpenedComesBackWithItsScrollAfterRecreation() throws Exception {
        // Eighty lines make the description tall enough to scroll 200 pixels.
        String lines = String.join("\n", Collections.nCopies(80, "A line."));
        ActivityController<Audio306889> controller = saved(host, new AudioItem("lost.wav", "Lost", lines, FILE));
        pick(start(host, controller), 0, "Track info");
        // No tags can be read from a file that does not exist, so after the looper idles the
        // dialog shows only the title and description, with no task to wait for.
        idle();
        assertEquals(asList("Lost", lines), shown());
        ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).scrollTo(0, 200);
        controller.recreate();
        // The recreated activity is new, so the host has to run again for it.
        host.run();
        // Robolectric does not show managed dialogs again after a re-creation; the platform does.
        controller.get().showDialog(2);
        idle();

        assertEquals(asList("Lost", lines), shown());
        assertEquals(200, ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void assetInfoStillBeingFetchedComesBackAfterRecreationWhileThePlaylistLoads() throws Exception {
        ActivityController<Audio306889> controller = saved(host, new AudioItem("tone_a.wav", "Tone A", "Two tones.", FILE));
        start(host, controller);
        // Set after start, so the playlist loads normally, but the info fetch after the pick never
        // finishes before the recreation.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        pick(controller.get(), 0, "Track info");
        controller.recreate();
        // The platform shows the wait dialog again before the manager has loaded the playlist.
        controller.get().showDialog(3);
        idle();

        assertEquals(asList("Tone A", "Two tones."), shown());
    }

    @Test
    public void shareTrackSendsTheListeningToText() throws Exception {
        Audio306903 screen = start(host);
        pick(screen, 2, "Share");

        // Row 2 of this screen is the online song: its title followed by its URL.
        assertEquals("Listening to Online song https://example.com/ellymangat/song.mp3", shared(screen));
    }

    @Test
    public void optionsMenuSharesTheAppNameWithoutATrackAndGoToShowsItsToast() throws Exception {
        Audio306903 screen = start(host);
        shadowOf(screen).clickMenuItem(R.id.share);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);

        // With no current track, the share text falls back to the app name.
        assertEquals("Listening to Elly Mangat Songs", shared(screen));
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void shareTextPutsTheDetailsInParenthesesAndAddsTheLink() throws Exception {
        String[][] tracks = {{"a", "Song", "LP", "Band", "1990"}, {"a", "Song", "", "Band", "1990"},
                {"a", "Song", "LP", "", ""}, {"http://h/s", "Song", "", "", ""}, {"http://h/t", "", "LP", "", ""}};
        AudioItem[] items = new AudioItem[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            items[i] = new AudioItem(tracks[i][0], tracks[i][1], "", FILE);
            items[i].album = tracks[i][2];
            items[i].artist = tracks[i][3];
            items[i].year = tracks[i][4];
        }
        Audio306889 screen = start(host, saved(host, items));
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < tracks.length; i++) {
            pick(screen, i, "Share");
            texts.add(shared(screen).replace("Listening to ", ""));
        }

        // Album, artist and year are joined with commas inside parentheses, and empty ones are
        // skipped; a row with none of them gets no parentheses. The http links are appended, while
        // the plain path "a" is not, and the row with an empty title gives only its link even
        // though it has an album.
        assertEquals(asList("Song (LP, Band, 1990)", "Song (Band, 1990)", "Song (LP)", "Song http://h/s", "http://h/t"),
                texts);
    }
}
