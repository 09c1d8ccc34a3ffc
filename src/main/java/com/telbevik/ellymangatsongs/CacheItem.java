/*
 * A mutable record changed in place through AudioCacheMap and parcelled field by field.
 */
package com.telbevik.ellymangatsongs;

/**
 * One entry of the audio cache.
 */
public class CacheItem {

    public enum CacheState {
        /**
         * Constants are saved by name, so renaming or removing one breaks the loading of maps
         * saved earlier.
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    // True once the file has been downloaded completely.
    public boolean downloaded;
    // Path of the file in the cache; empty until one is set.
    public String path = "";
    /**
     * The percent last given to setProgress, stored with no range check.
     */
    public int progress;

    /** An entry with no state, no file and no progress. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
