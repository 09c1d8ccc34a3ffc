/*
 * Runs playlist work on the IntentService worker thread, one request at a time: loading a saved
 * playlist file, expanding the in-memory playlist with track data from string-array resources, and
 * saving it back to a file. The static playlist field is the hand-off point. LOAD and EXPAND
 * replace it on success, EXPAND and SAVE read from it, and getPlaylist and setPlaylist let other
 * code in the package reach it. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so readStatus and the is* helpers can query progress from any context, and
 * results are announced by broadcast. CANCEL is acted on in onStartCommand on the calling thread,
 * so it can reach work already running in onHandleIntent.
 */
package com.telbevik.ellymangatsongs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for loading/saving/expanding playlists in the background. Intent
 * actions this service will handle include:
 *
 *      - ACTION_LOAD (required extra: FILENAME, optional extra: MAX_AGE_MILLISECS)
 *      - ACTION_EXPAND (required extras: FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID,
 *                       TRACK_TYPES_RES_ID; optional extras: FILENAME, SAVE_AFTER_EXPANDING)
 *      - ACTION_SAVE  (optional extra: FILENAME)
 *      - ACTION_CANCEL
 *
 * If saving finishes successfully, the service broadcasts a PLAYLIST_SAVED intent
 * with a FILENAME extra.
 *
 * If loading finishes successfully, the service broadcasts a PLAYLIST_LOADED intent
 * with a FILENAME extra.
 *
 * If loading finishes unsuccessfully, the service broadcasts a PLAYLIST_NOT_LOADED intent
 * with STATUS and FILENAME extras.
 *
 * If expanding finishes successfully, the service broadcasts a PLAYLIST_EXPANDED
 * intent with a PLAYLIST_ID extra.
 *
 * If any error is encountered that prevents the service from loading, expanding or saving
 * the requested playlist, the service broadcasts an ERROR intent with a STATUS extra
 * and, where known, FILENAME or PLAYLIST_ID extras.
 *
 * The ACTION_CANCEL can be used to stop an operation currently in progress.
 */
