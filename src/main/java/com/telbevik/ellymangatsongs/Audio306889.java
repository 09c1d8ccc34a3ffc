/*
 * Runs the playlist screen of an audio player: it builds or loads a Playlist, shows it in a
 * RecyclerView through AudioListAdapter, and drives playback by binding to AudioService and
 * sending it play, pause, stop, previous and next intents. Expandable playlists are loaded,
 * expanded and saved by the Audio306889_PlaylistManager service, whose broadcasts swap in a new
 * playlist and copy the service's current track and player state onto it. Broadcasts from the
 * player update the seek bar, title and play/pause buttons, but only while the service plays this
 * activity's playlist. Long-pressing a track opens a context menu for track info, sharing, cache
 * actions and setting a ringtone, notification or alarm sound, the last three behind
 * write-settings and storage permission checks. Shuffle and repeat modes persist in shared
 * preferences and are applied to both the local and the service playlists.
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

import java.io.File;
import java.io.IOException;

/**
 * An activity that controls audio playback from a playlist.
 */
public class Audio306889 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.TrackSelectListener, AudioListAdapter.TrackMenuListener {

    // Static flag kept by the activity; it is not read anywhere.
    private static boolean defaultEnabled = true;

    // State that we use to restore when an instance of the activity is re-created.
    private static final String KEY_GETTING_TRACK_INFO_ITEM = "GettingTrackInfo";
    /**
     * Each KEY_* constant here is used once in onSaveInstanceState to put a value and once in
     * onCreate to read it back, so changing a string changes both sides together; two keys sharing
     * one string would overwrite each other in the Bundle.
     */
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    // Request codes defined by ourself.
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * The three REQUEST_SET_* codes double as runtime-permission request codes matched in
     * onRequestPermissionsResult, while REQUEST_WRITE_SETTINGS goes through startActivityForResult
     * and onActivityResult; keeping all four values distinct lets each callback tell its request
     * apart.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // The shared preferences file that we save some of our settings in.
    private static final String SHARED_PREFERENCES_FILE = "com.telbevik.ellymangatsongs.AudioActivity";
    /**
     * Both mode keys store an enum constant's name() in SHARED_PREFERENCES_FILE and are read back
     * with valueOf, so renaming a ShuffleMode or RepeatMode constant makes a stored value
     * unreadable and valueOf throw IllegalArgumentException.
     */
    private static final String KEY_PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String KEY_PLAYLIST_REPEAT_MODE = "REPEAT_MODE";

    // True if ringtone writing is allowed in this app.
    private boolean ringtoneAllowed = true;

    // True if notification sound writing is allowed in this app.
    private boolean notificationAllowed = true;

    // True if alarm sound writing is allowed in this app.
    private boolean alarmAllowed = true;

    // True if the share option is shown in the track context menu.
    private boolean shareAllowed = true;

    // Content view of the track info dialog.
    private View trackInfoView;

    // Our reference to the refresh menu item.
    private MenuItem refreshMenuItem;

    // True to show the refresh spinner once the menu item is ready.
    private boolean refreshSpinning;

    // True while the activity instance is being retained for a configuration change.
    private boolean retainingInstance;

    // Track info dialog contents.
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are filled by showTrackInfo, saved and restored through the instance
     * Bundle, and turned into dialog sections by onPrepareDialog, which hides any section whose
     * string is null or empty; only the title falls back to a "no title" text instead of hiding.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Item that we're getting info for.
    AudioItem gettingTrackInfo;

    // Get track info task.
    MetadataTask metadataTask;

    // Last bad html page.
    volatile String lastBadHtml;

    // True if the playlist is configured to be expanded by the playlist manager.
    private boolean playlistExpandable;

    // True if toolbar menu containing refresh option should be shown for this
    // activity.
    private boolean needRefresh;

    // True to start playing the first track once the playlist and service are ready.
    private boolean pendingAutoPlay;

    // True while the track info dialog is shown.
    boolean showingTrackInfo;

    // Activity playlist.
    private Playlist playlist;
    private CacheController cacheController;

    // Request code and params when a runtime permission is requested.
    private int pendingRequestCode = -1;
    /**
     * The pending pair carries the chosen request code and track index across the write-settings
     * screen and the permission dialog, because onRequestPermissionsResult receives only the
     * request code; -1 means nothing is pending, and the paths that finish or abandon a request
     * reset both to -1.
     */
    private int pendingRequestExtra = -1;

    // Receive broadcasts from the audio service.
    private AudioServiceReceiver audioServiceReceiver;

    // Receive broadcasts from the set-ringtone service.
    private SetRingtoneReceiver setRingtoneReceiver;

    // Receive broadcasts from the playlist manager service.
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Audio player control buttons.
    private SeekBar seekBar;
    /**
     * These view fields are looked up lazily with findViewById the first time they are needed;
     * onStop nulls seekBar and trackTitleView so they are found again, and a null trackTitleView
     * also tells updateSeekBar to rewrite the title.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Handler on the main thread.
    private final Handler handler = new Handler();

    // Content type.
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // Title of activity.
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio306889_activity_title);
    }

    // Event name.
    private static String getEventName() {
        // Returns "audio_event", the lower-cased type name with an "_event" suffix.
        return "Audio".toLowerCase() + "_event";
    }

    // Class names of parent activity.
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // If true, this is a detail activity.
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Checks whether our parent activity can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Returns true if the parent is reachable.
     */
    @Override
    protected boolean isParentReachable() {
        // parentChecker is static, so all instances of this activity share one checker.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Returns true if this activity contains a Toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Background color of the music controls.
    private int toolbarColor;

    /**
     * -1 marks the theme color as not yet resolved and onCreate then looks it up from AppColors;
     * since -1 is the int pattern 0xFFFFFFFF, opaque white can't be held here as a resolved color.
     */
    int themeColor = -1;

    /**
     * Overridden with an empty body and no super call, so whatever the base classes would do when
     * the user leaves does not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main must hold the recycler view, which onCreate uses without a null check; the
        // stub, buttons, seek bar and ad layout are looked up with null checks.
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the toolbar colors are known.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {

        // Color the music controls like the toolbar.
        if (toolbarColor != -1) {
            // A toolbarColor of -1 means no swatch color, so the music controls keep their current
            // background and only the theme colors below are applied.
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        // Runs in both cases, so a themeColor of -1 makes applyThemeColors fall back to the
        // toolbar theme's text color.
        applyThemeColors(themeColor);
    }

    // Color of the music controls.
    private int primaryColor = 0xdfffffff;

    // Color of the inactive mode indicators.
    private int accentColor = 0xdfffffff;

    // Connection to the audio service.
    private boolean serviceBound = false;
    /**
     * serviceConnecting is set when a bind is requested and stays set until onStop, so onStart
     * doesn't issue a second bind while a connection is pending; serviceBound becomes true only
     * once onServiceConnected runs.
     */
    private boolean serviceConnecting = false;
    private AudioService audioService;
    /**
     * Bound in onStart and, when not yet bound, in playTrackAt; the framework calls these
     * callbacks on the main thread, so they can touch views directly.
     */
    private ServiceConnection playlistServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;
            // audioService must be assigned before updateSeekBar, which reads it to decide whether
            // the seek bar is enabled and what it shows.
            updateSeekBar();
            // A paused player makes the current-time text blink, the same cue the Paused broadcast
            // gives.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinker();
            }

