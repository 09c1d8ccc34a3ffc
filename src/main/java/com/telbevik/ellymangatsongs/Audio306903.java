/*
 * An audio player screen that shows a track list in a RecyclerView, drives a bound AudioService
 * through start-service intents, and mirrors its state in play and pause buttons, a seek bar and a
 * time label. The playlist comes either straight from string-array resources or, when
 * Playlist.isExpandable says so, from Audio306903_PlaylistManager, which loads, expands and saves
 * it as a JSON file and answers with broadcasts that PlaylistManagerReceiver turns into a new
 * adapter and a synced service playlist. onStart binds the audio and cache services and registers
 * three receivers, and onStop undoes each of these, so the service fields and receivers are live
 * only between those calls. Shuffle and repeat modes are kept in shared preferences and pushed to
 * both the activity's playlist and the service's. A per-track context menu sets ringtones, shares,
 * fetches metadata through async tasks shown in two managed dialogs, and drives the download
 * cache.
 */
package com.telbevik.ellymangatsongs;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telbevik.ellymangatsongs.AudioService.PlayerState;
import com.telbevik.ellymangatsongs.CacheItem.CacheState;
import com.telbevik.ellymangatsongs.Playlist.RepeatMode;
import com.telbevik.ellymangatsongs.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the player buttons and as the adapter's select and context-menu
 * callback, so list rows and toolbar controls lead into the same playTrackAt and service-intent
 * paths and share the playlist and audioService fields.
 */
