/*
 * Runs each request on the IntentService worker thread, one at a time. It writes the map to its
 * parcel, marshals the bytes into a private app file that replaces any earlier content, and
 * reports the outcome by broadcast. cancelled is set by onDestroy on the main thread and read on
 * the worker, which is why it is volatile.
 */
package com.telbevik.ellymangatsongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * An IntentService that writes the AudioCacheMap of the AUDIO_CACHE extra to the app's file named
 * by the FILENAME extra, then broadcasts SAVED, CANCELLED (the service was stopped first) or
 * ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        // ERROR is the default, so a missing filename, a missing map or a failed write all end in
        // an ERROR broadcast.
        String result = "com.telbevik.ellymangatsongs.AudioCacheSaver.broadcast.ERROR";

        // The flag is checked only before writing starts. Once the file is opened, the write runs
        // to its end.
        if (cancelled) {
            result = "com.telbevik.ellymangatsongs.AudioCacheSaver.broadcast.CANCELLED";
        } else if (filename != null && filename.length() > 0 && cache != null) {
            // The map is stored as its parcel.
            Parcel parcel = Parcel.obtain();
            try {
                cache.writeToParcel(parcel, 0);
                // MODE_PRIVATE truncates the file, so each save replaces the previous one.
                FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
                try {
                    out.write(parcel.marshall());
                } finally {
                    out.close();
                }
                result = "com.telbevik.ellymangatsongs.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The parcel goes back to its pool on every path, failure included.
                parcel.recycle();
            }
        }

        Intent bcast = new Intent(result);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename is echoed, even when null, so receivers can match the reply to their
        // request.
        bcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(bcast);
    }
}
