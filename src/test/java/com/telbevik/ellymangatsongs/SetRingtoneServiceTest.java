/*
 * Calls SetRingtoneService's handler directly for one track and one sound type, then checks the
 * last broadcast, the file copied into the matching public sound folder, and the row the service
 * inserted into a media store provider registered by the test. Assets come from the Audio306903
 * folder, and URL tracks come from a local HTTP server. MediaProvider is public and static so
 * RingtoneScreenTest can register it too.
 */
package com.telbevik.ellymangatsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.telbevik.ellymangatsongs.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Test stand-in for the media store: keeps the one row inserted and tells its MIME type. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Holds the values of the last insert; getType reads the MIME type from it, so it works
         * only after an insert.
         */
        ContentValues row;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            row = values;
            // A fixed id of 7, which the tests find as the last segment of the default sound's
            // URI.
            return ContentUris.withAppendedId(uri, 7);
        }

        @Override
        public String getType(Uri uri) {
            return row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Queries, updates and deletes return nothing.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }
    }

    /**
     * Builds the intent the screen would send and returns the last broadcast's action, either
     * RINGTONE_SET or ERROR.
     */
    private String setSound(String assetName, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(assetName, "Tone C", "", AudioItem.TrackType.FILE))
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio306903")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Handled synchronously without create(), so the broadcast exists when this returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void assetBecomesDefaultNotificationSound() throws Exception {
        MediaProvider media = new MediaProvider();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);

        assertEquals(PREFIX + "RINGTONE_SET", setSound("tone_c.wav", RingtoneManager.TYPE_NOTIFICATION));

        // The copy keeps the asset's name and goes to the folder matching the type.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "tone_c.wav");
        // The copy must be as long as the asset, so the whole file was copied.
        assertEquals(app.getAssets().openFd("Audio306903/tone_c.wav").getLength(), copy.length());
        assertEquals(copy.getAbsolutePath(), media.row.getAsString(MediaStore.MediaColumns.DATA));
        // Only the flag for the chosen type is true.
        assertTrue(media.row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertFalse(media.row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // The default notification sound now points at the inserted row, id 7.
        assertEquals("7", set.getLastPathSegment());
    }

    @Test
    public void urlTrackIsCopiedIntoTheAlarms() throws Exception {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaProvider());
        // The bytes are not real audio; the length check shows they are copied as they are.
        final byte[] song = "not really an mp3".getBytes("UTF-8");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.sendResponseHeaders(200, song.length);
            exchange.getResponseBody().write(song);
            exchange.close();
        });
        server.start();
        // The finally block stops the server even when the assertion fails.
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
            assertEquals(PREFIX + "RINGTONE_SET", setSound(url, RingtoneManager.TYPE_ALARM));
        } finally {
            server.stop(0);
        }
        // The file takes its name from the URL's last path segment and goes to the alarms folder.
        assertEquals(song.length, new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_ALARMS), "song.mp3").length());
    }

    @Test
    public void missingAssetSendsError() {
        // A missing asset gives ERROR and leaves no file behind.
        assertEquals(PREFIX + "ERROR", setSound("missing.wav", RingtoneManager.TYPE_RINGTONE));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "missing.wav").exists());
    }
}
