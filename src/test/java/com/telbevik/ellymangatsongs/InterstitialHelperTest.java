/*
 * Tests InterstitialHelperBase in two ways. A stub subclass always reports an ad as available and
 * loaded, and records in its log when it shows the ad and when it runs the pending action, which
 * checks the order each mode imposes. The second test runs a real AudioService so the base class's
 * state receiver can be seen storing the current item once the service pauses. The base class
 * keeps its state in static fields, so reset() clears them before every test.
 */
package com.telbevik.ellymangatsongs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperTest {

    /** Stands in for the ad network's caller: logs when it shows and when the action runs. */
    static class Helper extends InterstitialHelperBase {
        final List<String> log = new ArrayList<String>();
        /**
         * One of the InterstitialMode values; it decides when the pending action runs relative to
         * the ad.
         */
        final int mode;
        /**
         * What tryShow returns, meaning whether the ad was actually shown.
         */
        final boolean shows;

        Helper(int mode, boolean shows) {
            this.mode = mode;
            this.shows = shows;
        }

        @Override protected boolean isAvailable(Activity activity) { return true; }
        @Override protected int getMode() { return mode; }
        @Override protected boolean isLoaded() { return true; }
        @Override protected void load() { }

        @Override
        protected boolean tryShow(Activity activity) {
            log.add("show");
            return shows;
        }

        String show() {
            // A null activity is enough here because the stub's overrides never use it.
            showInterstitial(null, new Runnable() {
                @Override
                public void run() {
                    log.add("run");
                }
            });
            return log.toString();
        }
    }

    @Before
    public void reset() {
        // These static fields outlive a single test, so they are reset to keep one test's state
        // from reaching the next.
        InterstitialHelperBase.currentItem = null;
        InterstitialHelperBase.awaitingCurrentItem = false;
    }

    @Test
    public void eachModeRunsThePendingActionOnceAtItsPoint() {
        assertEquals("[run, show]", new Helper(InterstitialMode.RUN_BEFORE_SHOW, true).show());
        assertEquals("[show, run]", new Helper(InterstitialMode.RUN_AFTER_SHOW, true).show());
        // Nothing shown: the action runs instead.
        assertEquals("[show, run]", new Helper(InterstitialMode.RUN_ON_PAUSE, false).show());

        // RUN_ON_PAUSE holds the action after a successful show, ignores onStopped, runs the
        // action on the first onPaused, and does not run it again on the second.
        Helper onPause = new Helper(InterstitialMode.RUN_ON_PAUSE, true);
        assertEquals("[show]", onPause.show());
        onPause.onStopped();
        onPause.onPaused();
        onPause.onPaused();
        assertEquals("[show, run]", onPause.log.toString());

        // RUN_ON_PAUSE_OR_STOP also accepts onStopped as the moment to run the action.
        Helper onStop = new Helper(InterstitialMode.RUN_ON_PAUSE_OR_STOP, true);
        onStop.show();
        onStop.onStopped();
        assertEquals("[show, run]", onStop.log.toString());
    }

    @Test
    public void stateReceiverStoresTheItemWhenTheServicePauses() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist playlist = new Playlist("Audio306903/songs", "Songs");
        playlist.add(new AudioItem("tone_c.wav", "Tone C", "", AudioItem.TrackType.FILE));
        playlist.add(new AudioItem("tone_d.wav", "Tone D", "", AudioItem.TrackType.FILE));
        service.setPlaylist(playlist);
        InterstitialHelperBase.registerStateReceiver(context);
        // Only while this flag is set does the receiver store an item; storing one clears the flag
        // again.
        InterstitialHelperBase.awaitingCurrentItem = true;
        // A state broadcast with no state, or with one the service does not have, is ignored.
        String changed = "com.telbevik.ellymangatsongs.broadcast.STATE_CHANGED";
        context.sendBroadcast(new Intent(changed));
        context.sendBroadcast(new Intent(changed).putExtra("com.telbevik.ellymangatsongs.extra.STATE", "Rewinding"));

        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra("com.telbevik.ellymangatsongs.extra.TRACK_INDEX", 1), 0, 1);
        // Playing alone stores nothing; the item is only captured on the pause that follows.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(InterstitialHelperBase.currentItem);
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        // Track index 1 was playing, so the stored item is Tone D.
        assertEquals("Tone D", InterstitialHelperBase.currentItem.title);
        assertFalse(InterstitialHelperBase.awaitingCurrentItem);
        InterstitialHelperBase.unregisterStateReceiver(context);
    }
}
