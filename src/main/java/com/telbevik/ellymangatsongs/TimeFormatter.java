/*
 * Turns a millisecond position into a minutes-and-seconds label, dropping partial seconds.
 */
package com.telbevik.ellymangatsongs;

import java.util.Locale;

/**
 * Formats a playback time for the time labels.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats milliseconds as minutes and seconds, "m:ss"; the minutes go on past 59.
     */
    public static String format(int ms) {
        // Integer division truncates: 61999 ms gives 61 s, shown as "1:01".
        int seconds = ms / 1000;
        // Locale.US keeps ASCII digits whatever the device's locale.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
