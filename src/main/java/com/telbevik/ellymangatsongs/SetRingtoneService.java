/*
 * Handles each request on the IntentService worker thread, one at a time. It picks the public
 * folder from the ringtone type, streams the track there from an HTTP URL or from the app's
 * assets, then inserts a media-store row whose IS_RINGTONE, IS_NOTIFICATION and IS_ALARM flags
 * match that type. The row's URI becomes the default sound of the type. Every outcome goes out
 * through broadcast, whose actions and extras use the same PREFIX as the request extras, so
 * listeners read AUDIO_ITEM and RINGTONE_TYPE under the names that callers wrote them.
 */
package com.telbevik.ellymangatsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, registers it with the
 * media store and makes it the default sound of that type. Broadcasts RINGTONE_SET when done, or
 * ERROR when the track could not be copied or registered; both carry the AUDIO_ITEM and
 * RINGTONE_TYPE extras.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Namespaces both the request extras and the result actions and extras; changing it breaks
     * both callers and receivers.
     */
    private static final String PREFIX = "com.telbevik.ellymangatsongs.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone; a type other than notification or alarm also ends up in
        // the Ringtones folder.
        int ringtoneType = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        String directory = Environment.DIRECTORY_RINGTONES;
        if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

        try {
            InputStream in;
            // URL tracks are downloaded; any other track is read from the app's assets under the
            // optional folder.
            if (item.isUrl()) {
                HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
                // Any status but 200 is treated as a failure so that an error page is never saved
                // as the sound; the IOException takes the ERROR path below.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
                }
                in = connection.getInputStream();
            } else {
                // Folder "music" and uri "a.mp3" give "music/a.mp3".
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            }
            try {
                // The folder is created only after the input has opened, so a failed download
                // never creates it; the result is ignored because FileOutputStream throws if the
                // folder is still missing.
                dir.mkdirs();
                OutputStream out = new FileOutputStream(file);
                // Nested finally blocks close the output before the input, and each close runs
                // even if copying or the other close throws.
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Removes a partial or empty copy so that no unregistered half-file is left in the
            // public folder.
            file.delete();
            broadcast("ERROR", item, ringtoneType);
            return;
        }

        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // At most one of the three flags is true, matching the ringtone type the service was
        // given.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        Uri uri = getContentResolver().insert(
                MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        if (uri == null) {
            // Not registered: a null default would silence the type instead.
            broadcast("ERROR", item, ringtoneType);
            return;
        }

        // Runs only after a successful insert, so the default always points at a row that exists.
        RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
        broadcast("RINGTONE_SET", item, ringtoneType);
    }

    private void broadcast(String action, AudioItem item, int ringtoneType) {
        Intent intent = new Intent(PREFIX + action);
        // CATEGORY_DEFAULT lets receivers that declare the default category in their intent
        // filters match the broadcast.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", ringtoneType);
        sendBroadcast(intent);
    }
}
