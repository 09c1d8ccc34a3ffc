/*
 * Wraps an action in a tick that runs it and then reposts itself on a handler bound to the main
 * looper. The action therefore always runs on the main thread, whichever thread calls start. stop
 * removes the pending tick, so no further runs follow unless a tick is running at that moment.
 */
package com.telbevik.ellymangatsongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread at once and then every half second, until stopped.
 */
public class BlinkHelper {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            action.run();
            // The repost comes after the action, so an action that throws ends the cycle.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkHelper(Runnable action) {
        this.action = action;
    }

    /** Starts blinking; a second start restarts the cycle rather than adding another. */
    public void start() {
        // Removing first leaves at most one pending tick, and the action runs again right away.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
