package com.telbevik.ellymangatsongs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves a {@link Playlist} in a background thread.
 *
 * <p>
 * Use a BroadcastReceiver to receive updates from this service:
 * <ul>
 * <li> {@link #ACTION_PLAYLIST_LOADED PLAYLIST_LOADED}: playlist finished loading
 * <li> {@link #ACTION_PLAYLIST_EXPANDED PLAYLIST_EXPANDED}: playlist finished expanding
 * <li> {@link #ACTION_PLAYLIST_NOT_LOADED PLAYLIST_NOT_LOADED}: playlist not loaded from disk
 * <li> {@link #ACTION_PLAYLIST_SAVED PLAYLIST_SAVED}: playlist finished saving
 * <li> {@link #ACTION_ERROR ERROR}: error or cancellation while expanding/loading/saving a playlist
 * </ul>
 *
 * @see Playlist
 */
public class Audio306903_PlaylistManager extends IntentService {

	// //////////
	// Constants.
	// //////////

	// Actions.
	/** Load a playlist from disk. */
	static final String ACTION_LOAD = "com.telbevik.ellymangatsongs.Audio306903.PlaylistManager.action.LOAD";

	/** Expand the playlist in memory from resource arrays. */
	static final String ACTION_EXPAND = "com.telbevik.ellymangatsongs.Audio306903.PlaylistManager.action.EXPAND";

	/** Save a playlist already in memory to disk. */
	static final String ACTION_SAVE = "com.telbevik.ellymangatsongs.Audio306903.PlaylistManager.action.SAVE";

	/** Cancel a load, expand or save operation. */
	static final String ACTION_CANCEL = "com.telbevik.ellymangatsongs.Audio306903.PlaylistManager.action.CANCEL";

	// Broadcasts.
	
	/** Playlist loaded from disk. */
	static final String ACTION_PLAYLIST_LOADED = "com.telbevik.ellymangatsongs.Audio306903.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** Playlist expanded. */
	static final String ACTION_PLAYLIST_EXPANDED = "com.telbevik.ellymangatsongs.Audio306903.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** Playlist not found on disk or is too old (and so not loaded). */
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.telbevik.ellymangatsongs.Audio306903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** Playlist saved to disk. */
	static final String ACTION_PLAYLIST_SAVED = "com.telbevik.ellymangatsongs.Audio306903.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** Error or cancellation while loading, expanding or saving a Playlist. */
	static final String ACTION_ERROR = "com.telbevik.ellymangatsongs.Audio306903.PlaylistManager.broadcast.ERROR";

	// Extra keys.
	/** File name of Playlist in {@link #ACTION_LOAD}, {@link #ACTION_EXPAND}, {@link #ACTION_SAVE}. */
	static final String EXTRA_FILENAME = "com.telbevik.ellymangatsongs.PlaylistManager.extra.FILENAME";

	/** Resource ID of an array of file names in {@link #ACTION_EXPAND}. */
	static final String EXTRA_FILES_RES_ID = "com.telbevik.ellymangatsongs.PlaylistManager.extra.FILES_RES_ID";

	/** Resource ID of an array of titles in {@link #ACTION_EXPAND}. */
	static final String EXTRA_TITLES_RES_ID = "com.telbevik.ellymangatsongs.PlaylistManager.extra.TITLES_RES_ID";

	/** Resource ID of an array of descriptions in {@link #ACTION_EXPAND}. */
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telbevik.ellymangatsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Resource ID of an array of track types in {@link #ACTION_EXPAND}. */
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.telbevik.ellymangatsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * If true, save playlist immediately after expanding in
	 * {@link #ACTION_EXPAND}.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telbevik.ellymangatsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Maximum age of cached playlist in milliseconds before it is marked as
	 * being too old to use in {@link #ACTION_LOAD}.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.telbevik.ellymangatsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Status of Playlist in {@link #ACTION_PLAYLIST_NOT_LOADED} and {@link #ACTION_ERROR}. */
	static final String EXTRA_STATUS = "com.telbevik.ellymangatsongs.PlaylistManager.extra.STATUS";

	/** Playlist ID in {@link #ACTION_PLAYLIST_EXPANDED} and {@link #ACTION_ERROR}. */
	static final String EXTRA_PLAYLIST_ID = "com.telbevik.ellymangatsongs.PlaylistManager.extra.PLAYLIST_ID";

	// Misc.
	/** Age of playlist (1 day) in milliseconds after which it becomes stale. */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

	/**
	 * Preferences name used to save/load playlist status (<i>PREF_NAME
	 * ="com.telbevik.ellymangatsongs.Audio306903.PlaylistManager"</i>).
	 */
	private static final String PREF_NAME = "com.telbevik.ellymangatsongs.Audio306903.PlaylistManager";

	/**
	 * Key in preferences file for status of playlist (<i>STATUS_PREF_KEY
	 * ="STATUS"</i>).
	 */
	private static final String STATUS_PREF_KEY = "STATUS";

	// //////////
	// Members.
	// //////////

	/** Current playlist in memory or null. */
	private static Playlist currentPlaylist = null;

	/** Last known status of {@link #currentPlaylist}. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** To load/save {@link #currentPlaylist}. */
	private volatile Playlist.PlaylistFile playlistFile = null;

	/** To expand playlist. */
	private volatile Playlist.PlaylistExpander expandTask = null;

	/** True if a call to cancel this service has been received. */
	private volatile boolean cancelRequested;

	// /////////////
	// Constructor.
	// /////////////

	/** Default constructor. */
	public Audio306903_PlaylistManager() {
		// The name is given to the single worker thread, which handles queued intents one at a
		// time in arrival order.
		super("Audio306903_PlaylistManager");
	}

	// ///////////////////////
	// Getters.
	// ///////////////////////

	/** Returns current Playlist or null. */
	static Playlist getCurrentPlaylist() {
		// Static, so the playlist is shared by all callers and outlives any one service instance
		// for as long as the process lives.
		return (currentPlaylist);
	}

	// ///////////////////////
	// Setters.
	// ///////////////////////

	/** Set current Playlist. */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// ///////////////////////
	// Status-related methods.
	// ///////////////////////

	/** Returns true if a playlist is being expanded in a background thread. */
	static boolean isExpanding(ContextWrapper cw) {
		// Reads the status saved in preferences, not the in-memory field, so it works without a
		// bound service. A process killed mid-expand leaves EXPANDING stored.
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if a playlist is loading or being expanded in a background
	 * thread.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as loading because an expand replaces the current playlist.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/** Returns true if a playlist is saving/expanding in a background thread. */
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as saving because an expand may save right after it finishes.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/** Reads and returns last known status of playlist manager. */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Get saved status of playlist from preferences on disk.
		SharedPreferences prefs = cw.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		// A missing key leaves UNKNOWN.
		if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
			String statusStr = prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			status = PlaylistStatus.valueOf(statusStr);
		}
		return (status);
	}

	// ///////////////////////
	// Utility methods.
	// ///////////////////////

	/**
	 * Loads a cached playlist from disk. The cached file must be younger
	 * than <i>maxAgeMillisecs</i> in milliseconds, otherwise it is marked as
	 * being too old to use.
	 * 
	 * @return A {@link Playlist} object, or null if it is not found, too old,
	 *         or an IO error occurs.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so a slow load does not add to the computed
				// age.
				long now = System.currentTimeMillis();
				playlistFile.read(this, filename);

				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					// Discard Playlist if it is too old.
					long age = now - playlistFile.savedAtMillis;
					// A max age of 0 or less turns the age check off. A negative age, meaning a
					// timestamp in the future, counts as stale. Example: with the default 86400000
					// and a file saved 90000000 ms ago, the status becomes STALE and null is
					// returned.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// A cancelled or failed load skips this block, returns null and leaves the
						// status unchanged.
						result = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// This must come before the IOException catch, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (result);
	}

	/**
	 * Saves a Playlist to disk.
	 *
	 * @param filename file to save
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty file name falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.write(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Broadcast that the Playlist is saved.
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					// Returning here keeps a successful save from reaching the error path below.
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/** Write status to preferences file. */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads it for EXTRA_STATUS.
		status = newStatus;
		// Write the latest status of the Playlist to the Preferences on Disk.
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF_KEY, newStatus.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as this
				// returns. That is acceptable here because callers run on the worker thread.
				editor.commit();
			}
		}
	}

	/** Broadcast the current status as an error. */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends whatever status was set last, so callers call setStatus before this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	// ///////////////////////
	// Service lifecycle methods.
	// ///////////////////////

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so the file write can finish.
		if (status != PlaylistStatus.SAVING) {
			// Stop loading playlist file.
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileTask.CANCELLED;
			}
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			// Stop expanding Playlist.
			expandTask.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Loads, expands or saves the Playlist in a background thread.
	 * 
	 * @param intent one of actions in Audio306903_PlaylistManager
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the cache may be at most one day old.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// cancelRequested is set from onStartCommand on the main thread, so this can
					// change while the load runs.
					if (!cancelRequested && !(playlistFile != null && playlistFile.isCancelled())
							&& !(expandTask != null && expandTask.isCancelled())) {
						// The status already tells why: NOT_FOUND, STALE or ERROR_LOADING, or
						// still LOADING if the file task reported failure.
						if (playlist == null) {
							// Playlist not found, too old or not readable.
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						} else {
							// Successfully loaded Playlist from disk: store it and
							// broadcast that it is loaded.
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers can read it through
								// getCurrentPlaylist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty file name is reported as a loading error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// An expand needs a current playlist. Without one it reports ERROR_EXPANDING with
				// no playlist ID.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				String playlistFilename = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each ID must name a string-array resource. A missing extra gives 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING after EXPANDED.
					boolean saveAfterExpanding = (!"".equals(playlistFilename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// The ID is read before the reference is cleared.
						broadcastError(null, playlist.id);
						playlist = null;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expandTask != null) {
								// Load resource arrays with file names, titles,
								// descriptions and track types.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the metadata of the current one and
								// gets its tracks from the arrays.
								expandTask.creator = playlist.creator;
								expandTask.info = playlist.info;
								expandTask.annotation = playlist.annotation;
								expandTask.image = playlist.image;
								playlist = expandTask.expand(files, titles, descriptions, trackTypes)
										.toPlaylist();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// Cancellation is checked first, so a cancelled expand is never broadcast as
					// expanded, even if build returned a playlist. A cancel reported before the
					// expansion started is not reported again.
					if (status != PlaylistStatus.CANCELLED_EXPANDING && expandTask != null
							&& expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Broadcast that the Playlist is expanded and ready to use.
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before receivers are
							// told.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}

						// Save expanded Playlist.
						if (saveAfterExpanding) {
							// savePlaylist sets SAVED or ERROR_SAVING after EXPANDED and sends its
							// own broadcast.
							savePlaylist(playlist, playlistFilename);
						}
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Action handled by onStartCommand().
			}
		}
	}

	/**
	 * Cancels any Playlist file or expansion task if a cancel intent is
	 * received.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// the worker is still busy with an earlier intent.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This stays true for the rest of this instance, so later LOAD and EXPAND intents
				// handled by it report as cancelled.
				cancelRequested = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileTask.CANCELLED;
				}
				if (expandTask != null) {
					// Stop expanding Playlist if a cancel intent is received.
					expandTask.cancel();
				}
				// Stopping leads to onDestroy, which cancels pending or running tasks except a
				// save.
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still queued for onHandleIntent.
		return (super.onStartCommand(intent, flags, startId));
	}
}
