/*
 * Single-method callback through which track-info tasks deliver artist, album and year.
 */
package com.telbevik.ellymangatsongs;

/**
 * Receives, on the main thread, the tags an {@link AssetTrackInfoTask} or
 * {@link StreamTrackInfoTask} read; null when they could not be read.
 */
public interface MetadataCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
