package com.telbevik.ellymangatsongs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An `IntentService` subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Audio306889_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and clients can read it through
     * getCurrentPlaylist().
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio306889_PlaylistManager() {
        super("Audio306889_PlaylistManager");
    }

    /**
     * Gets the {@link Playlist} that was last loaded or expanded by the service.
     *
     * @return The current {@link Playlist}, null if none.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gets the {@link PlaylistStatus} last saved by the playlist manager.
     *
     * @param ctx The context whose shared preferences hold the status.
     *
     * @return The saved {@link PlaylistStatus}, or {@link PlaylistStatus#UNKNOWN} if none was saved.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences savedState = ctx.getSharedPreferences(
            "com.telbevik.ellymangatsongs.Audio306889.PlaylistManager", MODE_PRIVATE);

        // A fresh install has no entry and reports UNKNOWN. valueOf throws
        // IllegalArgumentException if the stored name matches no enum constant.
        if (savedState != null && savedState.contains("STATUS")) {
            /// There should be a last status value.
            String lastStatus = savedState.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            ps  = PlaylistStatus.valueOf(lastStatus);
        }

        return ps;
    }

    /**
     * Overrides the current playlist that the service thinks is in memory.
     *
     * @param currentPlaylist The current playlist that the service thinks is in memory.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio306889_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Handles the load, expand, save and cancel actions and broadcasts the outcome.
     *
     * @param intent The intent naming the action, with its extras; may be null.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.telbevik.ellymangatsongs.Audio306889.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding() reports it while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                    "com.telbevik.ellymangatsongs.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86,400,000 ms, which is 24 hours.
                final long maxAgeMillisecs = intent.getLongExtra(
                    "com.telbevik.ellymangatsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist result = null;

                // A null name adds no FILENAME extra to the error broadcast. An empty name adds it
                // as "".
                if (filename == null || "".equals(filename)) {
                    /// Can't load a playlist if we don't know where to find the file.
                    /// Status name set in result extra for upstream clients.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                } else {
                    result = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation has three sources: the service flag, the file reader and any
                    // expander left from an earlier expansion. A cancelled run reports
                    // CANCELLED_LOADING even when a playlist was read.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled())
                        && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (result != null) {
                            /// The process successfully loaded the playlist.
                            if (result != null) {
                                /*
                                 * Tell upstream clients that we have loaded the playlist. Note that the status
                                 * property has already been set to PlaylistStatus.FRESH
                                 */
                                final Intent newIntent = new Intent();
                                newIntent.setAction(
                                    "com.telbevik.ellymangatsongs.Audio306889.PlaylistManager"
                                        + ".broadcast.PLAYLIST_LOADED");
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                /// Save it in a static attribute so that the client can always get it.
                                Audio306889_PlaylistManager.currentPlaylist = result;
                                newIntent.putExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.FILENAME",
                                    filename);
                                sendBroadcast(newIntent);
                            }
                        } else {
                            /*
                             * The process couldn't load the playlist for some reason.
                             * Status name set in result extra for upstream clients.
                             */
                            final Intent newIntent = new Intent();
                            newIntent.setAction(
                                "com.telbevik.ellymangatsongs.Audio306889.PlaylistManager"
                                    + ".broadcast.PLAYLIST_NOT_LOADED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status left by loadPlaylist: STALE, NOT_FOUND or
                            // ERROR_LOADING, or LOADING when the reader failed without an
                            // exception.
                            newIntent.putExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.STATUS",
                                status.name());
                            newIntent.putExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.FILENAME",
                                filename);
                            sendBroadcast(newIntent);
                        }
                    } else {
                        /*
                         * User cancelled the process.
                         * Status name set in result extra for upstream clients.
                         */
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                }
            } else if ("com.telbevik.ellymangatsongs.Audio306889.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                /// We'll use the currently loaded playlist to expand out the tracks.
                final Playlist expandablePlaylist = currentPlaylist;

                if (expandablePlaylist != null) {
                    final String playlistId = expandablePlaylist.id;
                    // Every resource id defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    final int playlistUrlsResId = intent.getIntExtra(
                        "com.telbevik.ellymangatsongs.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                        "com.telbevik.ellymangatsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                        "com.telbevik.ellymangatsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                        "com.telbevik.ellymangatsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(
                        "com.telbevik.ellymangatsongs.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, but savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                        "com.telbevik.ellymangatsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist result = null;

                    if (cancelled) {
                        /*
                         * User cancelled the process before we even got going.
                         * Status name set in result extra for upstream clients.
                         */
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,expandablePlaylist.id);
                    } else if (expandablePlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // Kept in the field so that a CANCEL handled in onStartCommand can
                            // stop it mid-expansion.
                            playlistExpander = new Playlist.PlaylistExpander(expandablePlaylist.id,
                                expandablePlaylist.title);

                            if (playlistExpander != null) {
                                /// Get the items to add to the playlist from the resource arrays.
                                final String[] playlistUrls = resources.getStringArray(playlistUrlsResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.creator = expandablePlaylist.creator;
                                playlistExpander.info = expandablePlaylist.info;
                                playlistExpander.annotation = expandablePlaylist.annotation;
                                playlistExpander.image = expandablePlaylist.image;

                                result = playlistExpander.expand(playlistUrls, titles, descriptions, trackTypes)
                                    .toPlaylist();
                            }
                        }
                    }

                    // Judged by the expander's own state, not by the service's cancelled flag. A
                    // cancel reported before the expansion started is not reported again.
                    if (status != PlaylistStatus.CANCELLED_EXPANDING && playlistExpander != null
                            && playlistExpander.isCancelled()) {
                        /*
                         * User cancelled the process.
                         * Status name set in result extra for upstream clients.
                         */
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                    } else {
                        if (result != null) {
                            /// The process successfully expanded the playlist.
                            setStatus(PlaylistStatus.EXPANDED);

                            if (result != null) {
                                /*
                                 * Tell upstream clients that we have expanded the playlist.
                                 * Note: The status property has already been set to PlaylistStatus.EXPANDED
                                 */
                                final Intent newIntent = new Intent();
                                newIntent.setAction(
                                    "com.telbevik.ellymangatsongs.Audio306889.PlaylistManager"
                                        + ".broadcast.PLAYLIST_EXPANDED");
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                /// Save it in a static attribute so that the client can always get it.
                                Audio306889_PlaylistManager.currentPlaylist = result;
                                newIntent.putExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.PLAYLIST_ID",
                                    result.id);
                                sendBroadcast(newIntent);
                            }

                            // The save runs after the EXPANDED broadcast and sends its own SAVED
                            // or ERROR broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(result, filename);
                            }
                        } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                            /*
                             * The process couldn't expand the playlist for some reason.
                             * Status name set in result extra for upstream clients.
                             */
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null,playlistId);
                        }
                    }
                } else {
                    /// There's no playlist in memory to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.telbevik.ellymangatsongs.Audio306889.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever playlist is in memory. A null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist,
                    intent.getStringExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.FILENAME"));
            } else if ("com.telbevik.ellymangatsongs.Audio306889.PlaylistManager.action.CANCEL".equals(action)) {
                /// We do nothing because the cancelled flag has been set in onStartCommand().
            }
        }
    }

    /**
     * Handles the cancel action as soon as it arrives: flags the service as cancelled, stops any running
     * load or expansion and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            /// Check if we need to cancel a process or not.
            if ("com.telbevik.ellymangatsongs.Audio306889.PlaylistManager.action.CANCEL".equals(action)) {
                // onStartCommand runs on the main thread as soon as the intent arrives, so this
                // reaches a load or expansion already running on the worker.
                cancelled = true;

                if (playlistFile != null) {
                    /// Signal the PlaylistFile instance to stop processing.
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileTask.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf() ends the service, so intents still queued behind the running one are
                // not handled.
                stopSelf();
            }
        }

        // The super call also queues CANCEL, which is why onHandleIntent has a branch for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /*
     * Loads the playlist from the given cache file. Returns null if the file is too old, couldn't be read or
     * the load was cancelled.
     *
     * @param filename The file from which the playlist is to be loaded.
     *
     * @return Returns a {@link Playlist} instance if successful, null otherwise.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist playlist = null;
        // This local hides the field and covers only the reader's own cancel or failure.
        boolean cancelled = false;
        // Kept in the field so that CANCEL and onDestroy can flag the running read.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // The time is taken before the read, so a slow read does not add to the file's
                // age.
                long currentTimeMillis = System.currentTimeMillis();

                playlistFile.read(this, filename);
                cancelled = playlistFile.isCancelled() || playlistFile.isFailed();

                if (!cancelled) {
                    /// A non-positive maximum age means the file never goes stale.
                    long elapsedMillis = currentTimeMillis - playlistFile.savedAtMillis;

                    // A negative age, such as a save time in the future, counts as stale. Example:
                    // with a maximum of 86,400,000 and a save 90,000,000 ms ago, the status is
                    // STALE and null is returned.
                    if (maxAgeMilliseconds > 0 && (elapsedMillis < 0 || elapsedMillis > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    @Override
    public void onDestroy() {
        // During a save, a write in progress is not flagged as cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null
            && (playlistFile.isPending() || playlistFile.isRunning())) {
            /// Signal the PlaylistFile instance to stop processing.
            playlistFile.state = Playlist.PlaylistFile.PlaylistFileTask.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            /// Tell anything that is changing attributes for the playlist that we're busy saving the file.
            setStatus(PlaylistStatus.SAVING);
            // The field now refers to the writer, not to any earlier reader.
            playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile == null) {
                return;
            }

            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent newIntent = new Intent();
                newIntent.setAction(
                    "com.telbevik.ellymangatsongs.Audio306889.PlaylistManager.broadcast.PLAYLIST_SAVED");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                newIntent.putExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(newIntent);
                // Returns past the ERROR_SAVING tail. An IOException falls through to it.
                return;
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }

        /// Status name set in result extra for upstream clients.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is set before persisting. commit() writes synchronously, so the next
        // getStatus() sees the new value.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
            "com.telbevik.ellymangatsongs.Audio306889.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                /// Persist the status so that it can be read with getStatus().
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent newIntent = new Intent();
        newIntent.setAction(
            "com.telbevik.ellymangatsongs.Audio306889.PlaylistManager.broadcast.ERROR");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field at send time, so callers set it before calling this.
        newIntent.putExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            newIntent.putExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            newIntent.putExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(newIntent);
    }

    /**
     * Gets a status indicating whether the playlist manager was expanding a playlist.
     *
     * @param ctx The context whose shared preferences hold the status.
     *
     * @return Returns true if {@link #getStatus(ContextWrapper)} returns {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        // Reads the persisted value, which can still show EXPANDING after the process ended
        // mid-expansion.
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets a status indicating whether the playlist manager was loading or expanding a playlist.
     *
     * @param ctx The context whose shared preferences hold the status.
     *
     * @return Returns true if {@link #getStatus(ContextWrapper)} returns
     * {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        // Persisted value, so a run that ended without a final status still shows LOADING or
        // EXPANDING.
        final PlaylistStatus ps = getStatus(ctx);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets a status indicating whether the playlist manager was saving or expanding a playlist.
     *
     * @param ctx The context whose shared preferences hold the status.
     *
     * @return Returns true if {@link #getStatus(ContextWrapper)} returns
     * {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        // Persisted value, so a run that ended without a final status still shows SAVING or
        // EXPANDING.
        final PlaylistStatus ps = getStatus(ctx);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }
}
