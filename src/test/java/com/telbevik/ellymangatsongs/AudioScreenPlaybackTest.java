/*
 * Drives a real screen (Audio306903 or Audio306889) through its music controls, options menu and
 * track context menu, and checks both the views and the AudioService and cache state held by the
 * ServiceHost. Each helper performs one user action and then calls host.run(), so every assertion
 * sees what the services did in response. MediaPlayer is Robolectric's shadow, so each track lasts
 * 65 s and is ready at once. Virtual time only moves when wait() idles the main looper, which is
 * what advances playback positions and blink timers.
 */
package com.telbevik.ellymangatsongs;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Random;

import static com.telbevik.ellymangatsongs.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The music controls, options menu and track context menu of a screen, with its real services. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenPlaybackTest {
    /**
     * Address of the third playlist row, titled "Online song"; tests use it to make that track
     * fail or to find its cache entry.
     */
    private static final String URL = "https://example.com/ellymangat/song.mp3";
    /**
     * Holds the app and the service instances the assertions read (host.audio, host.cache); it is
     * recreated before every test.
     */
    private ServiceHost host;
    /**
     * Set by open(); every other helper needs it, so each test must call open() first.
     */
    private Activity screen;

    @Before
    public void setUp() {
        // Every track reports a 65000 ms duration and a preparation delay of 0, so it is ready as
        // soon as the looper idles; 65000 ms is the "1:05" shown as the total time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        host = new ServiceHost();
    }

    private void open(Class<? extends Activity> cls) throws Exception {
        // setup() takes the activity through create, start and resume, so its views and service
        // connections exist before host.run().
        screen = Robolectric.buildActivity(cls).setup().get();
        host.run();
    }

    /** Lays the screen out, as a frame would, and taps the row. */
    private void tapRow(int row) throws Exception {
        // Without a measure and layout pass the RecyclerView has no child rows, and
        // getChildAt(row) would return null.
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.run();
    }

    private void tap(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Advances the main looper's virtual clock by the given time and runs everything due in that
     * span, such as playback progress updates and the pause blink.
     */
    private void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Chooses a track context menu entry: the group is the action, the item id the track. */
    private void choose(int group, int row) {
        // The item id carries the row index and the group id carries the entry, matching how the
        // screen's context menu handler reads them.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        // The screen must report the entry as handled; a false return means it did not recognise
        // the group.
        assertTrue(screen.onContextItemSelected(item));
    }

    @Test
    public void tappingARowPlaysTheTrack() throws Exception {
        open(Audio306903.class);
        tapRow(0);
        assertTrue(host.audio.isPlaying());
        assertEquals("Tone C", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // 65000 ms is 65 s, which is 1 minute 5 seconds, shown as "1:05".
        assertEquals("1:05", text(R.id.time_total));
        // A state broadcast without a state changes nothing.
        screen.sendBroadcast(new Intent("com.telbevik.ellymangatsongs.broadcast.STATE_CHANGED"));
        host.run();
        assertEquals("Tone C", text(R.id.track_title));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumesAtThePosition() throws Exception {
        open(Audio306903.class);
        tapRow(0);
        // Playback runs for 2000 ms, so after the pause the position is 2 s and reads "0:02" once
        // play resumes.
        wait(2000);
        tap(R.id.pause);
        assertTrue(host.audio.isPaused());
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current time toggles its visibility every 500 ms: it differs after one
        // step and is back to the starting value after two.
        int shown = time.getVisibility();
        wait(500);
        assertNotEquals(shown, time.getVisibility());
        wait(500);
        assertEquals(shown, time.getVisibility());
        tap(R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals("0:02", text(R.id.time_current));
        // Resuming stops the blink and leaves the time visible.
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void stopFromTheOptionsMenuClearsTheTitle() throws Exception {
        open(Audio306903.class);
        tapRow(0);
        // Goes through the options menu rather than a button, so the screen's
        // onOptionsItemSelected path is what gets tested.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(host.audio.isStopped());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() throws Exception {
        open(Audio306903.class);
        tapRow(0);
        tap(R.id.next);
        assertEquals("Tone D", text(R.id.track_title));
        assertTrue(host.audio.isPlaying());
        tap(R.id.prev);
        assertEquals("Tone C", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        open(Audio306903.class);
        tapRow(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 30000 ms becomes a
        // position of 30 s and the label "0:30".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.run();
        assertEquals(30, host.audio.getCurrentPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreToggledSavedAndReachTheService() throws Exception {
        open(Audio306903.class);
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        // The filter before the tap; the tap must change it, so the indicator colour shows whether
        // shuffle is on.
        Object off = shuffle.getColorFilter();
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        // Repeat cycles on each tap: the first tap goes to one track with the repeat-one icon, the
        // second to all tracks.
        tap(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());

        SharedPreferences prefs = screen.getSharedPreferences("com.telbevik.ellymangatsongs.AudioActivity", 0);
        // Both modes are stored as their enum names, so the expected values are "SHUFFLE" and
        // "ALL_TRACKS".
        assertEquals("SHUFFLE ALL_TRACKS", prefs.getString("PLAYLIST_MODE", "") + " " + prefs.getString("REPEAT_MODE", ""));
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // Check marks are set in onPrepareOptionsMenu, so the menu must be prepared before they
        // are read.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void aFailingTrackIsRetriedThenItsErrorIsTheTitle() throws Exception {
        // Any MediaPlayer given this address throws an IOException from setDataSource, so every
        // attempt at row 2 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException("offline"));
        open(Audio306903.class);
        tapRow(2);
        // The first attempt plus three retries; after the last one the service stops and the error
        // replaces the title.
        assertEquals(3, host.audio.retryCount);
        assertTrue(host.audio.isStopped());
        assertEquals("Unable to play Online song", text(R.id.track_title));
    }

    @Test
    public void aTrackFailingWhilePlayingIsReportedAfterTheRetries() throws Exception {
        // One-element array so the lambda can store the player it is handed; it holds the most
        // recently created MediaPlayer.
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
        open(Audio306903.class);
        tapRow(0);
        // Four errors in a row: after each of the first three the track is retried and plays
        // again, and the fourth ends in a stop.
        for (int tries = 0; tries < 4; tries++) {
            assertTrue(host.audio.isPlaying());
            shadowOf(player[0]).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            host.run();
        }
        assertTrue(host.audio.isStopped());
        assertEquals("Unable to play Tone C", text(R.id.track_title));
    }

    @Test
    public void aScreenOpenedWithShuffleSavedPlaysAShuffledOrder() throws Exception {
        // Written before the screen opens, so the screen reads SHUFFLE on creation and passes it
        // to the service.
        host.app.getSharedPreferences("com.telbevik.ellymangatsongs.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").commit();
        // This seed puts the last track after the current one; in list order Tone D follows.
        Playlist.random = new Random(12345);
        open(Audio306903.class);
        tapRow(0);
        tap(R.id.next);
        assertEquals("Online song", text(R.id.track_title));
        tap(R.id.next);
        assertEquals("Tone D", text(R.id.track_title));
    }

    @Test
    public void theLastTrackEndingWithRepeatOffCompletesThePlaylist() throws Exception {
        open(Audio306903.class);
        tapRow(2);
        // Waiting the full 65000 ms plays the last track to its end, which fires completion.
        wait(65000);
        host.run();
        assertTrue(host.audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Play then starts the completed playlist again from its first track.
        tap(R.id.play);
        // With repeat off, the finished playlist does not loop on its own; only the play button
        // restarts it, from row 0.
        assertEquals("Tone C", text(R.id.track_title));
    }

    @Test
    public void cacheMenuEntriesReachTheCacheService() throws Exception {
        open(Audio306903.class);
        choose(12, 2);
        choose(11, 2);
        // The two download entries must start FileDownloader in the order they were chosen: first
        // without autoplay, then with it. The default passed to getBooleanExtra is the opposite
        // value, so a missing extra fails the check.
        for (boolean autoplay : new boolean[] {false, true}) {
            Intent download = shadowOf(host.app).getNextStartedService();
            assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
            assertEquals(URL, download.getStringExtra(EXTRA_FROM_URI));
            assertEquals(autoplay, download.getBooleanExtra(EXTRA_AUTOPLAY, !autoplay));
        }
        // The cancel entry is expected to send ACTION_CANCEL for a track marked as downloading.
        host.cache.setState(URL, CacheItem.CacheState.DOWNLOADING);
        choose(13, 2);
        assertEquals(FileDownloader.ACTION_CANCEL, shadowOf(host.app).getNextStartedService().getAction());

        // A real file marked complete makes the track count as cached, so the delete entry has
        // something to remove.
        File file = new File(host.cache.getFilePath(URL));
        assertTrue(file.createNewFile());
        host.cache.setComplete(URL, true);
        choose(19, 2);
        // Removal finishes asynchronously, so the loop waits up to 500 × 10 ms = 5 s, idling the
        // main looper on each pass so work posted back to it runs.
        for (int i = 0; i < 500 && host.cache.isCached(URL); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(file.exists() || host.cache.isCached(URL));
    }

    @Test
    public void playerMenuEntriesReachTheAudioService() throws Exception {
        // Audio306889 lists Tone A and Tone B, so rows 0 and 1 here are those tracks.
        open(Audio306889.class);
        choose(14, 0);
        host.run();
        assertEquals("Tone A", host.audio.getNowPlayingText());
        choose(15, 1);
        host.run();
        assertTrue(host.audio.isPlaying());
        assertEquals("Tone B", host.audio.getNowPlayingText());
        // Two seconds of playback put Tone B at about 2000 ms and its cache progress is set to 40,
        // so the next entry must reset both: position below 1000 ms and progress 0.
        wait(2000);
        host.cache.setProgress("tone_b.wav", 40);
        choose(18, 1);
        host.run();
        assertTrue(host.audio.getCurrentPosition() < 1000);
        assertEquals(0, host.cache.getItem("tone_b.wav").progress);
        choose(16, 1);
        host.run();
        assertTrue(host.audio.isPaused());
        choose(17, 1);
        host.run();
        assertTrue(host.audio.isStopped());
    }
}
