/*
 * Two threads share the download state. onStartCommand runs on the main thread and marks a cancel
 * when its URI matches downloadingUri, while onHandleIntent streams bytes on the worker and checks
 * cancelled before each read. Intents are handled one at a time in arrival order. A cancel for a
 * URI that is still queued matches nothing and does not stop it later. Each download clears
 * cancelled when it starts.
 */
package com.telbevik.ellymangatsongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * An IntentService that downloads one file at a time over HTTP, from the FROM_URI extra into the
 * TO_PATH extra, asking for the ACCEPT_HEADER type and refusing answers of a type listed in
 * UNACCEPTABLE_MIME_TYPES. It broadcasts DOWNLOADING when a download starts, then DOWNLOADED
 * (with AUTOPLAY as it was asked), CANCELLED or ERROR (with ERROR_MESSAGE); each with FROM_URI
 * and TO_PATH. ACTION_CANCEL with a FROM_URI stops the download of that URI.
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.telbevik.ellymangatsongs.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "com.telbevik.ellymangatsongs.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.telbevik.ellymangatsongs.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.telbevik.ellymangatsongs.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.telbevik.ellymangatsongs.FileDownloader.broadcast.ERROR";
    public static final String EXTRA_ACCEPT_HEADER = "com.telbevik.ellymangatsongs.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.telbevik.ellymangatsongs.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ERROR_MESSAGE = "com.telbevik.ellymangatsongs.extra.ERROR_MESSAGE";

    // URI being downloaded on the worker thread, and whether a cancel for it came in.
    private volatile String downloadingUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is marked here, on the main thread, as the worker is busy with the download it
     * stops. It is still queued like any other intent, so the service stops once all are done.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // A cancel for another URI, or with no URI, is ignored.
            if (uri != null && uri.equals(downloadingUri)) cancelled = true;
        }
        // super queues the cancel like any intent, which keeps the service's stop timing right.
        // onHandleIntent then skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents reach the worker too and are dropped here.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // With either extra missing, nothing is broadcast at all.
        if (fromUri == null || toPath == null) return;
        String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);

        // cancelled is cleared before downloadingUri is published, so a cancel left from the
        // previous download cannot stop this one.
        cancelled = false;
        downloadingUri = fromUri;
        broadcast(BROADCAST_DOWNLOADING, fromUri, toPath);

        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // Any code other than 200, 206 included, ends with an error message such as "HTTP
            // 404".
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(fromUri, toPath, "HTTP " + code);
                return;
            }
            // The type is compared without parameters such as "; charset=utf-8".
            String type = connection.getContentType();
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                broadcastError(fromUri, toPath, type);
                return;
            }

            InputStream in = connection.getInputStream();
            // FileOutputStream truncates an existing file. A missing parent folder throws, which
            // ends in an ERROR broadcast.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // A cancel takes effect before the next read of up to 8192 bytes. A read that is
                // already waiting finishes first.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // Both streams are closed on the way out, whether the copy ended, was cancelled or
                // threw.
                out.close();
                in.close();
            }

            // A stopped download leaves no partial file behind.
            if (cancelled) {
                // The result of the delete is not checked.
                file.delete();
                broadcast(BROADCAST_CANCELLED, fromUri, toPath);
                return;
            }
            Intent done = newBroadcast(BROADCAST_DOWNLOADED, fromUri, toPath);
            done.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
            sendBroadcast(done);
        } catch (IOException e) {
            // Any IOException, including one while connecting before the file was made, deletes
            // the file and reports e.toString() as the reason.
            file.delete();
            broadcastError(fromUri, toPath, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
            // This also runs after the early returns for HTTP and type errors, so a later cancel
            // never matches a finished download.
            downloadingUri = null;
        }
    }

    private Intent newBroadcast(String action, String fromUri, String toPath) {
        Intent intent = new Intent(action);
        // Receivers must list CATEGORY_DEFAULT in their filters to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        return intent;
    }

    private void broadcast(String action, String fromUri, String toPath) {
        sendBroadcast(newBroadcast(action, fromUri, toPath));
    }

    private void broadcastError(String fromUri, String toPath, String reason) {
        Intent intent = newBroadcast(BROADCAST_ERROR, fromUri, toPath);
        // The message is built from a string resource with the URI and the reason, such as "HTTP
        // 404" or the refused content type.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_download_file, fromUri, reason));
        sendBroadcast(intent);
    }
}