public class Audio306903 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.TrackSelectListener, AudioListAdapter.TrackMenuListener {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies the service's broadcasts to the controls, but only while the activity's playlist is
	 * the one the service runs; otherwise every broadcast is dropped, so another playlist's
	 * progress or title never shows on this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.telbevik.ellymangatsongs.broadcast.STATE_CHANGED".equals(action)) {
					final String stateName = intent
							.getStringExtra("com.telbevik.ellymangatsongs.extra.STATE");
					intent.getIntExtra(
							"com.telbevik.ellymangatsongs.extra.PLAYER_TYPE", 0);
					final PlayerState state;
					try {
						state = PlayerState.valueOf(stateName);
					} catch (IllegalArgumentException | NullPointerException e) {
						// A missing STATE extra or one that names no PlayerState is ignored.
						return;
					}
					switch (state) {
					case Playing:
						// Playing refreshes the maximum, the position and the one-second updater
						// through updateSeekBar, and swaps play for pause.
						updateSeekBar();
						updatePlayPauseButtons(true);

						// The blink runnable toggles visibility, so after stopping it the label is
						// forced back to VISIBLE in case the blink stopped on its invisible phase.
						if ((blinkHelper != null) && (currentTimeView != null)) {
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);

						// A pause starts blinking the current time; the Playing, Stopped and
						// Preparing branches stop it again.
						if (blinkHelper != null) {
							blinkHelper.start();
						}
						break;
					case Stopped:
						// The seek bar field is cleared in onStop, so it is looked up again before
						// it is reset to zero.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);

						if ((blinkHelper != null) && (currentTimeView != null)) {
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// The title is blanked only when it is not already the no-track text, so a
						// stop keeps that placeholder rather than emptying it; a null statusText
						// is left alone too.
						if ((statusText != null)
								&& (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					// Preparing shows the service's now-playing text and the pause button before
					// the track starts, and resets the position to 0:00 so the previous track's
					// time does not linger while the new one loads.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						if ((blinkHelper != null) && (currentTimeView != null)) {
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					default:
						break;
					}

					// Each state change handled above redraws all rows, so the list reflects the
					// new player state; the other actions update only the controls.
					final RecyclerView.Adapter<?> adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.telbevik.ellymangatsongs.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (seekBar != null) {
						// The position shares units with the seek bar's maximum, which
						// updateSeekBar sets from getDuration, and with TimeFormatter's input; a
						// missing extra counts as 0.
						final int currentPosition = intent.getIntExtra(
								"com.telbevik.ellymangatsongs.extra.SEEK_POSITION", 0);

						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
				} else if ("com.telbevik.ellymangatsongs.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String text = intent
							.getStringExtra("com.telbevik.ellymangatsongs.extra.NOW_PLAYING_TEXT");
					// An empty or missing text shows the no-track placeholder. A real title is
					// replaced by an empty one while the service is stopped and the title is not
					// already the placeholder, which matches what the Stopped branch does, so a
					// late text broadcast does not bring back a stopped track's title.
					if ((text == null) || (text.length() == 0)) {
						text = getString(R.string.no_track);
					} else if ((audioService != null)
							&& (audioService.getState() == PlayerState.Stopped)
							&& (statusText != null)
							&& (!statusText.equals(getString(R.string.no_track)))) {
						text = "";
					}

					setTrackTitle(text);
				} else if ("com.telbevik.ellymangatsongs.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.telbevik.ellymangatsongs.broadcast.ERROR".equals(action)) {
					// An error message replaces the title; a broadcast without the message extra
					// changes nothing.
					final String errorMessage = intent
							.getStringExtra("com.telbevik.ellymangatsongs.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Walks the playlist off the main thread to bring each cached item's state in line with the
	 * cache policy and the player, and returns whether anything changed so that onPostExecute
	 * redraws the list only then. The activity field is dereferenced without a check, so it has to
	 * be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		Audio306903 activity;

		@Override
		protected final Boolean doInBackground(Object[] params) {
			boolean changed = false;

			// Without a playlist or a bound cache service there is nothing to sync, and the result
			// is false.
			if ((activity.playlist == null) || (activity.cacheService == null)) {
				return Boolean.valueOf(changed);
			}

			// Both policy flags are read once, so every item in this pass is judged against the
			// same settings even if they change meanwhile.
			final boolean wifiOnly = CachePolicy.isWifiOnly();
			final boolean downloadsAllowed = CachePolicy.isMobileAllowed();
			if (activity.audioService != null) {
				// currentIsActive tells whether the service runs this same playlist; only then can
				// an item here be the one playing, and AudioItem.empty() stands in so that matches
				// is false for every item.
				final boolean currentIsActive = activity.playlist
						.isSameAs(activity.audioService.getPlaylist());
				// Outside the running playlist no item counts as current
				final AudioItem currentItem = currentIsActive ? activity.audioService
						.getCurrentItem() : AudioItem.empty();

				// Sync the cache states of all items with the settings and the
				// player state
				final int itemCount = activity.playlist.size();
				// The loop checks isCancelled on each step, so the cancel in onStop ends the pass
				// early; items already changed keep their new state.
				for (int i = 0; (i < itemCount) && (!isCancelled()); ++i) {
					final AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}

					final String trackUrl = item.uri;
					final boolean isCurrent = item.matches(currentItem);
					if (activity.cacheService.isCached(trackUrl)) {
						final CacheItem cacheItem = activity.cacheService
								.getItem(trackUrl);

						// Clear force download flag if no longer relevant
						if (cacheItem.downloaded
								&& !(wifiOnly && activity
										.isCachedFileAvailable(trackUrl))) {
							// The downloaded flag survives only when Wi-Fi-only is set and the
							// file is already on disk. For example, wifiOnly false clears it for
							// any downloaded item, and wifiOnly true with no file at the cache
							// path clears it as well.
							activity.cacheService.setComplete(trackUrl, false);
							changed = true;
						}

						// Start queued download if now allowed
						final CacheState currentState = cacheItem.state;
						// A queued item is handed to the cache only if mobile downloads are
						// allowed, the item is downloadable and it is not a live stream; the two
						// false arguments are the ones the plain download entry (group 12) passes,
						// whose intent fallback sends AUTOPLAY false.
						if (downloadsAllowed && (currentState == CacheState.QUEUED)) {
							if (item.isDownloadable()) {
								if (!item.type.isLiveStream()) {
									activity.cacheService.download(item.uri,
											false, false);
								}
							}
						} else if ((currentState == CacheState.PLAYING)
								|| (currentState == CacheState.STREAMING)) {
							// Not playing anymore
							if (!currentIsActive) {
								activity.cacheService.setState(trackUrl,
										CacheState.STOPPED);
								changed = true;
							} else if (!isCurrent) {
								activity.cacheService.setState(trackUrl,
										CacheState.STOPPED);
								changed = true;
							}
						}
					}

					// The current item of the running playlist is marked from the service:
					// STREAMING or PLAYING while it plays, PAUSED while paused, and left as it is
					// otherwise. This sits outside the isCached check, so it runs even for items
					// the cache has not recorded.
					if (isCurrent && currentIsActive) {
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.cacheService.setState(trackUrl,
										CacheState.STREAMING);
								changed = true;
							} else {
								activity.cacheService.setState(trackUrl,
										CacheState.PLAYING);
								changed = true;
							}
						} else if (activity.audioService.isPaused()) {
							activity.cacheService.setState(trackUrl, CacheState.PAUSED);
							changed = true;
						}
					}
				}
			} else {
				// Without the player only the force download flags are checked
				final int itemCount = activity.playlist.size();
				for (int i = 0; (i < itemCount) && (!isCancelled()); ++i) {
					final AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						final String trackUrl = item.uri;
						if (activity.cacheService.isCached(trackUrl)
								&& activity.cacheService.getItem(trackUrl).downloaded
								&& !(wifiOnly && activity
										.isCachedFileAvailable(trackUrl))) {
							activity.cacheService.setComplete(trackUrl, false);
							changed = true;
						}
					}
				}
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changedResult) {
			// A task cancelled in onStop does not redraw the list, and a pass that changed nothing
			// leaves the adapter alone.
			if (!isCancelled()) {
				if (changedResult.booleanValue()) {
					if (activity.recyclerView != null) {
						final RecyclerView.Adapter<?> adapter = activity.recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Turns the playlist manager's broadcasts into a new activity playlist: LOADED and EXPANDED
	 * install the manager's current playlist, NOT_LOADED starts an expansion from resources
	 * instead, and ERROR stops the refresh spinner when expansion failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.telbevik.ellymangatsongs.Audio306903.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// The service's playlist is only replaced if it has none or
				// already runs this playlist
				boolean replacePlaylist = true;
				if ((audioService == null)
						|| ((audioService.getPlaylist() != null) && !audioService
								.getPlaylist().isSameAs(playlist))) {
					// replacePlaylist is decided before playlist is reassigned, so it compares
					// against the old activity playlist. A null service also gives false, which
					// keeps the setPlaylist call further down from running on null.
					replacePlaylist = false;
				}

				// The modes are read before the switch and copied onto the loaded playlist, so the
				// stored shuffle and repeat choice wins over whatever the file recorded.
				final RepeatMode savedRepeatMode = getRepeatMode();
				final ShuffleMode savedShuffleMode = getShuffleMode();
				final Playlist currentPlaylist = Audio306903_PlaylistManager
						.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					// syncServicePlaylist moves the new list's current index to the running track
					// before the adapter is rebuilt, so the highlighted row matches playback.
					syncServicePlaylist(playlist);

					setupAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded playlist is written back at once; savePlaylist also makes it the
					// manager's current playlist again.
					savePlaylist();

					if (replacePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updateSeekBar();

					// If the service is paused on this playlist, the time label starts blinking as
					// it would on a Paused broadcast.
					if ((audioService != null) && isPlayingCurrentPlaylist()
							&& (audioService.getState() == PlayerState.Paused)) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			} else if ("com.telbevik.ellymangatsongs.Audio306903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved file: the playlist is built from the resource arrays instead,
				// and the result comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.telbevik.ellymangatsongs.Audio306903.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean replacePlaylist = true;
				if ((audioService == null)
						|| ((audioService.getPlaylist() != null) && !audioService
								.getPlaylist().isSameAs(playlist))) {
					// Same replacement rule as for LOADED. Unlike LOADED, the expanded playlist is
					// not saved here, because expandPlaylist already asks the manager to save
					// after expanding.
					replacePlaylist = false;
				}

				final RepeatMode savedRepeatMode = getRepeatMode();
				final ShuffleMode savedShuffleMode = getShuffleMode();
				final Playlist currentPlaylist = Audio306903_PlaylistManager
						.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);

					setupAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (replacePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// The spinner stops even when the manager had no current playlist to install.
				stopRefreshAnimation();
			} else if ("com.telbevik.ellymangatsongs.Audio306903.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.telbevik.ellymangatsongs.Audio306903.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				final String status = intent
						.getStringExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra must be the exact name of a PlaylistStatus constant, or
					// valueOf throws.
					final PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
					switch (statusEnum) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	private static boolean enabledFlag = true;

	private static ParentChecker parentNavigator = new ParentChecker();

	/**
	 * Background applied to the music controls once the toolbar swatch arrives.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle; it is saved in the instance state and compared with the
	 * no-track string to decide whether a stop blanks the title.
	 */
	private String statusText;
	/**
	 * Set when playerConnection connects and cleared in onDestroy; broadcasts and clicks can
	 * arrive before binding, which is why its uses check it for null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Bound in onStart through cacheConnection. While it is null, the download and delete menu
	 * actions fall back to start-service intents aimed at AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/** The content view of the track info dialog */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info description, captured in onSaveInstanceState and reapplied
	 * after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown in the track info dialog; a null or empty value hides the matching heading,
	 * divider line and text view.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/** The track whose info is being retrieved */
	AudioItem trackInfoItem;
	/** The task retrieving the track info */
	MetadataTask trackInfoTask;
	/**
	 * A URI whose HTML info is not fetched again: hasNewHtml is false for it, so a live stream
	 * with this URI shows the empty metadata result at once. It is kept across recreation under
	 * its own bundle key.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resources describe a playlist the manager has to expand; the playlist is then
	 * loaded and saved through Audio306903_PlaylistManager and the refresh action is offered.
	 */
	private boolean playlistExpandable;
	/** Start playback of the first track once the playlist is ready. */
	private boolean restartPlaybackPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action, whose expanded action view serves as the progress spinner; null until
	 * the options menu is created, and also when no refresh is needed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the menu existed so onCreateOptionsMenu can start
	 * it; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible; restored from the bundle so the
	 * dialog content survives rotation.
	 */
	boolean showingTrackInfo;

	/**
	 * -1 means not resolved yet; onCreate asks AppColors for it once.
	 */
	int themeColor = -1;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio306903_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private Playlist playlist;
	/**
	 * The pending ringtone, notification or alarm request and the track it targets, kept while
	 * permission dialogs and the settings screen are open; -1 in both means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestTrackIndex = -1;
	private CacheController cacheRef;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, so quick mode changes replace the message on screen instead
	 * of queueing several.
	 */
	private Toast toast = null;
	/**
	 * Starting tints; applyThemeColors replaces both before the controls are tinted.
	 */
	private int toolbarIconColor = 0xdfffffff;
	private int inactiveIconColor = 0xdfffffff;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * serviceStarting is set when bindService is called and serviceBound when the connection
	 * arrives. onStop unbinds if either is set, so a bind that is still pending is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Phase of the paused-time blink, flipped on each BlinkHelper tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from background callbacks
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int lastDisplayRotation = -1;

	/**
	 * Builds the share text for a track. With a title, the artist, album and year follow in
	 * parentheses: title "Rain", no artist, album "Gold", year "1990" gives "Rain (Gold, 1990)".
	 * When isUrl() is true, the URI is added after a space. Without a title only the URI is
	 * used. The result is always wrapped in the listening_to string.
	 */
	private String formatTrackDescription(AudioItem item) {
		String description = "";
		if (item != null) {
			description = item.title;
			if ((description != null) && (description.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				if (hasArtist || hasAlbum || hasYear) {
					description += " (";
					if (hasArtist) {
						description += artist;
						if (hasAlbum) {
							description += ", " + album;
						}

						if (hasYear) {
							description += ", " + year;
						}
					} else {
						if (hasAlbum) {
							description += album;
							if (hasYear) {
								description += ", " + year;
							}
						} else {
							if (hasYear) {
								description += year;
							}
						}
					}
					description += ")";
				}

				if (item.isUrl()) {
					if (description.length() > 0) {
						description += " ";
					}

					description += item.uri;
				}
			} else {
				final String entryUrl = item.uri;
				if ((entryUrl != null) && (entryUrl.length() > 0)) {
					// Use at least the URL
					description = item.uri;
				} else {
					description = "";
				}
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Runs a ringtone, notification or alarm action once writing to storage is allowed. The action
	 * and track are stored first because the permission result only carries the request code; with
	 * access already granted the action runs at once and the pending pair is cleared.
	 */
	private void setMediaWithPermission(int actionType, int trackIndex) {
		permissionRequestCode = actionType;
		permissionRequestTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When Android asks for a rationale, the request is made only after the user
				// confirms; declining or cancelling clears the pending pair.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									final DialogInterface dialog, final int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The action type doubles as the request code, which
									// onRequestPermissionsResult switches on to pick the sound
									// type.
									ActivityCompat.requestPermissions(
											Audio306903.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											permissionRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									permissionRequestCode = -1;
									permissionRequestTrackIndex = -1;
									break;
								default:
									permissionRequestCode = -1;
									permissionRequestTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(
									final DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionRequestTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(Audio306903.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						actionType);
			}
		} else {
			switch (actionType) {
			case PERM_REQUEST_RINGTONE:
				setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERM_REQUEST_NOTIFICATION:
				setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERM_REQUEST_ALARM:
				setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			permissionRequestCode = -1;
			permissionRequestTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to read the JSON file, passing timeout as the maximum age in
	 * milliseconds, for example 86400000 for one day. The answer arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long timeout) {
		// Try to read the existing playlist file
		final Intent replaceIntent = new Intent(
				"com.telbevik.ellymangatsongs.Audio306903.PlaylistManager.action.LOAD", null, this,
				Audio306903_PlaylistManager.class);
		replaceIntent
				.putExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.FILENAME",
						"Audio306903_playlist.json");
		replaceIntent.putExtra(
				"com.telbevik.ellymangatsongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
				timeout);
		// Results return as broadcasts
		startService(replaceIntent);
	}

	/**
	 * Ends the fetch before the item's own title and description are shown: the task and the
	 * item it was fetching for are dropped, so the bundle no longer records a fetch in progress.
	 */
	void endTrackInfoFetch() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * Opens the track info window scrolled to the top.
	 */
	void configureTrackInfoWindow() {
		trackInfoScrollY = 0;
	}

	/**
	 * Turns null track info fields into empty ones, so the dialog hides their sections.
	 */
	void formatTrackInfo() {
		trackInfoTitle = (trackInfoTitle != null) ? trackInfoTitle : "";
		trackInfoArtist = (trackInfoArtist != null) ? trackInfoArtist : "";
		trackInfoAlbum = (trackInfoAlbum != null) ? trackInfoAlbum : "";
		trackInfoYear = (trackInfoYear != null) ? trackInfoYear : "";
		trackInfoShoutcast = (trackInfoShoutcast != null) ? trackInfoShoutcast : "";
		trackInfoDescription = (trackInfoDescription != null) ? trackInfoDescription : "";
	}

	/**
	 * Called with a fetched result; it drops the pending fetch at once, then fills the dialog
	 * texts and shows the dialog through the handler on the main thread. A null or empty result
	 * leaves only the item's title and description.
	 */
	void showTrackInfo(final AudioItem item, final MetadataResult data) {
		trackInfoTask = null;
		trackInfoItem = null;

		// Update the GUI from the main thread
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(SHOW_WAITING_FOR_TRACK_ENTRY_DIALOG);

					if ((data != null) && (data != MetadataResult.empty())) {
						final String lineSeparator = System
								.getProperty("line.separator");

						if (data.getTitle().length() > 0) {
							// A stream title from the metadata goes under the item title after a
							// blank line; for example, item title Radio with stream title Song
							// gives Radio, an empty line, then Song.
							trackInfoTitle = (item.title
									+ lineSeparator + lineSeparator + data.getTitle());
						} else {
							trackInfoTitle = item.title;
						}

						// A non-zero status shows the online text, zero the offline one.
						String status = (data.status != 0) ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline);

						// The Shoutcast section lists status, current and unique listeners, peak,
						// maximum and bitrate, one per line.
						trackInfoShoutcast = (status
								+ lineSeparator
								+ getString(
										R.string.metadata_current_listeners,
										data.currentListeners,
										data.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners,
										data.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners,
										data.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate, data.bitrate));
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always cleared here, so their sections are hidden
					// in this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(SHOW_TRACK_INFO_DIALOG);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE tints the icon with the active color; any other mode restores the shuffle drawable
	 * and uses the inactive color.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (shuffleMode) {
			case SHUFFLE:
				shuffle.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				shuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(inactiveIconColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity playlist and to the service's playlist, shuffling
	 * each when shuffle is turned on, then stores it under PLAYLIST_MODE, which getShuffleMode
	 * reads back.
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String text) {
		// Update the temporary playlist and then the service's playlist
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// The service's list is reshuffled only when it is not already in the same order
				// as the activity playlist, or when there is no activity playlist.
				if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);

		// Store in preferences
		SharedPreferences audioPrefs = getSharedPreferences(
				"com.telbevik.ellymangatsongs.AudioActivity",
				Context.MODE_PRIVATE);
		if (audioPrefs != null) {
			SharedPreferences.Editor editor = audioPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes before returning, so a reading that follows sees the new mode.
				editor.commit();
			}
		}

		if ((text != null) && (text.length() > 0)) {
			showToast(text);
		}
	}

	/**
	 * ALL_TRACKS and ONE_TRACK are tinted with the active color, ONE_TRACK with the repeat-one
	 * drawable; OFF gets the plain repeat drawable in the inactive color.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			switch (repeatMode) {
			case ALL_TRACKS:
				repeatImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(
						ThemeAttributes.getColor(this, R.attr.colorPrimary));
				repeatImage.setColorFilter(toolbarIconColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatImage.setColorFilter(toolbarIconColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
			default:
				repeatImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(inactiveIconColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Unlike shuffle, repeat goes to the service through audioService.setRepeatMode rather than by
	 * setting a field on the service's playlist, and nothing is reshuffled.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String text) {
		// Update the service's playlist and then the temporary playlist
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		// Store in preferences
		SharedPreferences audioPrefs = getSharedPreferences(
				"com.telbevik.ellymangatsongs.AudioActivity",
				Context.MODE_PRIVATE);
		if (audioPrefs != null) {
			SharedPreferences.Editor editor = audioPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((text != null) && (text.length() > 0)) {
			showToast(text);
		}
	}

	/**
	 * The same listener handles OK and Cancel and tells them apart by its which argument; back or
	 * a touch outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(String text,
			DialogInterface.OnClickListener buttonListener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this).setMessage(text)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener);
		alert.create().show();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The flag is ANDed with isPlayingCurrentPlaylist, so while the service plays another
		// playlist this screen still offers play; exactly one of the two buttons is visible after
		// each call.
		isPlaying = (isPlaying && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for any non-null URI other than lastBadHtml; a null URI is never fetched.
	 */
	private boolean hasNewHtml(final String url) {
		return ((url != null) && (!url.equals(lastBadHtml)));
	}

	/**
	 * Looks for the file at the cache service's path for this URL; false without a bound cache
	 * service or for a null or empty URL.
	 */
	private boolean isCachedFileAvailable(final String url) {
		return (cacheService != null) && (url != null) && (url.length() > 0)
				&& new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * Hands newPlaylist to the service, first carrying over the running track and player state
	 * when the service already runs an equal playlist. If the service's list is neither identical
	 * to the activity's playlist field nor the same as newPlaylist, the method returns without
	 * touching the service, so another playlist keeps playing.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// Find the running track in the new playlist
					int playlistIndex = servicePlaylist.getCurrentIndex();
					if ((playlistIndex == -1)
							|| !AudioItem.same(servicePlaylist.getItem(playlistIndex),
									audioService.getCurrentItem())) {
						final AudioItem runningItem = audioService.getCurrentItem();
						if (runningItem != null) {
							playlistIndex = newPlaylist.indexOf(runningItem);
							if (playlistIndex == -1) {
								playlistIndex = newPlaylist.indexOf(runningItem.uri);
							}
						} else {
							playlistIndex = -1;
						}
					}

					// An index that is not valid leaves newPlaylist's own current index in place.
					if (newPlaylist.isValidIndex(playlistIndex)) {
						newPlaylist.setCurrentIndex(playlistIndex);
					}
				}
				// The player state is copied so later reads of playerState, such as in
				// saveListPosition, see the service's state.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached when the service had no playlist or the lists match; retryCount is reset
			// whenever the service gets a playlist here.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Setting system sounds needs write-settings access from API 23 on, as canWriteSettings
	 * checks. OK opens the system screen for this package, and onActivityResult resumes with the
	 * stored action and track.
	 */
	private void requestWriteSettingsPermission(final int actionType,
			final int trackIndex) {
		permissionRequestCode = actionType;
		permissionRequestTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog,
							final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent settingsIntent = new Intent(
									android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							settingsIntent.setData(Uri
									.parse("package:com.telbevik.ellymangatsongs"));
							startActivityForResult(settingsIntent,
									WRITE_SETTINGS_REQUEST_CODE);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							permissionRequestTrackIndex = -1;
							break;
						default:
							permissionRequestCode = -1;
							permissionRequestTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionRequestTrackIndex = -1;
					}
				});
	}

	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A value of -1 takes the toolbar theme's primary text color, while any other value is used as
	 * the active color directly. The inactive color is the theme's secondary text color derived
	 * from the active one, or the active color itself when no toolbar theme is set.
	 */
	private void applyThemeColors(int iconColor) {
		if (iconColor == -1) {
			int toolbarTheme = ThemeAttributes.getResourceId(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarIconColor = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.getThemedContext(this, toolbarTheme));
			}
		} else {
			toolbarIconColor = iconColor;
		}
		inactiveIconColor = toolbarIconColor;
		int toolbarTheme = ThemeAttributes.getResourceId(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveIconColor = ThemeAttributes.getSecondaryTextColor(
					ThemeAttributes.getThemedContext(this, toolbarTheme), toolbarIconColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(toolbarIconColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(toolbarIconColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			// Shuffle and repeat start in the inactive color here.
			shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(toolbarIconColor);
		}
	}

	/**
	 * Checks storage, playlist, index and type before handing the item and the playlist folder to
	 * SetRingtoneService; each failure ends in a long toast instead. Live streams are refused, and
	 * ringtones also need a phone radio, while notification and alarm sounds do not.
	 */
	private void setRingtoneOrSound(final int trackIndex,
			final int ringtoneType) {
		final String storageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				// An out-of-range index, such as -1 after a cleared request, yields null and the
				// could-not-get-item toast.
				final AudioItem entry = (playlist.isValidIndex(trackIndex))
						? playlist.getItem(trackIndex) : null;

				if (entry != null) {
					if (entry.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if ((hasPhoneRadio())
							|| (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
						final Intent setIntent = new Intent(this,
								SetRingtoneService.class);

						setIntent
								.putExtra(
										"com.telbevik.ellymangatsongs.SetRingtoneService.AUDIO_ITEM",
										entry);
						setIntent
								.putExtra(
										"com.telbevik.ellymangatsongs.SetRingtoneService.AUDIO_FOLDER",
										playlist.folder);
						setIntent
								.putExtra(
										"com.telbevik.ellymangatsongs.SetRingtoneService.RINGTONE_TYPE",
										ringtoneType);
						startService(setIntent);
					} else {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the activity playlist to index, pushes it to the service and starts playback with
	 * TRACK_INDEX. The item check reads the adapter, so an index with no row plays nothing, and
	 * without a bound service nothing happens either.
	 */
	private void playTrackAt(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(index);
		}

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setCompleted(false);
				Intent playIntent = new Intent(
						audioService.getPlayAction(), null, this,
						audioService.getClass());
				playIntent.putExtra("com.telbevik.ellymangatsongs.extra.TRACK_INDEX",
						index);
				startService(playIntent);
				// Dropping the title view makes the next updateSeekBar fetch it again and set the
				// now-playing text.
				trackTitleView = null;

				// If the binding was lost, binding again with the play intent leads to
				// updateSeekBar through onServiceConnected; otherwise the seek bar is refreshed
				// now.
				if (!serviceBound) {
					serviceStarting = true;
					bindService(playIntent, playerConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label; any other type throws, so callers pass only the
	 * three constants.
	 */
	private String getTypeName(int ringtoneType) {
		String typeName;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: "
					+ ringtoneType);
		}

		return typeName;
	}

	/**
	 * Keeps statusText in step with the view, so the title survives recreation through
	 * onSaveInstanceState.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Registers a builder-made playlist carrying only id, modes and class name with the manager as
	 * its current playlist, then asks the manager to expand the four resource arrays into it and
	 * save it to the JSON file. The result arrives as PLAYLIST_EXPANDED, and the spinner runs
	 * meanwhile.
	 */
	private void expandPlaylist() {
		final Intent expandIntent = new Intent(
				"com.telbevik.ellymangatsongs.Audio306903.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio306903_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio306903/playlist_789702_702461_306903";
		builder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio306903_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent
				.putExtra(
						"com.telbevik.ellymangatsongs.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio306903_track_files);
		expandIntent
				.putExtra(
						"com.telbevik.ellymangatsongs.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio306903_track_titles);
		expandIntent
				.putExtra(
						"com.telbevik.ellymangatsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio306903_track_descriptions);
		expandIntent
				.putExtra(
						"com.telbevik.ellymangatsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio306903_track_types);
		expandIntent
				.putExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.FILENAME",
						"Audio306903_playlist.json");
		expandIntent.putExtra(
				"com.telbevik.ellymangatsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
	 * saved by saveListPosition. A pending restart starts track 0 when the service is stopped, or
	 * paused on another playlist, and is cleared either way.
	 */
	private void setupAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio306903));
			} else {
				AudioListAdapter adapter = (AudioListAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (restartPlaybackPending && (playlist != null)
					&& (audioService != null)) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
				restartPlaybackPending = false;
			}
		}
	}

	/* Get the repeat mode from settings; without a setting, from the playlist or the audio service */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences audioPrefs = getSharedPreferences(
				"com.telbevik.ellymangatsongs.AudioActivity",
				Context.MODE_PRIVATE);
		if (audioPrefs != null) {
			// valueOf throws if the stored name matches no constant. With no stored value OFF
			// is used, so the fallbacks below only apply when no preferences are returned.
			repeatMode = RepeatMode.valueOf(
					audioPrefs.getString("REPEAT_MODE",
							RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences audioPrefs = getSharedPreferences(
				"com.telbevik.ellymangatsongs.AudioActivity",
				Context.MODE_PRIVATE);
		if (audioPrefs != null) {
			// As with repeat, a stored name that is not a constant throws, and a missing one gives
			// SEQUENTIAL.
			shuffleMode = Playlist.ShuffleMode.valueOf(
					audioPrefs.getString(
							"PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL
									.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, for example when one
	 * row is taller than the list; the playlist's player state and current index are stored as
	 * well.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int currentPosition = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (currentPosition == RecyclerView.NO_POSITION) {
				currentPosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentPosition);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		return ((audioService != null) && (playlist != null) && (playlist
				.isSameAs(audioService.getPlaylist())));
	}

	/**
	 * Below API 23 there is no runtime check for this access, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean returnValue = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			returnValue = (Settings.System.canWrite(this));
		}

		return returnValue;
	}

	/**
	 * Counts a radio as present when no TelephonyManager is returned; only PHONE_TYPE_NONE counts
	 * as none.
	 */
	private boolean hasPhoneRadio() {
		boolean hasRadio = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				hasRadio = false;
			}
		}

		return hasRadio;
	}

	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			// Expanding the refresh item's action view shows its progress view.
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			// Started once the options menu is created
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Pulls duration, position and title from the service and wires the seek listener; the bar is
	 * disabled unless the service runs this playlist. While playing it posts progressUpdater,
	 * which reposts itself every 1000 ms until playback stops.
	 */
	private void updateSeekBar() {
		// Looked up on every call, since onStop drops the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && (isPlayingCurrentPlaylist())) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					// -1 from the service means no position yet; the bar and label then show zero.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter
								.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter
								.format(totalTime));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only user drags seek; the setProgress calls from broadcasts and the
						// updater arrive with fromUser false and would otherwise feed back into
						// seekTo. A drag while another playlist runs only updates the label.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService
											.seekTo(progress);
								}
								setCurrentTime(TimeFormatter
										.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The manager reads the playlist from its static current-playlist slot rather than from the
	 * intent, so the slot is set right before the request.
	 */
	private void savePlaylist() {
		final Intent saveIntent = new Intent(
				"com.telbevik.ellymangatsongs.Audio306903.PlaylistManager.action.SAVE", null, this,
				Audio306903_PlaylistManager.class);
		saveIntent.putExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.FILENAME",
				"Audio306903_playlist.json");
		Audio306903_PlaylistManager.setCurrentPlaylist(playlist);

		// Results return as broadcasts
		startService(saveIntent);
	}

	@Override
	public final void onTrackSelected(int index) {
		// Negative indexes are ignored.
		if (index >= 0) {
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Adds entries whose group id picks the action in onContextItemSelected and whose item id is
	 * the track index. The info entry is offered only for a non-null item, and the ringtone entry
	 * also needs a phone radio.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneRadio()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentNavigator.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Builds the two managed dialogs; their content is filled in onPrepareDialog each time they
	 * are shown. Dismissing the info dialog clears showingTrackInfo, so it is not restored after
	 * recreation.
	 */
	@Override
	protected Dialog onCreateDialog(final int type) {
		Dialog result = null;
		switch (type) {
		case SHOW_TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			result = new AlertDialog.Builder(this).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(
								final DialogInterface dialog, final int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(
								final DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case SHOW_WAITING_FOR_TRACK_ENTRY_DIALOG:
			ProgressDialog pdlog = new ProgressDialog(this);
			pdlog.setMessage(getString(R.string.getting_track_info));
			pdlog.setIndeterminate(true);
			// Cancelling the wait stops the running fetch and removes the dialog, so the next
			// request builds a fresh one; with no task running the dialog is only cancelled.
			pdlog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(SHOW_WAITING_FOR_TRACK_ENTRY_DIALOG);
					}
				}
			});
			result = pdlog;
			break;
		default:
			break;
		}

		if (result == null) {
			result = super.onCreateDialog(type);
		}

		return result;
	}

	/**
	 * Back from the write-settings screen: with access now granted, the stored action continues
	 * through the storage permission step; otherwise the pending pair is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		case WRITE_SETTINGS_REQUEST_CODE:
			if (canWriteSettings()) {
				if ((permissionRequestCode != -1)
						&& (permissionRequestTrackIndex != -1)) {
					setMediaWithPermission(permissionRequestCode,
							permissionRequestTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionRequestTrackIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play sends the activity playlist to the service first, so pressing play on a
					// screen whose playlist is not running switches playback to it at its current
					// index, or at 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent playIntent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());
					playIntent.putExtra(
							"com.telbevik.ellymangatsongs.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra(
							"com.telbevik.ellymangatsongs.extra.PLAYER_TYPE",
							0);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// With the service on this playlist, prev and next go to the service; otherwise
				// only the list's current index moves and the rows redraw, and no playback starts.
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(
							audioService.getPrevAction(), null, this,
							audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter<?> adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist
							.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter<?> adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between its two modes, each with a toast.
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id carries the track index and the group the action, as set in
	 * onCreateTrackContextMenu; id -1 and unknown groups go to the superclass. Groups 1 to 3 first
	 * need write-settings access and then storage access before a sound is set.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean returnValue = true;
		final int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			returnValue = super.onContextItemSelected(item);
		} else {
			final int group = item.getGroupId();
			switch (group) {
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setMediaWithPermission(PERM_REQUEST_RINGTONE, trackIndex);
					} else {
						requestWriteSettingsPermission(PERM_REQUEST_RINGTONE, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setMediaWithPermission(PERM_REQUEST_NOTIFICATION, trackIndex);
					} else {
						requestWriteSettingsPermission(PERM_REQUEST_NOTIFICATION, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setMediaWithPermission(PERM_REQUEST_ALARM, trackIndex);
					} else {
						requestWriteSettingsPermission(PERM_REQUEST_ALARM, trackIndex);
					}
				}
				break;
			case 4:
				// Share
				if (shareMenuEnabled) {
					Intent shareIntent = null;

					if (playlist != null) {
						final AudioItem entry = playlist.getItem(trackIndex);
						if (entry != null) {
							String description = formatTrackDescription(entry);
							if (description.length() == 0) {
								description = getString(R.string.listening_to,
										AppColors.getName(this, themeColor));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent
									.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				// Get track info
				if (playlist != null) {
					final AudioItem entry = playlist.getItem(trackIndex);
					if (entry != null) {
						entry.type.isLiveStream();
						// trackInfoItem has to be set before showDialog, because onPrepareDialog
						// reads it to choose and start the fetch task.
						trackInfoItem = entry;
						showDialog(SHOW_WAITING_FOR_TRACK_ENTRY_DIALOG);
					}
				}
				break;
			case 11:
				// Download and play
				if (playlist != null) {
					final AudioItem entry = playlist.getItem(trackIndex);
					if (entry != null) {
						// The checks match those of the sync task. Without a bound cache service
						// the request goes as a DOWNLOAD intent to AudioCacheService, with
						// AUTOPLAY true for this entry.
						if (entry.isDownloadable()) {
							if (!entry.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService
											.download(entry.uri, false, true);
								} else {
									final Intent cacheIntent = new Intent(
											"com.telbevik.ellymangatsongs.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									cacheIntent
											.putExtra(
													"com.telbevik.ellymangatsongs.extra.FROM_URI",
													entry.uri);
									cacheIntent
											.putExtra(
													"com.telbevik.ellymangatsongs.extra.AUTOPLAY",
													true);
									startService(cacheIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
				}
				break;
			case 12:
				// Download
				if (playlist != null) {
					final AudioItem entry = playlist.getItem(trackIndex);
					if (entry != null) {
						if (entry.isDownloadable()) {
							if (!entry.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(entry.uri,
											false, false);
								} else {
									final Intent cacheIntent = new Intent(
											"com.telbevik.ellymangatsongs.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									cacheIntent
											.putExtra(
													"com.telbevik.ellymangatsongs.extra.FROM_URI",
													entry.uri);
									cacheIntent
											.putExtra(
													"com.telbevik.ellymangatsongs.extra.AUTOPLAY",
													false);
									startService(cacheIntent);
								}
							}
						}
					}
				}
				break;
			case 13:
				// Cancel download
				if (playlist != null) {
					if (cacheService != null) {
						final AudioItem entry = playlist.getItem(trackIndex);
						if (entry != null) {
							// Cancelling needs a bound cache service; there is no intent fallback
							// for it.
							cacheService.cancelDownload(entry.uri);
						}
					}
				}
				break;
			case 14:
				// Play
				playTrackAt(trackIndex);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrackAt(trackIndex);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause
				if ((audioService != null) && (playlist != null)) {
					if (playlist.isSameAs(audioService.getPlaylist())) {
						// Pause and stop act only when the service runs this playlist and the
						// chosen row is its current track.
						if (playlist.isCurrentIndex(trackIndex)) {
							audioService.retryCount = 0;
							audioService.setCompleted(false);
							final Intent pauseIntent = new Intent(
									audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(pauseIntent);
						}
					}
				}
				break;
			case 17:
				// Stop
				if ((audioService != null) && (playlist != null)) {
					if (playlist.isSameAs(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(trackIndex)) {
							audioService.retryCount = 0;
							audioService.setCompleted(false);
							final Intent stopIntent = new Intent(
									audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(stopIntent);
						}
					}
				}
				break;
			case 18:
				// Rewind to the start
				if ((audioService != null) && (playlist != null)) {
					boolean updated = false;
					// Rewinding seeks the player only for the playing row; for any other row only
					// the cache's stored progress is reset to 0.
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex)) {
						audioService.retryCount = 0;
						audioService.setCompleted(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						updated = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(trackIndex), 0);
						updated = true;
					}

					if (updated) {
						RecyclerView.Adapter<?> adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete download
				if (playlist != null) {
					final AudioItem entry = playlist.getItem(trackIndex);
					if (entry != null) {
						if (cacheService != null) {
							// Deleting goes straight to a bound cache service, or as a DELETE
							// intent for the entry's URI otherwise.
							cacheService.deleteCache(entry.uri);
						} else {
							final Intent clearIntent = new Intent(
									"com.telbevik.ellymangatsongs.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							clearIntent
									.putExtra(
											"com.telbevik.ellymangatsongs.extra.FROM_URI",
											entry.uri);
							startService(clearIntent);
						}
					}
				}
				break;
			default:
				returnValue = super.onContextItemSelected(item);
				break;
			}
		}

		return returnValue;
	}

	/**
	 * Wires the controls, then picks the playlist source: while the manager is busy it waits for
	 * the manager's broadcast, an expandable playlist requests the saved file, and any other
	 * playlist is built straight from the resource arrays. Saved state restores the info dialog
	 * texts, the title and the refresh flags.
	 */
	@Override
	public void onCreate(final Bundle savedState) {
		super.onCreate(savedState);

		setToolbarTitle(R.string.Audio306903_activity_title);

		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the id set in the inflated root's own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Listeners are attached after the stub is inflated, so buttons in the inflated layout are
		// found.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppColors.getThemeColor(this);
		}

		boolean fetchingTrackInfo = false;
		if (savedState != null) {
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedState.getString("LastBad7Html");

			trackInfoItem = savedState.getParcelable("GettingTrackInfo");
			// Track info was still being retrieved
			if (trackInfoItem != null) {
				fetchingTrackInfo = true;
			}

			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}

		restartPlaybackPending = false;
		// While the manager is still loading or expanding from an earlier start, no new request is
		// made; its pending broadcast delivers the playlist.
		if (!Audio306903_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio306903_track_types,
					R.array.Audio306903_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A fresh start accepts a saved playlist up to one day old
				if (!showingTrackInfo && (!fetchingTrackInfo)) {
					loadPlaylist(86400000L);
				} else {
					// 0 is passed while the track info dialog is up or its fetch is pending.
					loadPlaylist(0);
				}
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);
				builder.id = "Audio306903/playlist_789702_702461_306903";
				// Non-expandable tracks are built straight from the four resource arrays with no
				// manager round trip, so the adapter is set up at once.
				builder = builder.addTracks(this,
						R.array.Audio306903_track_files,
						R.array.Audio306903_track_titles,
						R.array.Audio306903_track_descriptions,
						R.array.Audio306903_track_types);
				builder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();

				playlist = builder.build();
				setupAdapter();
			}
		} else {
			// Only a fresh start recomputes expandability; after recreation the saved flags stand.
			if (savedState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio306903_track_types,
						R.array.Audio306903_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio306903_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys on this screen change the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastDisplayRotation = display.getRotation();
		}

		// Initialize with the default theme color and icon color
		applyThemeColors(-1);
	}

	/**
	 * Cancels a running info fetch and clears the service field; unbinding has already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
	}

	/**
	 * The refresh item is kept only when needRefreshAction is set, and a spinner requested earlier
	 * starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean returnValue = true;
		switch (item.getItemId()) {
		case R.id.refresh:
			// Refresh saves the scroll position, then expands the playlist again from the
			// resources.
			saveListPosition();

			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);

				returnValue = true;
			} else {
				returnValue = super.onOptionsItemSelected(item);
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);

				returnValue = true;
			} else {
				returnValue = super.onOptionsItemSelected(item);
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);

				returnValue = true;
			} else {
				returnValue = super.onOptionsItemSelected(item);
			}
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			returnValue = super.onOptionsItemSelected(item);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			returnValue = super.onOptionsItemSelected(item);
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			returnValue = true;
			break;
		case R.id.share:
			// Share the playing track, otherwise the selected one
			String description = "";
			// The service's now-playing text is used unless it is empty or the no-track
			// placeholder, and a URL item adds its URI. If all of that is empty, the text falls
			// back to listening_to with AppColors.getName for the theme color.
			if ((audioService != null) && (audioService.hasCurrentTrack())) {
				String currentTitle = audioService.getNowPlayingText();
				if ((currentTitle != null) && (currentTitle.length() > 0)
						&& (!currentTitle
						.equals(getString(R.string.no_track)))) {
					description = getString(R.string.listening_to,
							currentTitle);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && (currentItem.isUrl())) {
					if (description.length() > 0) {
						description += " ";
					}
					description += currentItem.uri;
				}
			} else if (playlist != null) {
				int currentTrack = playlist.getCurrentIndex();
				if (currentTrack != -1) {
					description = formatTrackDescription(playlist.getCurrentItem());
				}
			}
			if (description.length() == 0) {
				description = getString(R.string.listening_to,
						AppColors.getName(this, themeColor));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(shareIntent);
			returnValue = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				final Intent stopIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}
			returnValue = true;
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}

		return returnValue;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The scroll row, player state and current index are stored each time the screen leaves
		// the foreground.
		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * For the info dialog, each of artist, album, year, Shoutcast and description shows its
	 * heading, line and text only when non-empty. For the wait dialog it starts the fetch for
	 * trackInfoItem: HTML info for live streams, asset file info for assets, stream info
	 * otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == SHOW_TRACK_INFO_DIALOG) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				final View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView
						.findViewById(R.id.artist_line);
				final TextView artistView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null)
						&& (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView
						.findViewById(R.id.album_line);
				final TextView albumView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null)
						&& (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView
						.findViewById(R.id.year_line);
				final TextView yearView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if ((trackInfoYear != null)
						&& (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				final TextView shoutcastView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null)
						&& (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				final TextView descriptionView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if ((trackInfoDescription != null)
						&& (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text is laid out;
							// scrolling earlier would be limited by the old content height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == SHOW_WAITING_FOR_TRACK_ENTRY_DIALOG) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose URI is lastBadHtml skips fetching and shows the dialog
					// with the empty result.
					if (hasNewHtml(item.uri)) {
						trackInfoItem = item;

						final HtmlTrackInfoTask streamTask = new HtmlTrackInfoTask(new Audio306903StreamInfoCallback(this, item));
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, MetadataResult.empty());
					}
				} else {
					trackInfoItem = item;
					final MetadataCallback trackInfoCallback = new Audio306903FileInfoCallback(this, item);

					if (item.isAsset()) {
						final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(
							trackInfoCallback);
						trackInfoTask = assetTask;
						try {
							final String uri = item.uri;
							// Assets may lie in a subfolder; a playlist still loading gives none.
							String subdirectory = playlist != null ? playlist.folder : null;
							// For example, folder songs and uri a.mp3 give songs/a.mp3; a null or
							// empty folder keeps the uri as it is.
							String fileName = ((subdirectory != null) && (!"".equals(subdirectory))) ? subdirectory + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[] {
									getAssets().openFd(fileName) });
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and
							// Audio306903ShowItemInfo is posted in place of the task.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio306903ShowItemInfo(this, item));
							}
						}
					} else {
						final StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(trackInfoCallback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no item to fetch, the wait dialog is removed on a later message rather than
				// during its own preparation.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(SHOW_WAITING_FOR_TRACK_ENTRY_DIALOG);
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem shuffleItem = menu
				.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
			if (shuffleSubmenu != null) {
				MenuItem shuffleMode = shuffleSubmenu
						.findItem((getShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (shuffleMode != null) {
					shuffleMode.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubmenu = repeatItem.getSubMenu();
			if (repeatSubmenu != null) {
				int currentMenuRepeat = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					currentMenuRepeat = R.id.repeat_mode_off;
					break;
				case ALL_TRACKS:
					currentMenuRepeat = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					currentMenuRepeat = R.id.repeat_mode_single;
					break;
				default:
					currentMenuRepeat = R.id.repeat_mode_off;
					break;
				}

				MenuItem repeatModeItem = repeatSubmenu
						.findItem(currentMenuRepeat);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PERM_REQUEST_RINGTONE:
			// If request is cancelled, the result arrays are empty
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOrSound(permissionRequestTrackIndex,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERM_REQUEST_NOTIFICATION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOrSound(permissionRequestTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERM_REQUEST_ALARM:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOrSound(permissionRequestTrackIndex,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		// Clear the pending request
		permissionRequestCode = -1;
		permissionRequestTrackIndex = -1;
	}

	/**
	 * For expandable playlists the manager's stored status picks the refresh: EXPANDED expands
	 * again, SAVED reloads a file up to one day old, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.restart();
			PlaylistStatus status = Audio306903_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys match those read in onCreate. The scroll offset is saved only while the info dialog
	 * shows; otherwise onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				final View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState
				.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player with a START intent and the cache service, registers each receiver once,
	 * reads the player type and refreshes the seek bar; onStop reverses the binding and
	 * registration.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceStarting keeps a second bind from starting while the first connection is still
		// pending.
		if ((!serviceBound) && (!serviceStarting)) {
			serviceStarting = true;
			final Intent playIntent = new Intent(
					"com.telbevik.ellymangatsongs.audio.action.START", null, this,
					AudioService.class);
			playIntent
					.putExtra(
							"com.telbevik.ellymangatsongs.extra.PLAYER_TYPE",
							0);
			bindService(playIntent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.telbevik.ellymangatsongs.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.telbevik.ellymangatsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction("com.telbevik.ellymangatsongs.broadcast.POSITION_CHANGED");
			intentFilter
					.addAction("com.telbevik.ellymangatsongs.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.telbevik.ellymangatsongs.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.telbevik.ellymangatsongs.SetRingtoneService.RINGTONE_SET");
			intentFilter
					.addAction("com.telbevik.ellymangatsongs.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.telbevik.ellymangatsongs.Audio306903.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.telbevik.ellymangatsongs.Audio306903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.telbevik.ellymangatsongs.Audio306903.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.telbevik.ellymangatsongs.Audio306903.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.telbevik.ellymangatsongs.Audio306903.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless a save is already under way, cancels the sync task,
	 * unbinds both services and unregisters the receivers. The seek bar and title views are
	 * dropped so they are looked up again after the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio306903_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;

		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A background of -1 keeps the layout's color; the foreground goes to applyThemeColors, where
	 * -1 means the theme's color.
	 */
	@Override
	protected void onToolbarSwatchReady(final int backColor,
			final int foreColor) {
		if (backColor != -1) {
			toolbarColor = backColor;
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(foreColor);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * On connect it takes the service from the binder and refreshes the controls, then reconciles
	 * playlists: an equal, non-empty service playlist replaces the activity's so both share one
	 * object, while a missing or empty one receives the activity's playlist.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).reference.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == PlayerState.Paused) {
				// Blink the position while paused
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null)
						&& (servicePlaylist.size() != 0)) {
					if (playlist.isSameAs(servicePlaylist)) {
						// Take over the service's playlist
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setCompleted(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist yet
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setCompleted(false);
				}

				if (restartPlaybackPending) {
					playTrackAt(0);

					restartPlaybackPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Loads this screen's cache data file as soon as the cache service connects.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
			cacheServiceBound = true;
			cacheService.loadCache("Audio306903_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheRef = null;
		}
	};

	/**
	 * Each tick toggles the current-time label between visible and invisible; the receiver forces
	 * it visible whenever the blink stops.
	 */
	private BlinkHelper blinkHelper = new BlinkHelper(
			new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView
							.setVisibility(View.VISIBLE);
				} else {
					currentTimeView
							.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	public class SetRingtoneReceiver extends
			BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.telbevik.ellymangatsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.telbevik.ellymangatsongs.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service plays; once playing stops the chain ends
	 * after one last update. A -1 position is passed to the bar as it is, which clamps it to 0,
	 * and the label shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter
								.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					// Keep updating while playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on them.
	 */
	static final int SHOW_TRACK_INFO_DIALOG = 2;
	static final int SHOW_WAITING_FOR_TRACK_ENTRY_DIALOG = 3;
	/** Request code of the write settings screen */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	/**
	 * Request codes for the storage permission; setMediaWithPermission and
	 * onRequestPermissionsResult switch on them, and they also travel as permissionRequestCode.
	 */
	private static final int PERM_REQUEST_RINGTONE = 1;
	private static final int PERM_REQUEST_NOTIFICATION = 2;
	private static final int PERM_REQUEST_ALARM = 3;
}
