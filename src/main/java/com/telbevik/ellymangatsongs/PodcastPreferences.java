/*
 * Reads the player type from the app's default shared preferences and turns the stored name back
 * into a PlayerType, with STREAM when nothing is stored.
 */
package com.telbevik.ellymangatsongs;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's saved playback preferences.
 */
public final class PodcastPreferences {

    /** Preference key of the player type, stored as the PlayerType name. */
    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The saved player type; STREAM when none is saved.
     */
    public static PlayerType getPlayerType(Context ctx) {
        String name = PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no constant, so
        // renaming a PlayerType constant breaks values already saved.
        return PlayerType.valueOf(name);
    }
}
