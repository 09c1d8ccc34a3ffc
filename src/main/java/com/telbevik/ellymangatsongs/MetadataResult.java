/*
 * Value holder for one reading of a stream's status page; HtmlTrackInfoTask fills it from the page
 * and falls back to the shared empty instance on failure.
 */
package com.telbevik.ellymangatsongs;

/**
 * What a live stream's status page tells: stream status, listener counts, bitrate and the title
 * now playing.
 */
public class MetadataResult {

    /**
     * Every empty() call returns this one instance, and its counters are public and mutable, so a
     * write to them is seen by every holder of the empty result.
     */
    private static final MetadataResult EMPTY = new MetadataResult(0, 0, 0, 0, 0, 0, "");

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private final String title;

    MetadataResult(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title becomes "", so getTitle never returns null.
        this.title = title != null ? title : "";
    }

    /** The one shared "no status" result; callers tell it apart by reference. */
    public static MetadataResult empty() {
        return EMPTY;
    }

    /** The title now playing, "" when there is none. */
    public String getTitle() {
        return title;
    }
}