public class Audio306911_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; it holds the playlist that EXPAND and SAVE act
     * on and that receivers fetch after a LOADED or EXPANDED broadcast.
     */
    private static Playlist playlist;
    /**
     * Written in onStartCommand and read on the worker thread in onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds the current file task so a CANCEL or onDestroy can flag it while it is reading or
     * writing.
     */
    private volatile Playlist.PlaylistFile store;
    /**
     * Holds the current expander so a CANCEL or onDestroy can cancel it mid-expansion.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the value setStatus last persisted; broadcasts copy it into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio306911_PlaylistManager() {
        super("Audio306911_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Returns the playlist only when the read was neither cancelled nor failed and the file is not
     * stale; otherwise it returns null and leaves the reason in status (STALE, NOT_FOUND or
     * ERROR_LOADING), while a cancelled or failed read leaves the caller's LOADING status
     * unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field before reading begins so onStartCommand can cancel this task
        // mid-read.
        store = new Playlist.PlaylistFile();

        if (store != null) try {
            long now = System.currentTimeMillis();

            store.read(this, filename);
            if (!store.isCancelled() && !store.isFailed()) {
                // Example with the default maxAge of 86400000: a file saved 90000000 ms before now
                // is STALE, a savedAtMillis later than now gives a negative age and is also STALE,
                // and a maxAge of 0 or less skips the check entirely.
                long age = now - store.savedAtMillis;
                /* if savefile is 'too old', don't bother loading it */
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = store.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        } catch (FileNotFoundException ignore) {
            // A missing file only records NOT_FOUND; other I/O errors are also printed.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /*
     * Checks the saved status of this service's current operation
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing has been stored yet; valueOf throws
        // IllegalArgumentException if the stored string names no constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences file that setStatus writes, so any context in the app sees the status
        // this service last stored.
        SharedPreferences prefs = context.getSharedPreferences("com.telbevik.ellymangatsongs.Audio306911.PlaylistManager", MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }
        return status;
    }

    static void setPlaylist(Playlist p) {
        playlist = p;
    }

    /**
     * On success it broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            /* nothing to save */
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy can see it; onDestroy leaves the file task alone
            // while status is SAVING.
            store = new Playlist.PlaylistFile(pl);

            if (store != null) try {
                store.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent bcast = new Intent();
                bcast.setAction("com.telbevik.ellymangatsongs.Audio306911.PlaylistManager.broadcast.PLAYLIST_SAVED");
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                bcast.putExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(bcast);
                /* finished saving - return with a success! */
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        /* something went wrong! */
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * The field is updated first so later broadcasts report the new value. commit writes
     * synchronously, so once this returns, readStatus in another component sees the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.telbevik.ellymangatsongs.Audio306911.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so every caller sets the error status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcast = new Intent();
        bcast.setAction("com.telbevik.ellymangatsongs.Audio306911.PlaylistManager.broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.STATUS", this.status.name());

        if (filename != null) {
            bcast.putExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            bcast.putExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(bcast);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an EXPAND request may end
     * with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A file task is flagged cancelled only when status is not SAVING; a pending or running
        // expander is cancelled in any case.
        if (this.status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
                /* an unfinished loading task is cancelled here */
                store.state = Playlist.PlaylistFile.PlaylistFileTask.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            /* an unfinished expansion task is cancelled here */
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.telbevik.ellymangatsongs.Audio306911.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.FILENAME");
                // The default maxAge is one day in milliseconds; an explicit 0 turns off the
                // staleness check in loadPlaylist.
                long maxAge = intent.getLongExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist loaded = null;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loaded = loadPlaylist(filename, maxAge);

                    // A cancel seen through the flag, the file task or the expander discards the
                    // result, even a successful load, and reports CANCELLED_LOADING as an error.
                    if (!cancelled && (store == null || !store.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (loaded != null) {
                            /* broadcast playlist is ready for client to pick up */
                            Intent bcast = new Intent();
                            bcast.setAction("com.telbevik.ellymangatsongs.Audio306911.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast so a receiver calling
                            // getPlaylist finds the loaded playlist.
                            playlist = loaded;
                            bcast.putExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(bcast);
                        } else {
                            /* broadcast file not found or error_loading */
                            Intent bcast = new Intent();
                            bcast.setAction("com.telbevik.ellymangatsongs.Audio306911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS explains the miss: STALE, NOT_FOUND or ERROR_LOADING, or
                            // still LOADING when the read failed without throwing.
                            bcast.putExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.STATUS", this.status.name());
                            bcast.putExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(bcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ("com.telbevik.ellymangatsongs.Audio306911.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever the static field holds, so a LOAD or setPlaylist
                // must have supplied a playlist first.
                Playlist unexpanded = playlist;
                Playlist expanded = null;

                if (unexpanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = unexpanded.id;
                    // Each ID must name a string-array resource; a missing extra gives 0, which is
                    // no valid resource ID, so getStringArray would throw
                    // Resources.NotFoundException.
                    int resIdFiles = intent.getIntExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.FILES_RES_ID", 0);
                    int resIdTitles = intent.getIntExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int resIdDescriptions =
                        intent.getIntExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int resIdTrackTypes =
                        intent.getIntExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveAs = intent.getStringExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.FILENAME");
                    // Saving happens only when SAVE_AFTER_EXPANDING is true and FILENAME is not
                    // empty; a missing FILENAME is null, passes this test, and is later rejected
                    // by savePlaylist as ERROR_SAVING.
                    boolean save = !("".equals(saveAs)) &&
                        intent.getBooleanExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (unexpanded != null) {
                        Resources res = getResources();
                        if (res != null) {
                        expander = new Playlist.PlaylistExpander(playlistId, unexpanded.title);

                        if (expander != null) {
                            String[] files = res.getStringArray(resIdFiles);
                            String[] titles = res.getStringArray(resIdTitles);
                            String[] descriptions = res.getStringArray(resIdDescriptions);
                            String[] trackTypes = res.getStringArray(resIdTrackTypes);

                            // Playlist-level metadata is copied across so the expanded playlist
                            // keeps the original's creator, info, annotation and image.
                            expander.creator = unexpanded.creator;
                            expander.info = unexpanded.info;
                            expander.annotation = unexpanded.annotation;
                            expander.image = unexpanded.image;

                            expanded = expander.expand(files, titles, descriptions,
                                trackTypes).toPlaylist();
                        }
                        }
                    }

                    // A cancel reported before the expansion started is not reported again.
                    if (status != PlaylistStatus.CANCELLED_EXPANDING && expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expanded != null) {
                            Intent bcast = new Intent();
                            bcast.setAction("com.telbevik.ellymangatsongs.Audio306911.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is replaced before the broadcast so receivers fetch
                            // the expanded playlist.
                            playlist = expanded;
                            bcast.putExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(bcast);
                        }
                        if (save) {
                            // The save runs after PLAYLIST_EXPANDED is sent, so a failed save
                            // reports ERROR_SAVING without undoing the expansion.
                            savePlaylist(expanded, saveAs);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        // Reached when expansion produced nothing and no cancel was reported, for
                        // example when Resources was null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.telbevik.ellymangatsongs.Audio306911.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again and saves the static playlist, broadcasting an
                // error if none is held.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                    playlist,
                    intent.getStringExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.FILENAME")
                );
            } else if ("com.telbevik.ellymangatsongs.Audio306911.PlaylistManager.action.CANCEL".equals(action)) {
                /* note that cancellation is handled in onStartCommand() */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before IntentService queues the intent, so CANCEL
        // takes effect while an earlier intent is still in onHandleIntent; the CANCEL intent
        // itself is still queued and does nothing there.
        if (intent != null && "com.telbevik.ellymangatsongs.Audio306911.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistFile.PlaylistFileTask.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() with no start ID asks the service to stop, and onDestroy then repeats the
            // cancellation for unfinished tasks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