            if (playlist != null && audioService != null) {

                // If service playlist matches activity playlist, use it.
                Playlist servicePlaylist = audioService.getPlaylist();
                // The else below pairs with this outer check: a null or empty service playlist
                // receives this activity's playlist, while a non-empty one for which isSameAs
                // fails is left untouched so the service keeps what it holds.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance makes both sides share one Playlist
                        // object, so a current index or mode set here is the one the service sees.
                        playlist = servicePlaylist;
                        // Resets the service's retry count and completed flag before it plays from
                        // this playlist; the same resets follow the other hand-overs in this
                        // class.
                        audioService.retryCount = 0;
                        audioService.setCompleted(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Otherwise give the service our playlist.
                else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setCompleted(false);
                }

                // pendingAutoPlay waits here when refreshAdapter ran before the service connected;
                // track 0 is started once and the flag cleared.
                if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Update shuffle and repeat indicators.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; audioService keeps its last reference until onDestroy,
            // so checks for audioService != null still pass.
            serviceBound = false;
        }
    };

    // Cache control service.
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the audio service: the binder's reference yields the running
            // cache service.
            cacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;
            // Each connection asks the cache service to load the cache file named for this
            // activity.
            cacheService.loadCache("Audio306889_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheController = null;
        }
    };

    // Task that synchronizes the cache states with the playlist.
    private CacheSyncTask cacheSyncTask;

    // Implement the playlist display as RecyclerView with LinearLayoutManager.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Synchronizes the cache states with the playlist and the audio service.
     */
    final class CacheSyncTask extends AsyncTask {

        // The activity that started the task.
        Audio306889 audio;

        /**
         * Compares the cache data with the playlist and updates it where they differ.
         *
         * @return True if any cache item was changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            // True if any cache item was changed.
            boolean anyChange = false;

            // Needs audio set by the creator before execute; without a playlist or a bound cache
            // service the task changes nothing and returns false.
            if (audio.playlist != null && audio.cacheService != null) {

                boolean wifiOnly = CachePolicy.isWifiOnly();

                // mobileAllowed gates starting queued downloads below, and wifiOnly feeds the
                // check on entries already marked downloaded.
                boolean mobileAllowed = CachePolicy.isMobileAllowed();

                // What's playing now?
                if (audio.audioService != null) {

                    // True if the service is playing this activity's playlist.
                    boolean playingCurrentPlaylist = audio.playlist.isSameAs(audio.audioService.getPlaylist());

                    // Current track if this playlist is playing; an empty item otherwise.
                    AudioItem currentItem = (playingCurrentPlaylist ?
                        audio.audioService.getCurrentItem() : AudioItem.empty());

                    // Get count of tracks in this playlist.
                    int listSize = audio.playlist.size();

                    // Synchronize the cache with this playlist.
                    for (int i = 0; i < listSize && !isCancelled(); i++) {

                        // Get audio track.
                        AudioItem item = audio.playlist.getItem(i);
                        // Null items are skipped without touching the cache.
                        if (item != null) {

                            // True if this is the current item.
                            String keyName = item.uri;
                            // When the service plays another playlist, currentItem is the empty
                            // item, and the checks below also test playingCurrentPlaylist, so no
                            // track of this list is treated as current then.
                            boolean currentItemSelected = item.matches(currentItem);

                            // Cache data exists for this track.
                            if (audio.cacheService.contains(keyName)) {

                                // The cache is keyed by the item's uri, so two playlist entries
                                // with the same uri share one cache entry.
                                CacheItem cacheItem = audio.cacheService.getItem(keyName);

                                // Clear the downloaded flag if the cached file can't be used.
                                if (cacheItem.downloaded && !(wifiOnly && audio.cacheFileExists(keyName))) {
                                    // Clearing the completed flag counts as a change, so
                                    // onPostExecute redraws the list.
                                    audio.cacheService.setComplete(keyName, false);
                                    anyChange = true;
                                }

                                // Get the local state of this item.
                                CacheItem.CacheState localState = cacheItem.state;

                                // Start downloading queued items.
                                if (mobileAllowed && localState == CacheItem.CacheState.QUEUED) {
                                    // Only downloadable, non-live items start downloading; the
                                    // third argument is false here, while the download-and-play
                                    // menu action passes true alongside an AUTOPLAY extra of true
                                    // in its intent form.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audio.cacheService.download(item.uri, false, false);
                                    }
                                }

                                // Stop items that are playing or streaming but aren't the current item.
                                else {
                                    // A track left in PLAYING or STREAMING after playback moved to
                                    // another track, or after the service switched to another
                                    // playlist, is reset to STOPPED so the list no longer shows it
                                    // as active.
                                    if ((localState == CacheItem.CacheState.PLAYING || localState == CacheItem.CacheState.STREAMING) &&
                                            (!playingCurrentPlaylist || !currentItemSelected)) {
                                        audio.cacheService.setState(keyName, CacheItem.CacheState.STOPPED);
                                        anyChange = true;
                                    }
                                }
                            }

                            // Synchronize the current item with the player state.
                            if (playingCurrentPlaylist && currentItemSelected) {
                                // Runs whether or not a cache entry exists: playing maps to
                                // STREAMING or PLAYING by isStreaming, paused maps to PAUSED, and
                                // any other player state leaves the entry as it is.
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.cacheService.setState(keyName, CacheItem.CacheState.STREAMING);
                                        anyChange = true;
                                    }
                                    else {
                                        audio.cacheService.setState(keyName, CacheItem.CacheState.PLAYING);
                                        anyChange = true;
                                    }
                                }
                                else if (audio.audioService.isPaused()) {
                                    audio.cacheService.setState(keyName, CacheItem.CacheState.PAUSED);
                                    anyChange = true;
                                }
                            }
                        }
                    }
                }

                // Without an audio service there is no current track.
                else {
                    // With no audio service no track can be current, so only the downloaded flag
                    // is checked here.
                    int listSize = audio.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String keyName = item.uri;
                            if (audio.cacheService.contains(keyName)
                                    && audio.cacheService.getItem(keyName).downloaded
                                    && !(wifiOnly && audio.cacheFileExists(keyName))) {
                                audio.cacheService.setComplete(keyName, false);
                                anyChange = true;
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean; every return path yields a Boolean, so the cast in
            // onPostExecute doesn't fail.
            return anyChange;
        }

        /**
         * Refreshes the list if anything changed.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean anyChange = (Boolean) obj;
            // AsyncTask calls onCancelled instead of onPostExecute once cancelled, so this repeats
            // that guard.
            if (!isCancelled()) {
                // notifyDataSetChanged redraws every row, as any track's cache state may have
                // changed.
                if (anyChange && audio.recyclerView != null) {
                    RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Nothing to undo on cancel; onStop drops its reference right after cancel(true).
         */
        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set activity title from resource.
        setToolbarTitle(R.string.Audio306889_activity_title);

        // Inflate the music controls.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // The stub exists only in a fresh view hierarchy; once inflated it is replaced by the
        // music_controls layout.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the music_controls layout gives its own root instead of
            // overwriting it with the stub's id.
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play button.
        if (playButton == null) {
            // The null checks reuse a button the field already holds; on a fresh instance both
            // button fields start null.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Pause button.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Prev button.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Next button.
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Shuffle mode indicator.
        ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            shuffleModeButton.setOnClickListener(this);
        }

        // Repeat mode indicator.
        ImageButton loopModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (loopModeButton != null) {
            loopModeButton.setOnClickListener(this);
        }

        // Set up the track list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize states that the RecyclerView's own size doesn't depend on adapter
        // contents, letting it skip resizing on adapter updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Keeps a theme color that is already resolved; on a fresh instance the field is -1 and is
        // looked up from AppColors.
        if (themeColor == -1) {
            themeColor = AppColors.getThemeColor(this);
        }

        // Restore the saved state.
        boolean isConfigChange = false;
        // A null Bundle means a fresh start; otherwise the fields below restore what
        // onSaveInstanceState wrote, with getString giving null and getBoolean false for keys that
        // were never put.
        if (savedInstanceState != null) {

            // True if the track info dialog was showing.
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            // isConfigChange is true when the info dialog was open or a fetch was running; it
            // makes the playlist load below pass a max age of 0 instead of 24 hours.
            isConfigChange = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);

            // Get what we're getting track info for, if anything.
            gettingTrackInfo = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO_ITEM);
            // gettingTrackInfo is put only when non-null, so its presence alone marks a fetch that
            // was running when the state was saved.
            if (gettingTrackInfo != null) {
                isConfigChange = true;
            }

            // Get track info for dialog.
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            // The scroll key is written only while the info dialog is showing; otherwise the
            // default 0 opens it at the top.
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            // Get the track title.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // statusText goes back into the title view, so the track title survives re-creation
            // without waiting for the service.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // Get refresh menu item state.
            refreshSpinning = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            // needRefresh decides whether onCreateOptionsMenu keeps the refresh item, and
            // refreshSpinning makes it start the spinner once that item exists.
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH);

            // Get playlist expandable flag state.
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // Cleared on each create; the service connection and refreshAdapter start track 0 only
        // while it is true.
        pendingAutoPlay = false;

        // Don't interfere with the playlist manager if it's loading or expanding
        // the playlist.
        if (!Audio306889_PlaylistManager.isLoadingOrExpanding(this)) {

            // An expandable playlist is loaded or expanded by the playlist manager service, while
            // a fixed one is built right here from the four track arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio306889_track_types, R.array.Audio306889_track_files);

            if (playlistExpandable) {

                // Load the saved playlist file.
                needRefresh = true;
                // 86400000 ms is 24 hours, sent as the maximum age of the saved playlist file; the
                // manager answers with a loaded or not-loaded broadcast handled by
                // PlaylistManagerReceiver.
                loadPlaylistFile(isConfigChange ? 0L : 86400000L);
            }

            // Otherwise build the playlist from the track arrays.
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id string is set in expandPlaylist, so a playlist built here and one
                // built for expansion carry the same id.
                builder.id = "Audio306889/playlist_789702_702461_306889";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio306889_track_files,
                        R.array.Audio306889_track_titles,
                        R.array.Audio306889_track_descriptions,
                        R.array.Audio306889_track_types);
                // Modes come from preferences, so a rebuilt playlist keeps the last shuffle and
                // repeat choices.
                tracksBuilder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getSavedShuffleMode();
                tracksBuilder.repeatMode = getSavedRepeatMode();
                tracksBuilder.className = getClass().getName();
                playlist = tracksBuilder.build();
                // The fixed playlist is ready at once, so the adapter is filled now instead of on
                // a manager broadcast.
                refreshAdapter();
            }
        }
        else {
            // While the manager is busy, a fresh start still decides the expandable flag and
            // whether the refresh item shows; a restored instance keeps its saved values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio306889_track_types, R.array.Audio306889_track_files);
                needRefresh = playlistExpandable;
            }

            // Show the refresh spinner while the playlist is being expanded.
            if (Audio306889_PlaylistManager.isExpanding(this)) {
                // Before the menu exists startRefreshSpinner only records that the spinner should
                // run.
                startRefreshSpinner();
            }
        }

        // Hardware volume buttons control the music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.setupAds(this, linearLayout);

        // Current rotation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // lastRotation holds the display rotation at creation and stays -1 when no default
            // display is returned.
            lastRotation = display.getRotation();
        }

        // Set colors.
        applyThemeColors(-1);
    }

    // Display rotation when the activity was created.
    int lastRotation = -1;

    /**
     * Bind to the audio service and register the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from PodcastPreferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceConnecting) {
            // Marked before bindService so a second onStart while the connection is pending
            // doesn't bind again.
            serviceConnecting = true;
            Intent intent = new Intent("com.telbevik.ellymangatsongs.audio.action.START", null, this,
                AudioService.class);
            // The play button's intent puts the same PLAYER_TYPE extra of 0.
            intent.putExtra("com.telbevik.ellymangatsongs.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it isn't running; the connection callbacks
            // fill audioService later.
            bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receive audio service broadcast.
        if (audioServiceReceiver == null) {
            // These five actions match the strings AudioServiceReceiver compares against; an
            // action added here needs a branch there as well.
            IntentFilter filter = new IntentFilter("com.telbevik.ellymangatsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.telbevik.ellymangatsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telbevik.ellymangatsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.telbevik.ellymangatsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.telbevik.ellymangatsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Receive set ringtone service broadcast.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telbevik.ellymangatsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telbevik.ellymangatsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Receive playlist manager broadcast.
        if (playlistManagerReceiver == null) {
            // Each action here has a branch in PlaylistManagerReceiver; the receiver is registered
            // only between onStart and onStop, so broadcasts sent while stopped are missed and
            // onRestart consults the manager's status instead.
            IntentFilter filter = new IntentFilter("com.telbevik.ellymangatsongs.Audio306889.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telbevik.ellymangatsongs.Audio306889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telbevik.ellymangatsongs.Audio306889.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telbevik.ellymangatsongs.Audio306889.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telbevik.ellymangatsongs.Audio306889.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService may still hold the previous binding's reference here, since unbinding in
        // onStop doesn't clear it, so the seek bar can be filled before the new connection
        // arrives.
        updateSeekBar();
    }

    /**
     * Unbind from the audio service and unregister the broadcast receivers.
     */
    @Override
    protected void onStop() {
        // Undoes what onStart set up: the playlist is saved, the cache task cancelled, both
        // services unbound and the three receivers unregistered.
        super.onStop();

        // Save the playlist if it's expandable and the playlist manager isn't busy with it.
        if (playlistExpandable && !Audio306889_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager saves or expands, so this activity doesn't start a second
            // save over a running one.
            savePlaylist();
        }

        // Cancel cache sync task.
        if (cacheSyncTask != null) {
            // cancel(true) interrupts the background thread, and the loop in doInBackground also
            // checks isCancelled between tracks.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from service.
        if (serviceBound || serviceConnecting) {
            // serviceConnecting is included so a bind still pending is also released;
            // unbindService doesn't trigger onServiceDisconnected, so both flags are cleared here.
            unbindService(playlistServiceConnection);
            serviceBound = false;
            serviceConnecting = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Stop receiving broadcasts.
        if (audioServiceReceiver != null) {
            // Unregistering the same receiver twice throws IllegalArgumentException, so each
            // receiver is nulled after removal and onStart registers a fresh one.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop receiving set-ringtone broadcasts.
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Stop receiving playlist manager broadcasts.
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling the title view makes updateSeekBar rewrite the title after the restart, and
        // nulling seekBar ends progressUpdater, which works only while seekBar is non-null.
        trackTitleView = null;

        seekBar = null;

        // Cancel refresh spinner.
        stopRefreshSpinner();
    }

    /**
     * Show the total time of the track.
     *
     * @param timeText Formatted time.
     */
    private void setTotalTimeText(String timeText) {
        // The view is looked up once and cached; a layout without time_total leaves the text
        // unset.
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeText);
        }
    }

    /**
     * Show the current playback time.
     *
     * @param timeText Formatted time.
     */
    private void setCurrentTimeText(String timeText) {
        // Same lazy lookup; the blinker and stopBlinker read this field, so they act only once the
        // view has been found here.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Apply the theme colors to the music controls. A value of -1 takes the
     * color from the toolbar theme.
     */
    private void applyThemeColors(int themeColor) {
        // -1 asks for the toolbar theme's primary text color; if the theme attribute is missing
        // (resource id 0), primaryColor keeps its current value, which starts as 0xdfffffff.
        if (themeColor == -1) {
            int toolbarThemeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                primaryColor = ThemeAttributes.getPrimaryTextColor(
                        ThemeAttributes.getThemedContext(this, toolbarThemeResId));
            }
        }
        else {
            primaryColor = themeColor;
        }
        // accentColor starts equal to primaryColor and is replaced by the toolbar theme's
        // secondary text color when that theme attribute resolves.
        accentColor = primaryColor;
        int toolbarThemeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            accentColor = ThemeAttributes.getSecondaryTextColor(
                    ThemeAttributes.getThemedContext(this, toolbarThemeResId), primaryColor);
        }

        // Set the music control colors.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            // SRC_IN tints the icon's opaque pixels with the color and keeps its shape.
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(primaryColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        // The mode indicators start in accentColor, the inactive look; updateModeIndicators later
        // recolors an active mode in primaryColor.
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restoring happens in onCreate, which reads the same Bundle, so this override only defers
        // to super.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Save the track info and menu state.
     *
     * @param outState Bundle in which to place saved data.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Put only while a fetch is running; onCreate treats its presence as a configuration
        // change.
        if (gettingTrackInfo != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO_ITEM, gettingTrackInfo);
        }

        // putString accepts null, so a missing last page restores as null.
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // Capture the scroll position in the track info dialog.
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live dialog view; when the dialog isn't showing,
            // the key is not written and restores as 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        // Save the track info.
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Save menu item state.
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        // The refresh and expandable flags are saved with the spinner flag so a restored instance
        // builds the same options menu.
        outState.putBoolean(KEY_NEED_REFRESH, needRefresh);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Save current track title.
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onPause() {
        // Saving on each pause leaves the latest list position and current track in the
        // preferences whether the activity stops, rotates or finishes.
        super.onPause();

        // Save last visible position in the list.
        savePlaylistState();

        // Cleared here; onRetainCustomNonConfigurationInstance sets it true during a configuration
        // change.
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The running metadata task is cancelled and its references dropped, so later code finds
        // no fetch in progress for this destroyed activity.
        super.onDestroy();

        // Don't work on a get track info task once we're destroyed.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        gettingTrackInfo = null;

        // audioService is dropped only here, not in onStop, so between stop and destroy the old
        // reference stays reachable.
        audioService = null;
    }

    /**
     * Reload or expand the playlist depending on the playlist manager status.
     */
    @Override
    protected void onRestart() {
        // The manager's status stands in for broadcasts missed while stopped, since the receiver
        // is registered again only in onStart.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.restart();
            PlaylistStatus playlistStatus = Audio306889_PlaylistManager.getStatus(this);
            // EXPANDED starts a fresh expansion and SAVED reloads the file with the 24-hour max
            // age; other statuses leave the current playlist as it is.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set before super runs, marking the instance as retained for the configuration change;
        // onPause clears it on the next pause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate menu items from audio_list_options_menu.xml.
        MenuInflater inflater = getMenuInflater();
        // The share and refresh items are then adjusted or removed below according to the flags.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Hide the share button if disabled.
        if (shareMenuShown) {
            // With shareMenuShown true, share is forced into the toolbar as an action with the
            // share icon; otherwise the item is removed.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Keep the refresh item only if we need refresh.
        if (needRefresh) {
            // Keeping the item lets the spinner methods expand and collapse its action view; a
            // spinner requested before the menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        }
        else {
            // A null refreshMenuItem makes startRefreshSpinner only record refreshSpinning instead
            // of touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Defers to the base class's three-argument overload with the same inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Check menu options before showing them.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the current shuffle mode.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // The checked item comes from preferences, not from the playlist, so the menu
                // shows the mode setShuffleMode last saved.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                MenuItem selectedShuffleItem = shuffleSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedShuffleItem != null) {
                    selectedShuffleItem.setChecked(true);
                }
            }
        }

        // Check the current repeat mode.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int menuId;
                Playlist.RepeatMode loopMode = getSavedRepeatMode();
                // Each RepeatMode maps to its submenu item; the default checks the OFF item for
                // any other constant.
                switch (loopMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedRepeatItem = repeatSubMenu.findItem(menuId);
                if (selectedRepeatItem != null) {
                    selectedRepeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Implement the menu option selections.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        switch (item.getItemId()) {

            // Refresh.
            case R.id.refresh:
                // The list position is saved first so refreshAdapter, run when the expanded
                // playlist arrives, scrolls back to it.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Go to current track.
            case R.id.goto_current_track:
                // goto_current_track only shows the "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                break;

            // Share current track.
            case R.id.share:
                // The shared text prefers the service's now-playing text and the current item's
                // link; without a current track in the service it uses the playlist's current
                // item, and finally the name from AppColors.getName.
                String trackName = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is excluded so "listening to" isn't built around
                    // it.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        trackName =
                            getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // A URL item's uri follows the title after one space, or stands alone when
                    // there is no title.
                    if (currentItem != null && currentItem.isUrl()) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }
                        trackName += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildNowPlayingText already wraps its result in the listening_to text.
                    trackName = buildNowPlayingText(playlist.getCurrentItem());
                }
                // An empty result falls back to listening_to with the name AppColors.getName
                // returns for themeColor.
                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to, AppColors.getName(this, themeColor));
                }
                // ACTION_SEND with type text/plain offers apps that accept plain text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(intent);
                break;

            // Shuffle mode off.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Returning false sends the item on to super.onOptionsItemSelected after the mode
                // is already set, so the base class also sees it.
                handled = false;
                break;

            // Shuffle mode on.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Loop mode off.
            case R.id.repeat_mode_off:
                // Without a playlist the repeat choice is not applied and the item goes to the
                // base class instead.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            // Loop mode single.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            // Loop mode all.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.stop:
                // Stop goes to the service as an intent carrying the action string the service
                // provides.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;

            // Event was unhandled.
            default:
                handled = false;
                break;
        }

        // handled short-circuits, so super is asked only about items this switch left unhandled.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * These three keys live in getPreferences, the file private to this activity class, separate
     * from SHARED_PREFERENCES_FILE used for the modes.
     */
    private static final String KEY_PLAYLIST_POSITION = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_PLAYLIST_INDEX = "currentTrack";

    /**
     * Save the last visible position in the list.
     */
    private void savePlaylistState() {
        // Called from onPause and before a refresh; without a layout manager there is no position
        // to save.
        if (layoutManager == null) {
            return;
        }

        // Get the first visible list position, or the top of the list.
        int topViewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // findFirstCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION when no row is
        // fully visible, so the list reopens at row 0.
        if (topViewIndex == RecyclerView.NO_POSITION) {
            topViewIndex = 0;
        }

        // Save the state in shared preferences.
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {

                // Save the list position.
                ed.putInt(KEY_PLAYLIST_POSITION, topViewIndex);

                // Save the player state and current track.
                if (playlist != null) {
                    // The player state is stored by enum name and the current index as an int,
                    // which is -1 when the playlist has no current track.
                    ed.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                    ed.putInt(KEY_PLAYLIST_INDEX, playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are stored before onPause returns.
                ed.commit();
            }
        }
    }

    /**
     * Returns true if the audio service is playing the playlist of this activity.
     */
    private boolean isPlayingCurrentPlaylist() {
        // True only when the service holds a playlist for which isSameAs holds; broadcasts, the
        // seek bar and the prev/next buttons all follow this test.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Returns true if write settings permission is granted; only checked on API 23 and above.
     */
    private boolean canWriteSettings() {
        // Below API 23 there is no write-settings permission to check, so the result stays true.
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWriteSettings = false;
            }
        }
        return canWriteSettings;
    }

    /**
     * Returns true unless the device has no phone.
     */
    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, reported by
        // devices without a radio, removes the ringtone option.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Save the shuffle mode for this activity.
     *
     * @param mode the desired playlist mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String messageText) {

        // Set the shuffle mode in this activity's playlist.
        if (playlist != null) {
            // SHUFFLE reorders the local list at once; SEQUENTIAL only changes the field and keeps
            // the current order.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set the shuffle mode in the playlist that the service is playing.
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only if its order differs from the local one; when
            // both are the same object, as after the hand-over in onServiceConnected, hasSameOrder
            // holds and it isn't shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                !(playlist != null && servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        // Show the shuffle indicator.
        updateShuffleIndicator(mode);

        // Save the shuffle mode to shared preferences.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // name() stores the constant's name, read back with valueOf in
                // getSavedShuffleMode.
                ed.putString(KEY_PLAYLIST_SHUFFLE_MODE, mode.name());
                ed.commit();
            }
        }

        // Show mode toggled message if requested.
        if (messageText != null && messageText.length() > 0) {
            // Taps on the indicator pass a message and get a toast; menu selections pass null and
            // stay silent.
            showToast(messageText);
        }
    }

    /**
     * Save the repeat mode for this activity.
     *
     * @param mode the desired repeat mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String messageText) {
        // The service gets the mode through its setRepeatMode method, while the local playlist
        // only has its field set.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Show the repeat indicator.
        updateRepeatIndicator(mode);

        // Save the repeat mode to shared preferences.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(KEY_PLAYLIST_REPEAT_MODE, mode.name());
                ed.commit();
            }
        }

        // Show mode toggled message if requested.
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * Get the saved shuffle mode.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        // Get the most recently selected shuffle mode; the default is SEQUENTIAL.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_FILE, MODE_PRIVATE);
        if (mode == null && prefs != null) {
            String modeName = prefs.getString(KEY_PLAYLIST_SHUFFLE_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // Without a stored value the default name SEQUENTIAL is used; a stored name matching
            // no constant makes valueOf throw IllegalArgumentException.
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        // Try to get shuffle mode from playlist.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }

            // Try to get shuffle mode from audio service.
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {

                // Default playlist shuffle mode.
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Get the saved repeat mode.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        // Try to get the most recently selected repeat mode.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_FILE, MODE_PRIVATE);
        if (mode == null && prefs != null) {
            String modeName = prefs.getString(KEY_PLAYLIST_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            // Same as the shuffle mode, with OFF as the default name.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        // Try to get repeat mode from playlist.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }

            // Try to get repeat mode from audio service.
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {

                // Default playlist repeat mode.
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Update the shuffle indicator.
     *
     * @param mode The shuffle mode to show.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Each indicator shows its mode by color: accentColor for the inactive state, primaryColor
        // for an active one.
        ImageButton shuffleState = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleState != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleState.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleState.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // SHUFFLE keeps whatever drawable the button has and only recolors it.
                    shuffleState.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleState.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleState.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Update the repeat indicator.
     *
     * @param mode The repeat mode to show.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatState = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatState != null) {
            switch (mode) {
                case OFF:
                    repeatState.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatState.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS share the plain
                    // repeat icon and differ by color.
                    repeatState.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatState.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatState.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatState.setColorFilter(ThemeAttributes.getColor(this,
                            R.attr.colorPrimary));
                    repeatState.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatState.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatState.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Update both mode indicators from the saved modes.
     */
    private void updateModeIndicators() {
        // Both modes come from preferences, so the indicators show saved choices even before a
        // playlist exists.
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * Populate the recycler view with the playlist.
     */
    private void refreshAdapter() {
        // recyclerView is set in onCreate before the first call; the adapter is created once and
        // afterwards only receives a new playlist.
        if (recyclerView != null) {

            // Create and set adapter if it doesn't exist.
            if (recyclerView.getAdapter() == null) {
                // The activity serves as context, track-select listener and track-menu listener,
                // and each row uses the audio_list_row_audio306889 layout.
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio306889));
            }

            // Otherwise, just replace the playlist of the adapter.
            else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to the last visible position in the list.
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                // The position saved by savePlaylistState, or 0 when none was saved.
                int pos = pref.getInt(KEY_PLAYLIST_POSITION, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }

            // Start playing the first track if requested.
            if (pendingAutoPlay && playlist != null && audioService != null) {
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so it doesn't interrupt ongoing playback or resume the paused one.
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Ask the playlist manager to load the saved playlist file.
     */
    private void loadPlaylistFile(long maxAgeMillisecs) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to
        // expandPlaylist.
        Intent intent = new Intent("com.telbevik.ellymangatsongs.Audio306889.PlaylistManager.action.LOAD", null,
                this, Audio306889_PlaylistManager.class);
        // The same file name is used by savePlaylist and by the save step after expanding.
        intent.putExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.FILENAME", "Audio306889_playlist.json");
        intent.putExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Ask the playlist manager to save the playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.telbevik.ellymangatsongs.Audio306889.PlaylistManager.action.SAVE", null,
                this, Audio306889_PlaylistManager.class);
        intent.putExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.FILENAME", "Audio306889_playlist.json");
        // The playlist is handed over through a static field of the manager before the intent
        // starts it, since the intent carries only the file name.
        Audio306889_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Ask the playlist manager to expand the playlist from the track arrays.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.telbevik.ellymangatsongs.Audio306889.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio306889_PlaylistManager.class);

        // The playlist handed over here carries the id, modes and class name but no tracks; the
        // track data travels as resource ids in the intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio306889/playlist_789702_702461_306889";
        builder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.className = getClass().getName();
        Audio306889_PlaylistManager.setCurrentPlaylist(builder.build());

        // Add static playlist data.
        i.putExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio306889_track_files);
        i.putExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio306889_track_titles);
        i.putExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio306889_track_descriptions);
        i.putExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio306889_track_types);

        // Add post-expand parameters.
        i.putExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.FILENAME", "Audio306889_playlist.json");
        // With SAVE_AFTER_EXPANDING the manager also writes the file; the EXPANDED branch of the
        // receiver has no savePlaylist call, unlike the LOADED branch.
        i.putExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // Stopped again by the EXPANDED broadcast or an ERROR_EXPANDING status.
        startRefreshSpinner();
    }

    /**
     * Returns true if the cache file exists for the given key.
     */
    private boolean cacheFileExists(String keyName) {
        // A null or empty key and an unbound cache service both count as no file.
        return cacheService != null && keyName != null && keyName.length() > 0
                && new File(cacheService.getFilePath(keyName)).exists();
    }

    /**
     * Play the selected track.
     *
     * @param trackIndex The selected track index.
     */
    @Override
    public final void onTrackSelected(int trackIndex) {
        // Negative indices from the adapter are ignored.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Create the context menu of a track.
     *
     * @param menu The context menu to populate.
     * @param trackIndex The track that was long-clicked.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Each item's id is the track index and its group id the action, so onContextItemSelected
        // recovers both from the chosen MenuItem.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with a phone radio; setRingtoneOrSound
            // checks this again for ringtone requests.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(MENU_GROUP_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_SET_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE_TRACK, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Receiver for audio cache service broadcasts.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receive broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Registered only while started; every branch requires the service to be playing this
         * activity's playlist, so playback from another list doesn't change this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the requested action.
            String act = intent.getAction();

            // Respond to the audio broadcast if this is the current list.
            if (isPlayingCurrentPlaylist()) {

                // Update the screen with the player state.
                if ("com.telbevik.ellymangatsongs.broadcast.STATE_CHANGED".equals(act)) {
                    String state = intent.getStringExtra("com.telbevik.ellymangatsongs.extra.STATE");
                    intent.getIntExtra("com.telbevik.ellymangatsongs.extra.PLAYER_TYPE", 0);
                    AudioService.PlayerState playerState;
                    try {
                        // A missing STATE extra makes valueOf throw NullPointerException and an
                        // unknown name IllegalArgumentException; both are caught and the broadcast
                        // dropped.
                        playerState = AudioService.PlayerState.valueOf(state);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        // A missing STATE extra or one that names no PlayerState is ignored.
                        return;
                    }
                    switch (playerState) {
                        // Preparing shows the new title, the pause button and a zeroed position
                        // before the track's progress is known.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinker();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // The title is cleared unless it already shows the no_track text.
                        case Stopped:

                            // Clear time and track views.
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinker();
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar reads the new duration and starts progressUpdater,
                            // which keeps running only while the service is playing.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinker();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);

                            // Start the blinker.
                            startBlinker();
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws all rows so they reflect the new player state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                // The playback position has changed.
                else if ("com.telbevik.ellymangatsongs.broadcast.POSITION_CHANGED".equals(act)) {
                    if (seekBar != null) {
                        // The position comes from the broadcast, with 0 when the extra is missing.
                        int position = intent.getIntExtra("com.telbevik.ellymangatsongs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }

                // The track name has changed.
                else if ("com.telbevik.ellymangatsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(act)) {
                    String trackTitle = intent.getStringExtra("com.telbevik.ellymangatsongs.extra.NOW_PLAYING_TEXT");
                    // A null or empty title shows no_track; a stopped player with a real title on
                    // screen blanks it instead, matching the Stopped branch.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                    setTrackTitleText(trackTitle);
                }

                // Nothing to do when the track changes.
                else if ("com.telbevik.ellymangatsongs.broadcast.TRACK_CHANGED".equals(act)) {
                }

                // Display the message received from the service.
                else if ("com.telbevik.ellymangatsongs.broadcast.ERROR".equals(act)) {
                    // The error text replaces the track title, and statusText keeps it so it's
                    // saved like a title.
                    String message = intent.getStringExtra("com.telbevik.ellymangatsongs.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitleText(message);
                    }
                }
            }
        }
    }

    // Respond to broadcasts from the service that loads and expands the playlist.
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * @param context The context of the receiver.
         * @param intent The intent that was sent to the receiver.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the requested action.
            String act = intent.getAction();

            // The saved playlist was loaded.
            if ("com.telbevik.ellymangatsongs.Audio306889.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(act)) {

                // Give the service the new playlist only if it plays no other playlist.
                boolean updateService = !(audioService == null ||
                        (audioService != null && audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist)));
                // updateService was computed above from the playlist held before the swap: true
                // when the service exists and has no playlist or one for which isSameAs holds
                // against the old local one, false otherwise.
                Playlist.RepeatMode loopMode = getSavedRepeatMode();
                Playlist.ShuffleMode playlistMode = getSavedShuffleMode();

                // Get the loaded playlist, and make it current.
                Playlist newPlaylist = Audio306889_PlaylistManager.getCurrentPlaylist();
                // A null result from the manager leaves the current playlist in place.
                if (newPlaylist != null) {

                    // Apply the saved modes to the new playlist.
                    playlist = newPlaylist;
                    // The saved modes override what the loaded playlist held, so preferences stay
                    // the one source of the modes.
                    playlist.repeatMode = loopMode;
                    playlist.shuffleMode = playlistMode;

                    // Runs after the swap and before refreshAdapter, so the adapter shows the
                    // current index copied from the service.
                    transferPlaylistState(playlist);

                    refreshAdapter();

                    updateModeIndicators();
                    // The loaded playlist, now with the saved modes and copied state, is written
                    // back to the file.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {

                        // Start the blinker.
                        startBlinker();
                    }
                }
            }

            // There is no saved playlist, so it needs to be expanded.
            else if ("com.telbevik.ellymangatsongs.Audio306889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(act)) {
                // No usable saved playlist came back, so it is rebuilt from the track arrays.
                expandPlaylist();
            }

            // Get the new playlist after it has been expanded.
            else if ("com.telbevik.ellymangatsongs.Audio306889.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(act)) {

                // Give the service the new playlist only if it plays no other playlist.
                boolean updateService = !(audioService == null ||
                        (audioService != null && audioService.getPlaylist() != null &&
                            !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode loopMode = getSavedRepeatMode();
                Playlist.ShuffleMode playlistMode = getSavedShuffleMode();

                // Get the expanded playlist, and make it current.
                Playlist newPlaylist = Audio306889_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    // Apply the saved modes to the new playlist.
                    playlist = newPlaylist;
                    playlist.repeatMode = loopMode;
                    playlist.shuffleMode = playlistMode;

                    transferPlaylistState(playlist);

                    refreshAdapter();

                    updateModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshSpinner();
            }

            // Nothing to do when the playlist was saved.
            else if ("com.telbevik.ellymangatsongs.Audio306889.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(act)) {
            }

            // Stop the spinner if expanding failed.
            else if ("com.telbevik.ellymangatsongs.Audio306889.PlaylistManager.broadcast.ERROR".equals(act)) {
                String status = intent.getStringExtra("com.telbevik.ellymangatsongs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING stops the spinner; other statuses are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Copy the current track and player state of the service playlist to the
     * new playlist and give the new playlist to the audio service.
     */
    private void transferPlaylistState(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; a service holding no playlist
        // simply receives the new one below.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When isIdentical holds against the current field, no index search is needed and
                // only the player state is copied.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service playing some other list is left alone: its state isn't copied
                        // and the new playlist isn't handed over.
                        return;
                    }

                    // Find the track that the service is playing.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is used only when it points at the item the service
                    // reports as current; otherwise the item is searched in the new playlist,
                    // first as an item and then by its uri.
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // Example: the service index is -1 but its current item sits at
                            // position 5 of the new list; indexOf returns 5 and the new list's
                            // current track becomes 5.
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(audioItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index still -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The state is copied whether the lists were identical or matched, so the new list
                // reports the same player state as the service.
                newPlaylist.playerState = audioService.getState();
            }

            // In both cases above the service ends up holding newPlaylist with its retry count
            // reset.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    // Receiver for set-ringtone service broadcasts.
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the broadcast action.
            String action = intent.getAction();
            if ("com.telbevik.ellymangatsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.telbevik.ellymangatsongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Context menu groups.
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    /**
     * Group ids choose the action in onContextItemSelected while item ids carry the track index,
     * so the group values only need to differ from each other.
     */
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE_TRACK = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_TRACK_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_TRACK_DOWNLOAD = 12;
    private static final int MENU_GROUP_TRACK_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_TRACK_PLAY = 14;
    private static final int MENU_GROUP_TRACK_PLAY_AGAIN = 15;
    private static final int MENU_GROUP_TRACK_PAUSE = 16;
    private static final int MENU_GROUP_TRACK_STOP = 17;
    private static final int MENU_GROUP_TRACK_REWIND = 18;
    private static final int MENU_GROUP_TRACK_DELETE_FROM_CACHE = 19;

    /**
     * statusText mirrors the text last given to setTrackTitleText and is saved in the Bundle, so
     * the title can be restored before the service reconnects.
     */
    private String statusText;

    /**
     * Respond to selections from the track context menu.
     *
     * @param item The menu item from a context menu.
     * @return true if the context menu item was handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateTrackContextMenu; -1 skips the switch and
        // goes to super.
        final int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            // Java matches case labels regardless of order, so the default placed in the middle
            // still catches only groups with no case of their own.
            switch (item.getGroupId()) {

                // Sound actions first make sure system settings can be written on API 23 and
                // above, then check the storage permission; either step may leave the request
                // waiting in the pending pair.
                case MENU_GROUP_SET_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_SET_RINGTONE, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
                        }
                    }
                    break;

                case MENU_GROUP_SET_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    break;

                case MENU_GROUP_SET_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                        }
                    }
                    break;

                case MENU_GROUP_SHARE_TRACK:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                // The share text falls back to the AppColors name when
                                // buildNowPlayingText yields an empty string.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppColors.getName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Get track info.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            gettingTrackInfo = audioItem;
                            // Dialog 3 is the progress dialog, and its onPrepareDialog step starts
                            // the fetch for gettingTrackInfo, so the field must be set before
                            // showDialog.
                            showDialog(3);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);

                // Download the track to the cache and play it.
                case MENU_GROUP_TRACK_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // The third argument true matches the AUTOPLAY extra of true in
                                // the fallback intent below, unlike the plain download action.
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                // Without a bound cache service the same request goes to
                                // AudioCacheService as a DOWNLOAD intent.
                                Intent cacheIntent = new Intent("com.telbevik.ellymangatsongs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.telbevik.ellymangatsongs.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.telbevik.ellymangatsongs.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Download the track to the cache.
                case MENU_GROUP_TRACK_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.telbevik.ellymangatsongs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.telbevik.ellymangatsongs.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.telbevik.ellymangatsongs.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_TRACK_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service; unlike download and delete, there is
                    // no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case MENU_GROUP_TRACK_PLAY:
                    // PLAY and PLAY_AGAIN both start the selected track through playTrackAt.
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_TRACK_PLAY_AGAIN:
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause the track if it's the current one.
                case MENU_GROUP_TRACK_PAUSE:
                    // Pause and stop act only on the track the service is currently playing from
                    // this list; other rows are ignored.
                    if (audioService != null && playlist != null &&
                            (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                        audioService.retryCount = 0;
                        audioService.setCompleted(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                    break;

                // Stop the track if it's the current one.
                case MENU_GROUP_TRACK_STOP:
                    if (audioService != null && playlist != null &&
                            (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                        audioService.retryCount = 0;
                        audioService.setCompleted(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                    break;

                // Move the track back to its beginning.
                case MENU_GROUP_TRACK_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean handled = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setCompleted(false);

                            // Jump to the beginning of the current track.
                            audioService.seekTo(0);

                            // The cache's saved progress for the track's uri is set to 0 as well.
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            handled = true;
                        }
                        else if (cacheService != null) {
                            // For a track that isn't current, only the cached progress is reset,
                            // and only when the cache service is bound.
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            handled = true;
                        }

                        // The list is redrawn only when something was reset.
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Delete the cached copy of the track.
                case MENU_GROUP_TRACK_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.telbevik.ellymangatsongs.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.telbevik.ellymangatsongs.extra.FROM_URI",
                                        audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
            }
            // Every group handled above returns true, even when its action did nothing, such as a
            // disallowed sound type or a missing playlist.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    // Ask the set-ringtone service to set the track as ringtone, notification or alarm sound.
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        // Without mounted external storage, only a toast is shown.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Setting a sound needs mounted external storage; the toast names the sound type
            // through getRingtoneTypeName.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            // An out-of-range index leaves audioItem null and ends in the "could not get item"
            // toast.
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem != null) {

                // A live stream can't be made a ringtone.
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                            .show();
                }

                // Phone service isn't available. Can't make this a ringtone.
                else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // Ringtones need a phone radio; notification and alarm sounds don't.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }

                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    // The service gets the item, the playlist folder and the RingtoneManager type;
                    // its outcome arrives as a RINGTONE_SET or ERROR broadcast.
                    intent.putExtra("com.telbevik.ellymangatsongs.SetRingtoneService.AUDIO_ITEM", audioItem);

                    // Use the custom playlist folder, if any.
                    intent.putExtra("com.telbevik.ellymangatsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                    intent.putExtra("com.telbevik.ellymangatsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    // Start the service.
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Build the "listening to" text of a track for sharing.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Example: title "Song", album "A", no artist and year "1999" give "Song (A, 1999)";
        // details follow album, artist, year order, and an item without a title uses its uri
        // instead.
        String nowPlayingText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                nowPlayingText = item.title;

                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;

                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {

                    // Add the details in parentheses.
                    nowPlayingText = item.title + " (";
                    if (hasAlbum) {
                        nowPlayingText += trackAlbum;

                        if (hasArtist) {
                            nowPlayingText += ", " + trackArtist;
                        }

                        if (hasYear) {
                            nowPlayingText += ", " + trackYear;
                        }
                    }
                    else if (hasArtist) {
                        nowPlayingText += trackArtist;

                        if (hasYear) {
                            nowPlayingText += ", " + trackYear;
                        }
                    }
                    else if (hasYear) {
                        nowPlayingText += trackYear;
                    }
                    nowPlayingText += ")";
                }

                // Append the link of the track.
                if (item.isUrl()) {
                    // A URL item gets its uri appended after a space, so the link is part of the
                    // shared text.
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
            else {
                String trackName = item.uri;
                if (trackName != null && trackName.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // The result is always passed through listening_to, even when nowPlayingText stayed empty.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName = "";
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
                // Any other type throws, so callers pass only the three RingtoneManager constants
                // chosen in ensureStoragePermission and onRequestPermissionsResult.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    // Blinks the current time while paused.
    private BlinkHelper blinker = new BlinkHelper(
        new Runnable() {
        // Each run flips the current-time view; blinkVisible starts false, so the first run hides
        // the text and the next shows it.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible;

    /**
     * BlinkHelper decides the timing; this is called when the player is paused.
     */
    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinker() {
        // The view is made visible after stopping, so the time doesn't stay hidden mid-blink.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Show the track title.
     */
    private void setTrackTitleText(String text) {
        // statusText is updated even when the view isn't found, so the saved title stays current.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Handle clicks on the music controls.
     *
     * @param v View that was clicked.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {

            int viewId = v.getId();

            // Play hands this playlist to the service first, so the play action starts from this
            // list's current index, or 0 without a playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    intent.putExtra("com.telbevik.ellymangatsongs.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.telbevik.ellymangatsongs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                // R.id.stop is handled here as well as in the options menu.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service only when it plays this list; otherwise they
                // move the local current index and redraw the list, or toast when there's no
                // playlist.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }

            // Shuffle button toggles the shuffle mode.
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode and toasts the
                // new state.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }

            // Repeat button cycles through states and shows a toast describing each state.
            else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example a saved
                // ONE_TRACK becomes ALL_TRACKS with the "repeating all songs" toast.
                Playlist.RepeatMode loopMode = getSavedRepeatMode();
                switch (loopMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Updates the seek bar every second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // Posted on the seek bar with a 1000 ms delay and reposts itself only while the service is
        // playing, so pausing or stopping ends the loop at its next run.
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                // -1 from the service means no position; the bar gets -1, which ProgressBar clamps
                // to 0, and the time reads 0:00.
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Show the refresh progress.
     */
    private void startRefreshSpinner() {

        // Start spinner immediately if the menu item is ready.
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view shows the spinner, and refreshSpinning is
            // cleared as nothing is left waiting.
            MenuItemCompat.expandActionView(refreshMenuItem);

            refreshSpinning = false;
        }

        // Otherwise show it when the menu item is ready.
        else {
            // Deferred: onCreateOptionsMenu starts the spinner once the refresh item exists.
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Clearing the flag also cancels a deferred start.
        refreshSpinning = false;
    }

    private boolean shareMenuShown = true;

    /**
     * Set up the seek bar to match the audio player state.
     */
    private void updateSeekBar() {
        // Looked up again on each call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // Disabled unless the service plays this activity's playlist, so dragging can't seek a
            // track from another list.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            }

            else {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Update the track title if it's not already been set.
                    if (trackTitleView == null) {
                        // A null title view marks a title not yet written, as after onStop or
                        // playTrackAt nulled it.
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    // Update the seekbar progress.
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Update the total duration of the track.
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        setTotalTimeText(TimeFormatter.format(pos));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts progressUpdater only while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only within this playlist; progress set by
                        // code arrives with fromUser false and is ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons follow the service's playing flag, and updatePlayPauseButtons adds
                // the same-playlist check.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }

    }

    /**
     * Reset the seek bar and the current time.
     */
    private void resetSeekBar() {
        // Resets progress and current time for the Stopped state; the total time is left as it
        // was.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Show the pause button while this playlist is playing, the play button otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and the service plays this list; otherwise play shows, so
        // exactly one of the two is visible when both views exist.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the given page differs from the last bad html page.
     */
    private boolean isNewBadHtml(String html) {
        // True when html is non-null and differs from lastBadHtml; with lastBadHtml null any
        // non-null uri counts as new, and a null argument gives false.
        boolean isNewBadHtml  = false;
        if (html != null && !html.equals(lastBadHtml)) {
            isNewBadHtml = true;
        }
        return isNewBadHtml;
    }

    /**
     * Ends the fetch before the item's own title and description are shown: the task and the item
     * it was fetching for are dropped, so the bundle no longer records a fetch in progress.
     */
    void endTrackInfoFetch() {
        metadataTask = null;
        gettingTrackInfo = null;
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
        // The dialog hides null and empty sections alike, so this changes only what ends up in the
        // Bundle.
        trackInfoTitle = trackInfoTitle != null ? trackInfoTitle : "";
        trackInfoArtist = trackInfoArtist != null ? trackInfoArtist : "";
        trackInfoAlbum = trackInfoAlbum != null ? trackInfoAlbum : "";
        trackInfoYear = trackInfoYear != null ? trackInfoYear : "";
        trackInfoShoutcast = trackInfoShoutcast != null ? trackInfoShoutcast : "";
        trackInfoDescription = trackInfoDescription != null ? trackInfoDescription : "";
    }

    // Show the track info dialog with the retrieved metadata.
    void showTrackInfo(final AudioItem item, final MetadataResult result) {
        // Clearing the task and item first means a save during the posted run records no fetch in
        // progress.
        metadataTask = null;
        gettingTrackInfo = null;

        // Update the dialog on the UI thread.
        if (handler != null) {
            // Posted to the main-thread handler so the dialogs and fields are touched on that
            // thread whichever thread calls this.
            handler.post(new Runnable() {
                @Override
                public final void run() {

                    // Close the getting-track-info dialog.
                    removeDialog(3);

                    // != compares references, so this excludes only the exact instance
                    // MetadataResult.empty() returns; any other result object takes this branch.
                    if (result != null && result != MetadataResult.empty()) {

                        // Example: item title "Radio" and metadata title "Song" give "Radio", two
                        // line separators, then "Song".
                        String sep = System.getProperty("line.separator");
                        if (result.getTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                sep + sep + result.getTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Stream status and listener statistics.
                        boolean isOnline = result.status != 0;
                        // A status of 0 counts as offline and any other value as online; the
                        // listener counts and bitrate follow on separate lines through format
                        // strings.
                        trackInfoShoutcast =
                            (isOnline ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + sep +
                            getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + sep +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + sep +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + sep +
                            getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // Without metadata, show the title only.
                    else {
                        // A null or empty result leaves only the item's title and an empty stream
                        // section, which the dialog hides.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Set optional fields to empty.
                    trackInfoArtist = "";
                    // Artist, album and year are cleared, so those sections stay hidden.
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // Get the track description.
                    trackInfoDescription = item.description;

                    // Scroll back to the top.
                    trackInfoScrollY = 0;

                    // Show the track information dialog.
                    showingTrackInfo = true;
                    // Dialog 2 is filled from the fields above in onPrepareDialog, which runs on
                    // each showDialog.
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Start playing the track at the given index.
     */
    private void playTrackAt(final int trackIndex) {

        // Set the current track index.
        if (playlist != null) {
            // The index is set on the playlist before the service gets it, so the play action and
            // the list agree on the current track.
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the selected item from the list adapter.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter, no item or no service, only the index
        // changes.
        AudioItem audioItem = (adapter != null ? adapter.getItem(trackIndex) : null);
        if (audioItem != null && audioService != null) {

            audioService.setPlaylist(playlist);

            audioService.retryCount = 0;

            audioService.setCompleted(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.telbevik.ellymangatsongs.extra.TRACK_INDEX", trackIndex);

            // Start the service and bind to it if not bound yet.
            startService(intent);
            // Nulling the title view makes updateSeekBar write the new track's title.
            trackTitleView = null;
            // When not bound yet, the play intent also serves for binding, and onServiceConnected
            // then fills the seek bar.
            if (!serviceBound) {
                serviceConnecting = true;
                bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused, so quick repeated toggles change its text instead of queueing new
     * toasts.
     */
    private Toast toast = null;

    /**
     * Show the toast message.
     *
     * @param message The toast message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Make sure the storage permission is granted before setting the sound.
     *
     * @param requestCode Request code of the sound type
     * @param trackIndex Position selected from the audio playlist
     */
    private void ensureStoragePermission(int requestCode, int trackIndex) {

        // Stored first so the permission callbacks can finish the request later.
        pendingRequestCode = requestCode;
        pendingRequestExtra = trackIndex;

        // When the permission is already granted, the sound is set at once and the pending pair
        // cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale shows when the system says one is due; OK requests the permission
                // with the pending code, while the other button or a dismissal clears the pending
                // pair.
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio306889.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestExtra = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                            }
                        });
            }

            // No explanation needed; request the permission.
            else {
                // Requested with the sound's request code, so onRequestPermissionsResult knows
                // which type to set.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }

        // Permission has already been granted.
        else {

            // Set the ringtone, notification sound, or alarm sound.
            switch (requestCode) {
                // Each request code maps to its RingtoneManager type; any other code sets nothing.
                case REQUEST_SET_RINGTONE:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestExtra = -1;
        }
    }

    /**
     * Show a dialog that explains why a permission is needed.
     *
     * @param rationale The explanation.
     * @param approvalListener Listener for both dialog buttons.
     * @param cancelListener Listener for canceling the dialog.
     */
    private void showPermissionRationale(String rationale,
                                         DialogInterface.OnClickListener approvalListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, approvalListener)
                .setNegativeButton(android.R.string.cancel, approvalListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Ask the user to grant the write settings permission in the system settings.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {

        pendingRequestCode = requestCode;
        pendingRequestExtra = trackIndex;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:

                                // Navigate to the write settings screen.
                                Intent settingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the write-settings page for this app.
                                settingsIntent.setData(Uri.parse(
                                        "package:com.telbevik.ellymangatsongs"));
                                // The result returns to onActivityResult with
                                // REQUEST_WRITE_SETTINGS, where the permission is checked again.
                                startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                    }
                }
        );
    }

    /**
     * Continue the pending request once the write settings permission is granted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code isn't used; canWriteSettings alone decides whether the request
        // continues.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Granted: the stored request moves on to the storage check with the saved track
                // index.
                if (pendingRequestCode != -1 && pendingRequestExtra != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingRequestExtra);
                }
            }

            else {

                // The user denied rights. Cancel this operation.
                pendingRequestCode = -1;
                pendingRequestExtra = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Set the sound if the storage permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // An empty grantResults array counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestExtra, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingRequestExtra = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Ids 2 and 3 are this class's managed dialogs, track info and fetch progress; showDialog
        // creates each once through this method and calls onPrepareDialog each time it is shown,
        // and other ids go to super.
        switch (id) {

            // Track info dialog.
            case 2:
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface di, int which) {
                                        // OK and cancel both clear showingTrackInfo, so a later
                                        // save doesn't mark the dialog as open.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            // Getting track info progress dialog.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {

                        // Stop the get track info task if it's still running.
                        if (metadataTask != null) {
                            // Cancelling also drops the item, and removeDialog discards the dialog
                            // so the next showDialog(3) creates and prepares a fresh one.
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Without showingTrackInfo the dialog keeps its previous content.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                View v;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows the track_has_no_title text instead of hiding.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section is a heading, a line and a text view, all shown or all set
                // to GONE together depending on whether its string is non-empty.
                v = trackInfoView.findViewById(R.id.artist_heading);
                View v_line = trackInfoView.findViewById(R.id.artist_line);
                TextView tv_description = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v_line != null) {
                        v_line.setVisibility(View.VISIBLE);
                    }
                    if (tv_description != null) {
                        tv_description.setText(trackInfoArtist);
                        tv_description.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v_line != null) {
                        v_line.setVisibility(View.GONE);
                    }
                    if (tv_description != null) {
                        tv_description.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.album_heading);
                v_line = trackInfoView.findViewById(R.id.album_line);
                tv_description = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v_line != null) {
                        v_line.setVisibility(View.VISIBLE);
                    }
                    if (tv_description != null) {
                        tv_description.setText(trackInfoAlbum);
                        tv_description.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v_line != null) {
                        v_line.setVisibility(View.GONE);
                    }
                    if (tv_description != null) {
                        tv_description.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.year_heading);
                v_line = trackInfoView.findViewById(R.id.year_line);
                tv_description = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v_line != null) {
                        v_line.setVisibility(View.VISIBLE);
                    }
                    if (tv_description != null) {
                        tv_description.setText(trackInfoYear);
                        tv_description.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v_line != null) {
                        v_line.setVisibility(View.GONE);
                    }
                    if (tv_description != null) {
                        tv_description.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                v_line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv_description = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v_line != null) {
                        v_line.setVisibility(View.VISIBLE);
                    }
                    if (tv_description != null) {
                        tv_description.setText(trackInfoShoutcast);
                        tv_description.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v_line != null) {
                        v_line.setVisibility(View.GONE);
                    }
                    if (tv_description != null) {
                        tv_description.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.description_heading);
                v_line = trackInfoView.findViewById(R.id.description_line);
                tv_description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v_line != null) {
                        v_line.setVisibility(View.VISIBLE);
                    }
                    if (tv_description != null) {
                        tv_description.setText(trackInfoDescription);
                        tv_description.setVisibility(View.VISIBLE);
                        // Posted so the scroll runs after the dialog lays out its content; the
                        // saved offset is restored only when a description is present.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    scrollView.scrollTo(0, trackInfoScrollY);
                                                }
                                            }
                            );
                        }
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v_line != null) {
                        v_line.setVisibility(View.GONE);
                    }
                    if (tv_description != null) {
                        tv_description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The progress dialog's prepare step starts the fetch for the item set by the context
            // menu or restored from the Bundle.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {

                // Live stream: get the stream metadata.
                if (item.type.isLiveStream()) {
                    // A stream whose uri equals lastBadHtml skips the fetch and shows the info at
                    // once with the empty result.
                    if (isNewBadHtml(item.uri)) {
                        gettingTrackInfo = item;
                        // The callback receives this activity and the item, and metadataTask keeps
                        // the task so cancel and onDestroy can stop it.
                        HtmlTrackInfoTask htmlTrackInfoTask = new HtmlTrackInfoTask(new Audio306889StreamInfoCallback(this, item));
                        metadataTask = htmlTrackInfoTask;
                        htmlTrackInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, MetadataResult.empty());
                    }
                }

                // Read the metadata of the file in the background.
                else {
                    gettingTrackInfo = item;
                    MetadataCallback metadataCallback = new Audio306889FileInfoCallback(this, item);
                    // Asset items are opened from the app's assets through a file descriptor;
                    // other items are read from their uri.
                    if (item.isAsset()) {

                        // The item is an asset file.
                        AssetTrackInfoTask trackInfoTask = new AssetTrackInfoTask(metadataCallback);
                        metadataTask = trackInfoTask;
                        try {

                            // Use the custom playlist folder, if any.
                            String fileName = item.uri;
                            // A playlist still loading gives no folder.
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens the uri as given.
                            String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            trackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            // A file that can't be opened ends the fetch and posts
                            // Audio306889ShowItemInfo with the item instead.
                            e.printStackTrace();
                            metadataTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Audio306889ShowItemInfo(this, item));
                            }
                        }
                    } else {
                        StreamTrackInfoTask trackInfoTask = new StreamTrackInfoTask(metadataCallback);
                        metadataTask = trackInfoTask;
                        trackInfoTask.execute(new String[]{item.uri});
                    }
                }

            } else if (handler != null) {
                // With no item to fetch, the progress dialog is closed and the info dialog opens
                // with the fields already held.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {

                        // Close the getting-track-info dialog.
                        removeDialog(3);

                        // Show the track info dialog.
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
            }
        }
    }
}
