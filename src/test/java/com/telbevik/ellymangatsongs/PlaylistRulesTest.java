/*
 * Plain JUnit checks, without Robolectric, of Playlist's next and previous under each repeat mode,
 * its shuffle order, its three comparisons, and TimeFormatter's minute and second labels. The list
 * helper builds playlists whose tracks differ only by index, so the assertions can follow track
 * positions.
 */
package com.telbevik.ellymangatsongs;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import static com.telbevik.ellymangatsongs.Playlist.AdvanceReason.MANUAL;
import static com.telbevik.ellymangatsongs.Playlist.AdvanceReason.TRACK_ENDED;
import static org.junit.Assert.*;

/** The playlist's navigation and comparison rules, and the time labels. */
public class PlaylistRulesTest {

    /**
     * Tracks are named t0.wav, t1.wav and so on, all of the file type; the repeat mode is set
     * after the tracks are added.
     */
    static Playlist list(String id, int size, Playlist.RepeatMode mode) {
        Playlist playlist = new Playlist(id, "Songs");
        for (int i = 0; i < size; i++) {
            playlist.add(new AudioItem("t" + i + ".wav", "T" + i, "", AudioItem.TrackType.FILE));
        }
        playlist.repeatMode = mode;
        return playlist;
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist off = list("a", 3, Playlist.RepeatMode.OFF);
        // On a new playlist the first next lands on index 0, and previous from there fails when
        // repeat is off.
        assertTrue(off.next(MANUAL));
        assertEquals(0, off.getCurrentIndex());
        assertFalse(off.previous());
        off.setCurrentIndex(2);
        // At the last track with repeat off, next fails and the index stays at 2.
        assertFalse(off.next(TRACK_ENDED));
        assertEquals(2, off.getCurrentIndex());

        Playlist all = list("a", 3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // Repeating all tracks wraps forward from 2 to 0, and previous wraps back from 0 to 2.
        assertTrue(all.next(TRACK_ENDED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());

        Playlist one = list("a", 3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // Repeating one track replays it when it ends, but a manual next moves on, and a manual
        // next fails at the last track instead of wrapping.
        assertTrue(one.next(TRACK_ENDED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.next(MANUAL));
        assertEquals(2, one.getCurrentIndex());
        assertFalse(one.next(MANUAL));
    }

    @Test
    public void shuffleStartsWithTheCurrentTrackAndPlaysEachOnce() {
        Playlist playlist = list("a", 6, Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(4);
        // The shuffled order starts with the current track, so previous fails and each next gives
        // one of the other five indexes exactly once.
        playlist.shuffle();
        assertEquals(4, playlist.getCurrentIndex());
        assertFalse(playlist.previous());
        Set<Integer> played = new HashSet<Integer>();
        played.add(4);
        while (playlist.next(MANUAL)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(6, played.size());
    }

    @Test
    public void comparisons() {
        Playlist a = list("a", 3, Playlist.RepeatMode.OFF);
        Playlist b = list("a", 3, Playlist.RepeatMode.ALL_TRACKS);
        // Repeat mode is ignored by all three comparisons.
        assertTrue(a.isSameAs(b) && a.isIdentical(b) && a.hasSameOrder(b));
        assertFalse(a.isSameAs(list("b", 3, Playlist.RepeatMode.OFF)));
        Playlist longer = list("a", 4, Playlist.RepeatMode.OFF);
        // isSameAs holds across different lengths, while isIdentical needs the same items.
        assertTrue(a.isSameAs(longer));
        assertFalse(a.isIdentical(longer));
        b.items.get(1).title = "Other";
        assertFalse(a.isIdentical(b));
        Playlist c = list("a", 8, Playlist.RepeatMode.OFF);
        Playlist d = list("a", 8, Playlist.RepeatMode.OFF);
        d.setCurrentIndex(7);
        // With track 7 moved to the front, the order must differ from the unshuffled one, while
        // the set of items stays identical.
        d.shuffle();
        assertTrue(c.isIdentical(d));
        assertFalse(c.hasSameOrder(d));
    }

    @Test
    public void formatsMinutesAndSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        // Milliseconds are truncated to whole seconds: 65999 gives 65 s, which is 1:05.
        assertEquals("1:05", TimeFormatter.format(65999));
        // Minutes are not carried into hours: 4500000 ms is 4500 s, which is 75:00.
        assertEquals("75:00", TimeFormatter.format(4500000));
    }
}
