/*
 * Reads the file whole on the IntentService worker thread, rebuilds the map through a Parcel, and
 * picks the broadcast action from the cancelled flag first and the map second. Callers get no
 * return value and learn the outcome only from that broadcast.
 */
package com.telbevik.ellymangatsongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that reads an AudioCacheMap, as AudioCacheSaver wrote it, from the app's file
 * named by the FILENAME extra. It broadcasts LOADED with FILENAME and the map in AUDIO_CACHE,
 * CANCELLED (the service was stopped first) or ERROR (not readable), with FILENAME. A file that
 * does not exist yet, as before the first save, loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * onDestroy writes this and the worker thread reads it, hence volatile; nothing resets it once
     * it is true.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
        AudioCacheMap cache = null;

        // A null or empty name, or a stop before the read, skips loading. cache stays null, so the
        // broadcast is ERROR or CANCELLED.
        if (filename != null && filename.length() > 0 && !cancelled) {
            Parcel parcel = Parcel.obtain();
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                FileInputStream in = openFileInput(filename);
                try {
                    // The file is read fully into memory because unmarshall needs the whole byte
                    // array.
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
                } finally {
                    in.close();
                }
                byte[] data = bytes.toByteArray();
                parcel.unmarshall(data, 0, data.length);
                // unmarshall leaves the position at the end, so rewinding to 0 lets
                // createFromParcel read from the start.
                parcel.setDataPosition(0);
                cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                // A file that does not hold a map.
                e.printStackTrace();
            } finally {
                // The obtained parcel is returned to the pool on every path, including failures.
                parcel.recycle();
            }
        }

        Intent bcast = new Intent();
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // cancelled is checked first, so a stop during the read reports CANCELLED even if the map
        // loaded.
        if (cancelled) {
            bcast.setAction("com.telbevik.ellymangatsongs.AudioCacheLoader.broadcast.CANCELLED");
        } else if (cache != null) {
            bcast.setAction("com.telbevik.ellymangatsongs.AudioCacheLoader.broadcast.LOADED");
            bcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
        } else {
            bcast.setAction("com.telbevik.ellymangatsongs.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(bcast);
    }
}
