/*
 * Common base for the AsyncTask-based track-info fetchers, with a helper that reads artist, album
 * and year from a MediaMetadataRetriever.
 */
package com.telbevik.ellymangatsongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background tasks that fetch track info for the track info dialog, so that a screen
 * can hold and cancel whichever one runs. A cancelled task calls back nothing.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Artist, album and year of the retriever's data source. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // Each value is null when the data source lacks that tag; the retriever must already have
        // its data source set.
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
