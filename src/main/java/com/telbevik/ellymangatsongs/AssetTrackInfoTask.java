package com.telbevik.ellymangatsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year of an uncompressed asset file.
 */
public class AssetTrackInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final MetadataCallback callback;

    public AssetTrackInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Not a media file the retriever can read.
            return null;
        } finally {
            try {
                retriever.release();
                afd.close();
            } catch (IOException e) {
                // Nothing more to do with them.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
