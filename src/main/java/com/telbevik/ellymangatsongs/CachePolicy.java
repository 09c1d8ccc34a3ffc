/*
 * Holds three static flags that code in this package can set and that other code reads through the
 * public getters. Being static, they start at true again in every new process.
 */
package com.telbevik.ellymangatsongs;

/**
 * The app's download settings for the audio cache, kept in one place. The app has no settings
 * screen, so they keep their defaults.
 */
public final class CachePolicy {

    // True when the cache may download and delete files.
    static boolean allowed = true;
    // True when downloads are kept for playing without a mobile connection; a track then keeps
    // its downloaded flag while its file exists.
    static boolean wifiOnly = true;
    // True when queued downloads may start on any connection, mobile data included.
    static boolean mobileAllowed = true;

    private CachePolicy() {
    }

    public static boolean isAllowed() {
        return allowed;
    }

    public static boolean isWifiOnly() {
        return wifiOnly;
    }

    public static boolean isMobileAllowed() {
        return mobileAllowed;
    }
}
