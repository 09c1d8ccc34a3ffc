/*
 * Every method body is empty, so calls return at once and change nothing.
 */
package com.telbevik.ellymangatsongs;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which cannot be had here. It shows no ads: the ad layout stays
 * empty and no interstitial is ever loaded.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /**
     * Would place the content ad in the layout.
     */
    public static void setupAds(Activity activity, LinearLayout layout) {
    }

    /**
     * Would reload the ads when the screen restarts.
     */
    public static void restart() {
    }

    /**
     * Would load the next interstitial.
     */
    public static void preloadInterstitial() {
    }
}
