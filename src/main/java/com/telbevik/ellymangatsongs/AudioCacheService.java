package com.telbevik.ellymangatsongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

// Service which stores the songs cache in memory and serves it to the outside
// world. It also receives download requests from the outside and dispatches them
// to its associated background downloader service.
//
// Broadcast intents this service listens to:
// DOWNLOADED, DOWNLOADING, CANCELLED, ERROR = from FileDownloader
// SAVED, CANCELLED, ERROR = from AudioCacheSaver
// LOADED, CANCELLED, ERROR = from AudioCacheLoader
public class AudioCacheService extends Service implements CacheController {

	// Cache file
	private String cacheFile = "";
	// Pending filename changes
	private String pendingFile = "";

	// Audio cache
	private CacheController cache = new AudioCacheMap();

	// Service event handler
	private final Handler handler = new Handler();

	// Listener for cache state changes
	private StatusListener statusListener;

	// Broadcast receivers
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * An empty savingFilename means no save is in progress; saver results are matched against it.
	 */
	private boolean saving;
	private AudioCacheSaverReceiver saverReceiver;
	private String savingFilename;
	private boolean loading;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * An empty loadingFile means no load is in progress; loader results are matched against it.
	 */
	private String loadingFile;

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder that hands out this service as its CacheController.
		return new ServiceBinder<CacheController>(this);
	}

	@Override
	public void onCreate() {
		// A new map replaces null or the shared EMPTY instance, so the listener set next goes on
		// this service's own map.
		if (cache == null || cache == AudioCacheMap.EMPTY) cache = new
			AudioCacheMap();
		// Every status change is both broadcast and passed to the bound listener. This listener
		// must be attached again whenever cache is replaced, as the LOADED handler does.
		cache.setStatusListener(new StatusListener() {
			@Override
			public void onStatusChanged(String fileName, CacheItem.CacheState value) {
				broadcastStatusChange(fileName, value);
				if (statusListener != null) {
					statusListener.onStatusChanged(fileName, value);
				}
			}
		});

		// Initialize the cache file downloader receiver
		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.telbevik.ellymangatsongs.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.telbevik.ellymangatsongs.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.telbevik.ellymangatsongs.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.telbevik.ellymangatsongs.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		// Initialize the cache saver receiver
		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.telbevik.ellymangatsongs.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.telbevik.ellymangatsongs.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.telbevik.ellymangatsongs.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFilename = "";
			}
		}
		// Initialize the cache loader receiver
		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.telbevik.ellymangatsongs.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.telbevik.ellymangatsongs.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.telbevik.ellymangatsongs.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	// Registers a receiver that only takes broadcasts from this application
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// RECEIVER_NOT_EXPORTED exists only from API 33. Older versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();

		// Every action returns START_NOT_STICKY, so a killed service is not restarted until the
		// next explicit start.
		if (action.equals(ACTION_START)) return START_NOT_STICKY;

		// Save cached information
		if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing or empty name falls back to FILENAME_DEFAULT, so save and load without a
			// name use the same file.
			if (filename == null || filename.length() == 0) filename =
				FILENAME_DEFAULT;
			saveCache(filename);
			return START_NOT_STICKY;
		}

		// Load cached information
		if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0) filename =
				FILENAME_DEFAULT;
			loadCache(filename);
			return START_NOT_STICKY;
		}

		// Manually store an item in the cache
		if (action.equals(ACTION_SET_ITEM)) {
			return START_NOT_STICKY;
		}

		// Download a file to the cache
		if (action.equals(ACTION_DOWNLOAD)) {
			download(intent.getStringExtra(EXTRA_FROM_URI),
					intent.getBooleanExtra(EXTRA_OVERWRITE, false),
					intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
			return START_NOT_STICKY;
		}

		// Delete the file in the cache
		if (action.equals(ACTION_DELETE)) {
			deleteCache(intent.getStringExtra(EXTRA_FROM_URI));
			return START_NOT_STICKY;
		}

		return START_NOT_STICKY;
	}

	/**
	 * This class will receive all broadcast events from FileDownloader
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// If it's a download starting
			if ("com.telbevik.ellymangatsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
				// Events for URIs that have no entry in the map are dropped before the map is
				// touched.
				if (fromURI == null || fromURI.length() <= 0 || !cache.contains(fromURI)) return;
				// Get the path currently downloading to
				final String toDirectory = intent.getStringExtra(EXTRA_TO_PATH);

				// Mark the requested file's cache status
				cache.setState(fromURI, CacheItem.CacheState.DOWNLOADING);

				// Broadcast download in progress
				broadcastDownloading(fromURI,toDirectory);
			}
			// If it's a download complete
			if ("com.telbevik.ellymangatsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromURI == null || fromURI.length() <= 0 || !cache.contains(fromURI)) return;
				// Get the path it's been downloaded to
				final String toDirectory = intent.getStringExtra(EXTRA_TO_PATH);

				// Change the file's status
				cache.setComplete(fromURI, true);
				cache.setState(fromURI, CacheItem.CacheState.DOWNLOADED);

				// See if it was being downloaded for playback
				final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

				// Broadcast the download is complete
				broadcastDownloadComplete(fromURI, toDirectory, autoplay);
			}
			// If it was a download canceled or error
			else if ("com.telbevik.ellymangatsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromURI == null || fromURI.length() <= 0 || !cache.contains(fromURI)) return;

				cache.setState(fromURI, CacheItem.CacheState.CANCELLED);
			}
			else if ("com.telbevik.ellymangatsongs.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromURI == null || fromURI.length() <= 0 || !cache.contains(fromURI)) return;

				cache.setState(fromURI, CacheItem.CacheState.ERROR);

				// Get the error message and broadcast
				final String message = intent.getStringExtra("com.telbevik.ellymangatsongs.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Intent errorIntent = new Intent();
					errorIntent.setAction(BROADCAST_CACHE_ERROR);
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra("com.telbevik.ellymangatsongs.extra.ERROR_MESSAGE", message);
					errorIntent.putExtra("com.telbevik.ellymangatsongs.extra.FILE", fromURI);
					sendBroadcast(errorIntent);
				}
				// Otherwise broadcast generic error message
				else {
					broadcastError();
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.telbevik.ellymangatsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only the result for the save this service started is handled. A result for any
				// other filename leaves savingFilename and pendingFile untouched.
				if (filename == null || !filename.equals(savingFilename)) return;
				// Broadcast that the cache was saved
				broadcastSaved(filename);

				// Mark that we're not saving any more
				saving = false;
				savingFilename = "";

				// If there's a pending request to load another file
				if (pendingFile != null && pendingFile.length() > 0) {
					loadCache(pendingFile);
					pendingFile = "";
				}
			}
			else if ("com.telbevik.ellymangatsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || !filename.equals(savingFilename)) return;
				// Broadcast that saving the cache was cancelled
				broadcastCancelled(filename);

				// Mark that we're not saving any more
				saving = false;
				savingFilename = "";

				// If there's a pending request to load another file
				if (pendingFile != null && pendingFile.length() > 0) {
					loadCache(pendingFile);
					pendingFile = "";
				}
			}
			else if ("com.telbevik.ellymangatsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || !filename.equals(savingFilename)) return;
				// Broadcast that saving the cache failed
				broadcastError();

				// Mark that we're not saving any more
				saving = false;
				savingFilename = "";

				// If there's a pending request to load another file
				if (pendingFile != null && pendingFile.length() > 0) {
					loadCache(pendingFile);
					pendingFile = "";
				}
			}
		}
	}

	private void saveCache(String filename) {
		// Ignore empty filename
		if (filename == null || filename.length() <= 0) return;

		// If we have a cache to save
		if (cache != null) {
			// Check that we're not already writing the file
			if (filename.equals(savingFilename)) return;

			// The cast requires cache to be an AudioCacheMap. Any other CacheController fails here
			// with ClassCastException.
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra(EXTRA_AUDIO_CACHE,
				(AudioCacheMap)cache);
			intent.putExtra(EXTRA_FILENAME, filename);
			saving = true;
			// The name is recorded before the saver starts, so a repeat request for the same file
			// is dropped until SAVED, CANCELLED or ERROR clears it.
			savingFilename = filename;
			startService(intent);
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.telbevik.ellymangatsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Results are matched by filename against the load in progress. A stale or foreign
				// LOADED does not replace the cache.
				if (filename == null || !filename.equals(loadingFile)) return;
				// Replace current cache with loaded cache
				cacheFile = filename;
				// The whole map is replaced by the one from the intent and nothing from the old
				// map is merged. The old listener is not carried over, so it is attached again
				// below.
				cache = (AudioCacheMap)intent.getParcelableExtra(EXTRA_AUDIO_CACHE);

				// If there's a pending access to this same file
				if (filename.equals(pendingFile)) {
					// It is already loaded, so clear it
					pendingFile = "";
				}

				// Set the status listener for the loaded cache
				cache.setStatusListener(new StatusListener(){
						@Override
						public void onStatusChanged(String fileName, CacheItem.CacheState value) {
							broadcastStatusChange(fileName, value);
							if (statusListener != null) {
								statusListener.onStatusChanged(fileName, value);
							}
						}
					});

				// Broadcast that the file has been loaded
				broadcastLoaded(filename);

				// Mark that we have no outstanding loads
				loading = false;
				loadingFile = "";
			}
			else if ("com.telbevik.ellymangatsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || !filename.equals(loadingFile)) return;
				// Broadcast that loading the cache was cancelled
				broadcastCancelled(filename);

				// Mark that we're not loading any more
				loading = false;
				loadingFile = "";
			}
			else if ("com.telbevik.ellymangatsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || !filename.equals(loadingFile)) return;
				// Broadcast that loading the cache failed
				broadcastError();

				// Mark that we're not loading any more
				loading = false;
				loadingFile = "";
			}
		}
	}

	final void loadCache(String filename) {
		// Ignore empty filename
		if (filename == null || filename.length() <= 0) return;

		// Check that we're not already loading the file
		if (filename.equals(loadingFile)) return;

		if (cache != null) {
			// Start an audio cache loader intent service
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			loading = true;
			// The name is recorded before the loader starts, so a repeat request for the same file
			// is ignored until LOADED, CANCELLED or ERROR clears it.
			loadingFile = filename;
			startService(intent);

			// If the user requested this file while it was saving, reset
			// that pending filename
			if (filename.equals(pendingFile)) pendingFile = "";
		}
	}

	// Switches to another cache file, saving the current one first
	public final void select(String fileName) {
		// A first call loads directly because there is nothing to save. Otherwise the target is
		// parked in pendingFile and the current file is saved first; the saver receiver loads it
		// when the save ends. For example, with cacheFile "a.dat", select("b.dat") sets
		// pendingFile to "b.dat" and saves a.dat. SAVED for a.dat then loads b.dat, and LOADED
		// sets cacheFile to "b.dat".
		if (fileName.length() <= 0) return;

		// If we haven't loaded a cache file yet
		if (cacheFile == null || cacheFile.length() == 0) {
			// Start loading the requested cache file
			loadCache(fileName);
			return;
		}
		// Ignore if current cache file is the same
		if (!fileName.equals(cacheFile)) {
			// Point the pending filename to here for processing after the
			// saving operation is complete
			pendingFile = fileName;
			// Now start saving the cache
			saveCache(cacheFile);
		}
		else pendingFile = "";
	}

	@Override
	public final void setStatusListener(StatusListener listener) {
		statusListener = listener;
	}

	@Override
	public final void setProgress(String fileName, int percent) {
		if (cache != null) cache.setProgress(fileName, percent);
	}

	@Override
	public final void setProgress(String fileName, int percent, CacheItem.CacheState value) {
		if (cache != null) {
			cache.setProgress(fileName, percent, value);
		}
	}

	@Override
	public final void setState(String fileName, CacheItem.CacheState value) {
		if (cache != null) cache.setState(fileName, value);
	}

	@Override
	public final void setPath(String fileName, String path) {
		if (cache != null) cache.setPath(fileName, path);
	}

	@Override
	public final void setComplete(String fileName, boolean complete) {
		if (cache != null) cache.setComplete(fileName, complete);
	}

	@Override
	public final boolean contains(String fileName) {
		if (cache != null) return cache.contains(fileName);
		return false;
	}

	@Override
	public final boolean isCached(String fileName) {
		if (cache != null) return cache.isCached(fileName);
		return false;
	}

	@Override
	public final CacheItem getItem(String fileName) {
		// With no cache, the delegates return neutral values: an empty item, NONE, an empty string
		// or false.
		if (cache != null) return cache.getItem(fileName);
		return CacheItem.empty();
	}

	@Override
	public final CacheItem.CacheState getState(String fileName) {
		if (cache != null) return cache.getState(fileName);
		return CacheItem.CacheState.NONE;
	}

	@Override
	public final String getFilePath(String fileName) {
		if (cache != null) return cache.getFilePath(fileName);
		else return "";
	}

	@Override
	public final String getFileName(String fileName) {
		if (cache != null) return cache.getFileName(fileName);
		else return "";
	}

	@Override
	public final String getDirectory() {
		if (cache != null) return cache.getDirectory();
		else return "";
	}

	@Override
	public final String createPath(String fileName) {
		if (cache != null) return cache.createPath(fileName);
		return "";
	}

	/**
	 * Method which downloads a file to the cache
	 * if autoplay is set to TRUE, then it will autoplay when
	 * downloading is complete.
	 */
	public final boolean download(String uri, boolean force, boolean
			autoplay) {
		// If there's no cache reference
		if (cache == null) return false;

		// Ignore bad input
		if (uri == null || uri.length() <= 0) return false;

		// Unless forced, check if the file is already cached and still
		// exists at its allocated path
		if (!force && cache.isCached(uri)) {
			// A cached entry only counts if its file still exists on disk. If the file is gone,
			// the request falls through to a fresh download even without force.
			String outputPath = cache.getFilePath(uri);
			if (new File(outputPath).exists()) {
				cache.setState(uri, CacheItem.CacheState.READY);
				// Broadcast that this file already exists in cache
				broadcastAlreadyCached(uri,outputPath,autoplay);
				return true;
			}
		}

		// Only queue the item for download if the policy allows it
		if (CachePolicy.isAllowed()) {

			// Set this file's cache status
			cache.setState(uri, CacheItem.CacheState.QUEUED);
			// Make sure the output directory exists
			String outputDir = cache.getDirectory();
			File dir = new File(outputDir);
			// The result of mkdirs is ignored; it is also false when the directory already exists.
			dir.mkdirs();
			// Get a path to save this to
			String outputPath = cache.createPath(uri);

			// Store the path in the entry
			cache.setPath(uri, outputPath);

			// Now start downloading the item into the cache
			// to continue processing in the background
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI,uri);
			intent.putExtra(EXTRA_TO_PATH,
				cache.getFilePath(uri));
			intent.putExtra("com.telbevik.ellymangatsongs.extra.ACCEPT_HEADER",
				"audio/*");
			intent.putExtra(EXTRA_AUTOPLAY, autoplay);
			intent.putExtra(EXTRA_OVERWRITE, false);
			// The downloader is asked for audio and told to refuse text/html responses.
			ArrayList<String> unacceptable_types = new ArrayList<String>();
			unacceptable_types.add("text/html");
			intent.putStringArrayListExtra("com.telbevik.ellymangatsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_types);
			startService(intent);

			return true;
		}
		else return false;
	}

	public final void cancelDownload(String fileName) {
		// Check all details for sanity
		if (cache == null || fileName == null || fileName.length() <= 0) {
			return;
		}

		// Get the status for this entry
		CacheItem.CacheState state = cache.getState(fileName);

		// Nothing is done for a queued entry
		if (state == CacheItem.CacheState.QUEUED) {
			return;
		}
		else if (state == CacheItem.CacheState.DOWNLOADING) {
			// Send download cancel intent to downloader
			Intent intent = new Intent("com.telbevik.ellymangatsongs.FileDownloader.action.CANCEL", null,
				getApplicationContext(), FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, fileName);
			startService(intent);
			return;
		}
		// Any other state
		else {
			return;
		}
	}

	/**
	 * Returns true when a delete was started or there was nothing on disk to remove; the real
	 * outcome of a delete arrives later as DELETED or an error broadcast. Returns false for a
	 * missing cache, an empty URI, a policy refusal or an entry that is not cached. The entry
	 * itself is kept, reset to READY and not complete.
	 */
	public final boolean deleteCache(final String uri) {
		// If there's no cache reference
		if (cache == null) return false;

		// Ignore bad input
		if (uri == null || uri.length() <= 0) return false;

		// Only allow cache deletion if the policy allows it
		if (!CachePolicy.isAllowed()) return false;

		// Check if the file to be deleted exists in the cache
		if (cache.isCached(uri)) {
			// Get the path for this entry
			final String outputPath = cache.getFilePath(uri);
			// Nothing to delete if the path is empty
			if (outputPath == null || outputPath.length() <= 0) return true;

			// If the file exists on the file system
			if (new File(outputPath).exists()) {
				// Delete the outputted file asynchronously
				final DeleteTask deleteTask = new DeleteTask(new
					DeleteTask.DeleteCallback() {
						// The cache field is read when the callback runs, so the update goes to
						// whichever map the service holds at that time, and to none once the
						// service is destroyed.
						@Override
						public void onResult(boolean result) {
							// If the deletion was successful
							if (result) {
								// Mark it as deleted in the cacheitem
								if (cache != null) {
									cache.setComplete(uri, false);
									cache.setState(uri, CacheItem.CacheState.READY);
								}
								// Broadcast the deletion
								broadcastDeleted(uri,outputPath);
							}
							else {
								// Broadcast an error
								broadcastError(uri, getString(R.string.unable_to_delete_file, outputPath));
							}
						}
					});
				// Deletion runs off the calling thread, so this method returns before the file is
				// gone.
				deleteTask.execute(outputPath);
			}
			// If it was already deleted
			else {
				// Clear its cache status info and mark as deleted
				cache.setComplete(uri, false);
				cache.setState(uri, CacheItem.CacheState.READY);
			}
		}
		else return false;

		return true;
	}

	/**
	 * Broadcasts a generic error
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CACHE_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The generic error carries an empty FILE extra, unlike the per-file error.
		intent.putExtra("com.telbevik.ellymangatsongs.extra.FILE", "");
		sendBroadcast(intent);
	}

	/**
	 * Broadcasts that a cached file was deleted
	 */
	private void broadcastDeleted(final String uri, final String path) {
		Intent intent = new Intent();
		intent.setAction("com.telbevik.ellymangatsongs.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		sendBroadcast(intent);
	}

	/**
	 * Broadcasts an error with a message for a file
	 */
	final void broadcastError(final String uri, final String message) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CACHE_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telbevik.ellymangatsongs.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.telbevik.ellymangatsongs.extra.FILE", uri);
		sendBroadcast(intent);
	}

	/**
	 * Broadcasts that a file is already in the cache
	 */
	final void broadcastAlreadyCached(final String uri, final String path, final boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.telbevik.ellymangatsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}

	/**
	 * Broadcasts a status change of a cache entry
	 */
	final void broadcastStatusChange(final String uri, final CacheItem.CacheState state) {
		// Create the intent
		Intent intent = new Intent();
		intent.setAction("com.telbevik.ellymangatsongs.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The state is sent by its enum name, so a receiver can turn it back with
		// CacheState.valueOf.
		intent.putExtra(EXTRA_STATUS, state.name());
		intent.putExtra("com.telbevik.ellymangatsongs.extra.FILE", uri);

		// Send broadcast
		sendBroadcast(intent);
	}

	/**
	 * Broadcasts that a download is in progress
	 */
	final void broadcastDownloading(final String uri, final String path) {
		Intent intent = new Intent();
		intent.setAction("com.telbevik.ellymangatsongs.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_TO_PATH,path);
		intent.putExtra(EXTRA_FROM_URI,uri);
		sendBroadcast(intent);
	}

	/**
	 * Broadcasts that a download is complete
	 */
	final void broadcastDownloadComplete(final String uri, final String path, final boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.telbevik.ellymangatsongs.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_TO_PATH, path);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}

	/**
	 * Broadcasts that the cache was loaded
	 */
	final void broadcastLoaded(final String filename) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_CACHE_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	/**
	 * Broadcasts that the cache was saved
	 */
	final void broadcastSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_CACHE_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	/**
	 * Broadcasts that saving or loading was cancelled
	 */
	final void broadcastCancelled(final String filename) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_CACHE_CANCELED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	/**
	 * Called when the service is destroyed; saves the cache file
	 */
	@Override
	public void onDestroy() {
		// Unregister the downloader broadcastreceiver
		if (downloaderReceiver != null) {
			// The receivers are unregistered before the final save, so no saver result for that
			// save reaches this instance.
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		// Unregister the saver broadcast receiver
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			// savingFilename is cleared before the final save, so the same-name check in saveCache
			// cannot skip it.
			savingFilename = "";
		}
		// Unregister the loader broadcast receiver
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// Save the audio cache file
		saveCache(cacheFile);
		// Clear the status listener reference
		if (cache != null) cache.setStatusListener(null);
		// After this, every delegating method returns its neutral default.
		cache = null;
	}

	/**
	 * Called when one of the binders requests unbinding
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}

	// Actions this service accepts
	public static final String ACTION_START = "com.telbevik.ellymangatsongs.AudioCache.action.START";
	public static final String ACTION_SET_ITEM = "com.telbevik.ellymangatsongs.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.telbevik.ellymangatsongs.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.telbevik.ellymangatsongs.AudioCache.action.DELETE";
	public static final String ACTION_SAVE_CACHE = "com.telbevik.ellymangatsongs.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.telbevik.ellymangatsongs.AudioCache.action.LOAD_CACHE";

	// Extras this service uses
	public static final String EXTRA_FILENAME = "com.telbevik.ellymangatsongs.extra.FILENAME";
	public static final String EXTRA_FROM_URI = "com.telbevik.ellymangatsongs.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.telbevik.ellymangatsongs.extra.TO_PATH";
	public static final String EXTRA_AUTOPLAY = "com.telbevik.ellymangatsongs.extra.AUTOPLAY";
	public static final String EXTRA_OVERWRITE = "com.telbevik.ellymangatsongs.extra.OVERWRITE";
	public static final String EXTRA_STATUS = "com.telbevik.ellymangatsongs.extra.STATUS";
	public static final String EXTRA_AUDIO_CACHE = "com.telbevik.ellymangatsongs.extra.AUDIO_CACHE";

	// Broadcast intents that AudioCacheService sends out
	public static final String BROADCAST_CACHE_SAVED = "com.telbevik.ellymangatsongs.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_CACHE_LOADED = "com.telbevik.ellymangatsongs.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_CACHE_CANCELED = "com.telbevik.ellymangatsongs.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_CACHE_ERROR = "com.telbevik.ellymangatsongs.AudioCache.broadcast.ERROR";
	public static final String FILENAME_DEFAULT = "com.telbevik.ellymangatsongs_cache.dat";
}
