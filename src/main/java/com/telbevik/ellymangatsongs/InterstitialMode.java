/*
 * Integer codes for when InterstitialHelperBase runs its pending action; the private constructor
 * means the class is never instantiated.
 */
package com.telbevik.ellymangatsongs;

/**
 * When InterstitialHelperBase runs its pending action.
 */
public final class InterstitialMode {

    // Before the interstitial is shown.
    public static final int RUN_BEFORE_SHOW = 0;
    // Right after the interstitial is shown.
    public static final int RUN_AFTER_SHOW = 1;
    // When the activity pauses.
    public static final int RUN_ON_PAUSE = 2;
    // When the activity pauses or stops, whichever comes first.
    public static final int RUN_ON_PAUSE_OR_STOP = 3;

    private InterstitialMode() {
    }
}
