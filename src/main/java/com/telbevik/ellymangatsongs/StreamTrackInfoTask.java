/*
 * Reads tags off the caller's thread: doInBackground points a MediaMetadataRetriever at the first
 * parameter and turns its tags into a TrackInfo through the inherited readTags. onPostExecute then
 * hands that result, or null when reading failed, to the callback given at construction.
 */
package com.telbevik.ellymangatsongs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads artist, album and year of an audio file at a URL or path.
 */
public class StreamTrackInfoTask extends MetadataTask<String, TrackInfo> {
    private final MetadataCallback callback;

    public StreamTrackInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only params[0] is read; the empty header map selects the overload that accepts
            // network URLs as well as paths.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Unreachable or not a media file the retriever can read.
            return null;
        } finally {
            try {
                // release sits in finally so that the retriever's resources are freed whether tags
                // were read or the source failed.
                retriever.release();
            } catch (IOException e) {
                // Nothing more to do with it.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Null reaches the callback whenever reading failed, so every callback must handle a
        // missing result.
        callback.onTrackInfo(trackInfo);
    }
}
