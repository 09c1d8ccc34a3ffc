/*
 * Checks how Audio306889 and its playlist manager service handle the playlist over the screen's
 * lifecycle: expand and save on first open, load the saved file on later opens, save on stop, and
 * expand again on refresh or when the stored status asks for it. The helpers read the manager's
 * traffic from two directions. said() collects the broadcasts the manager sent back, and
 * nextManagerAction() reads the service intents the screen started for it. host.run() is what lets
 * the manager act on those intents.
 */
package com.telbevik.ellymangatsongs;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Audio306889, whose playlist expands, saves it, loads it again and re-expands it on request. */
@RunWith(RobolectricTestRunner.class)
public class ExpandableScreenTest {
    /**
     * Common prefix of the manager's action and broadcast names; without its trailing dot it is
     * also the name of its preferences file.
     */
    private static final String PM = "com.telbevik.ellymangatsongs.Audio306889.PlaylistManager.";
    private ServiceHost host;
    private ActivityController<Audio306889> screen;

    @Before
    public void openScreen() throws Exception {
        host = new ServiceHost();
        screen = Robolectric.buildActivity(Audio306889.class).setup();
        host.run();
        // Drops the broadcasts from the first open, so each test only sees what its own steps
        // cause.
        said();
    }

    /** The manager's broadcasts since the last call, each "ACTION" or "ACTION STATUS". */
    private String said() {
        StringBuilder text = new StringBuilder();
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            if (i.getAction().startsWith(PM)) {
                // A STATUS extra, when present, is appended after the broadcast name, as in
                // "PLAYLIST_EXPANDED PLAYLIST_SAVED".
                String status = i.getStringExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.STATUS");
                text.append(' ').append(i.getAction().substring((PM + "broadcast.").length()))
                        .append(status != null ? " " + status : "");
            }
        }
        shadowOf(host.app).clearBroadcastIntents();
        return text.toString().trim();
    }

    /** The action of the next intent started for the manager, or null. */
    private String nextManagerAction() {
        // Goes through the started-service intents in order and returns the first one addressed to
        // the manager, with its action prefix removed.
        for (Intent i : shadowOf(host.app).getAllStartedServices()) {
            if (i.getAction() != null && i.getAction().startsWith(PM)) {
                return i.getAction().substring((PM + "action.").length());
            }
        }
        return null;
    }

    @Test
    public void firstOpenSavesTheExpandedPlaylist() {
        assertTrue(new File(host.app.getFilesDir(), "Audio306889_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio306889_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void openingAgainWithinADayLoadsTheSavedFile() throws Exception {
        // Tearing the first screen down and running the host leaves the saved file behind for the
        // second open.
        screen.pause().stop().destroy();
        host.run();
        said();
        Robolectric.buildActivity(Audio306889.class).setup();
        assertEquals("LOAD", nextManagerAction());
        host.run();
        assertEquals("PLAYLIST_LOADED PLAYLIST_SAVED", said());
    }

    @Test
    public void refreshReExpandsWithASpinnerUntilExpandedOrFailed() throws Exception {
        MenuItem refresh = ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Pressing refresh must show the spinner (the expanded action view) until the manager
        // reports back.
        assertTrue(shadowOf(screen.get()).clickMenuItem(R.id.refresh));
        assertEquals("EXPAND", nextManagerAction());
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        host.run();
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", said());
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));

        screen.get().onOptionsItemSelected(refresh);
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        // With no current playlist the expand fails, and the manager must broadcast
        // ERROR_EXPANDING, which also hides the spinner.
        Audio306889_PlaylistManager.setCurrentPlaylist(null);
        host.run();
        assertEquals("ERROR ERROR_EXPANDING", said());
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
    }

    @Test
    public void onStopSaves() {
        // Clears the intents from the first open, so the only manager action found comes from
        // onStop.
        shadowOf(host.app).clearStartedServices();
        screen.pause().stop();
        assertEquals("SAVE", nextManagerAction());
    }

    @Test
    public void onRestartReloadsOrReExpandsAsTheStatusSays() throws Exception {
        screen.pause().stop();
        host.run();
        screen.restart();
        assertEquals("LOAD", nextManagerAction());
        host.run();
        screen.stop();
        host.run();
        // Storing EXPANDED as the manager's status makes the next restart expand again instead of
        // loading.
        host.app.getSharedPreferences(PM.substring(0, PM.length() - 1), 0).edit()
                .putString("STATUS", PlaylistStatus.EXPANDED.name()).commit();
        screen.restart();
        assertEquals("EXPAND", nextManagerAction());
    }
}
