/*
 * Unit-tests AudioService directly by calling onStartCommand with its action intents, without any
 * screen, against a three-track playlist whose last entry is a remote address. setUp makes every
 * track last 10000 ms with no preparation delay and keeps the newest MediaPlayer, so tests can
 * fire its error listener. broadcasts() records and clears everything the service broadcast, so
 * each assertion sees only what one step sent. Virtual time moves only through run(), which is
 * what drives preparation, playback position and track completion.
 */
package com.telbevik.ellymangatsongs;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The real AudioService playing a playlist through Robolectric's MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every broadcast action the service sends; broadcasts() strips it off.
     */
    private static final String B = "com.telbevik.ellymangatsongs.broadcast.";
    /**
     * Prefix of the intent extra keys, such as TRACK_INDEX and STATE.
     */
    private static final String X = "com.telbevik.ellymangatsongs.extra.";
    private static final String URL = "https://example.com/ellymangat/song.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;
    private MediaPlayer player;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Keeps the most recently created MediaPlayer, which is the one playing the current track.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = new Playlist("Audio306903/songs", "Songs");
        playlist.add(new AudioItem("tone_c.wav", "Tone C", "", AudioItem.TrackType.FILE));
        playlist.add(new AudioItem("tone_d.wav", "Tone D", "", AudioItem.TrackType.FILE));
        playlist.add(new AudioItem(URL, "Online song", "", AudioItem.TrackType.FILE));
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        // An index of -1 is passed to actions that ignore the track index.
        service.onStartCommand(new Intent(action).putExtra(X + "TRACK_INDEX", index), 0, 1);
    }

    private void play(int index) {
        send(service.getPlayAction(), index);
    }

    private void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** "ACTION:extra" for each broadcast since the last call. */
    private List<String> broadcasts() {
        List<String> sent = new ArrayList<String>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Assumes every broadcast action starts with B; anything else would be cut at the
            // wrong place.
            String name = i.getAction().substring(B.length());
            // Picks the one extra that matters for each action; POSITION_CHANGED falls back to -1
            // if the position is missing, and other actions get an empty extra.
            String extra = name.equals("STATE_CHANGED") ? i.getStringExtra(X + "STATE")
                    : name.equals("NOW_PLAYING_TEXT_CHANGED") ? i.getStringExtra(X + "NOW_PLAYING_TEXT")
                    : name.equals("ERROR") ? i.getStringExtra(X + "ERROR_MESSAGE")
                    : name.equals("POSITION_CHANGED") ? "" + i.getIntExtra(X + "SEEK_POSITION", -1) : "";
            sent.add(name + ":" + extra);
        }
        // Clearing makes the next call return only the broadcasts sent after this one.
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    @Test
    public void playPreparesThenPlaysTheAssetTrack() {
        play(0);
        assertEquals(AudioService.PlayerState.Preparing, service.getState());
        assertEquals("[TRACK_CHANGED:, NOW_PLAYING_TEXT_CHANGED:Tone C, STATE_CHANGED:Preparing]",
                broadcasts().toString());
        // With a preparation delay of 0, idling the looper without moving the clock completes
        // preparation, and playback starts.
        run(0);
        assertEquals("[STATE_CHANGED:Playing]", broadcasts().toString());
        assertTrue(service.isPlaying() && service.hasCurrentTrack());
        assertEquals(10000, service.getDuration());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertFalse(service.isStreaming());
    }

    @Test
    public void pauseKeepsThePositionAndPlayResumesIt() {
        play(0);
        run(2000);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast of the pause carries the paused AudioItem as a parcelable extra.
        AudioItem item = sent.get(sent.size() - 1).getParcelableExtra(X + "CURRENT_ITEM");
        assertEquals("Tone C", item.title);
        // While paused, 3000 ms pass and the position must stay at 2000.
        run(3000);
        assertEquals(2000, service.getCurrentPosition());
        broadcasts();
        play(0);
        assertEquals("[STATE_CHANGED:Playing]", broadcasts().toString());
        run(1000);
        // Resumed at 2000 ms, 1000 ms more of playback gives 3000.
        assertEquals(3000, service.getCurrentPosition());
        service.seekTo(500);
        assertEquals("[POSITION_CHANGED:500]", broadcasts().toString());
        send(service.getStopAction(), -1);
        assertEquals("[STATE_CHANGED:Stopped, NOW_PLAYING_TEXT_CHANGED:]", broadcasts().toString());
        // Once stopped, the service reports -1 for the position and an empty now-playing text.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        play(0);
        run(0);
        send(service.getNextAction(), -1);
        run(0);
        assertEquals("Tone D", service.getCurrentItem().title);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service.getPrevAction(), -1);
        assertEquals("Tone C", service.getNowPlayingText());
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        // 10000 ms is the whole track, so it completes; with repeat-one the same index 1 is
        // prepared again.
        run(10000);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(broadcasts().contains("STATE_CHANGED:Preparing"));

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        // The remote address counts as streaming, unlike the asset file names.
        assertTrue(service.isStreaming());
        run(10000);
        // With repeat-all, the end of the last track (index 2) wraps to index 0.
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(2);
        run(10000);
        assertTrue(service.isStopped());
        // With repeat off, the last track ends in a stop and the index stays at 2.
        assertEquals(2, playlist.getCurrentIndex());
        // The completed playlist starts again from its first track.
        play(2);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void failingTrackIsRetriedThenReported() {
        play(0);
        run(0);
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // One error starts one retry; the count stays at 1 once the retry is playing.
        assertEquals(1, service.retryCount);
        run(0);
        assertTrue(service.isPlaying());
        assertEquals(1, service.retryCount);
        // A track that plays to its end carries no failures over to the next.
        run(10000);
        assertEquals("Tone D", service.getNowPlayingText());
        assertEquals(0, service.retryCount);

        // setDataSource for this address throws, so every attempt fails before preparation.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException("offline"));
        broadcasts();
        play(2);
        List<String> sent = broadcasts();
        // Four Preparing broadcasts: the first attempt plus three retries, followed by an ERROR
        // naming the track.
        assertEquals(4, Collections.frequency(sent, "STATE_CHANGED:Preparing"));
        assertEquals("ERROR:Unable to play Online song", sent.get(sent.size() - 1));
        assertTrue(service.isStopped());
    }
}
