/*
 * Commands arrive as start intents in onStartCommand, and bound clients call the public methods
 * through ServiceBinder. Playback runs play, then playCurrent, then prepareAsync, and onPrepared
 * starts the player. onCompletion advances with Playlist.next or marks the playlist completed,
 * while onError and IOException go through retryOrFail. Every state change passes through
 * setState, which mirrors it into the playlist and broadcasts it with the current item. A single
 * MediaPlayer is made on first use, reset between tracks and released in onDestroy.
 */
package com.telbevik.ellymangatsongs;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: asset tracks from the playlist's asset
 * folder, other tracks from their uri (URLs are streamed).
 *
 * Actions it takes: PLAY (extra TRACK_INDEX), PAUSE, STOP, NEXT, PREV; START only binds.
 * Broadcasts it sends: STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, POSITION_CHANGED,
 * ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /**
     * The actions are private. Clients get them through getPlayAction and the other action
     * getters.
     */
    private static final String ACTION_PLAY = "com.telbevik.ellymangatsongs.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.telbevik.ellymangatsongs.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.telbevik.ellymangatsongs.audio.action.STOP";
    private static final String ACTION_NEXT = "com.telbevik.ellymangatsongs.audio.action.NEXT";
    private static final String ACTION_PREV = "com.telbevik.ellymangatsongs.audio.action.PREV";

    private static final String EXTRA_TRACK_INDEX = "com.telbevik.ellymangatsongs.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.telbevik.ellymangatsongs.extra.PLAYER_TYPE";

    /** Times a failing track is tried again before the error is reported. */
    private static final int MAX_RETRIES = 3;

    /**
     * Retries used on the current track; callers reset it to 0 before asking for a new play, and
     * a track that plays to its end resets it for the next.
     */
    public int retryCount;

    private MediaPlayer player;
    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    /**
     * Carried over from the last start intent that had the extra, and echoed in every
     * STATE_CHANGED broadcast.
     */
    private int playerType;
    /** The track in the player, or null when stopped. */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /** Set when a playlist played to its end; the next play then starts from its first track. */
    private boolean completed;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // Defaults to the previous value, so intents without the extra keep the current type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

        if (ACTION_PLAY.equals(action)) {
            // -1 stands for "no index given".
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
            // stopSelf ends a started service only; bound clients keep it alive until they unbind.
            stopSelf();
        }
        else if (ACTION_NEXT.equals(action)) {
            // next returns false when there is no track to move to, and the player is then left as
            // it is.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        }
        else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        }
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /**
     * Resumes the paused track when it is the one asked for (or no index is given); otherwise
     * plays the track at the index, or the current one, from its start.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // In this branch the index asked for is ignored; the move to the start takes its place.
        if (completed) {
            completed = false;
            playlist.setCurrentIndex(-1);
            playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        else {
            // Resumes only when paused, when the index is -1 or the current one, and when the
            // player holds the playlist's current track. After setPlaylist has swapped in a list
            // whose current track differs, same is false and the track is loaded again from its
            // start.
            if (state == PlayerState.Paused && (index == -1 || playlist.isCurrentIndex(index))
                    && AudioItem.same(currentItem, playlist.getCurrentItem())) {
                player.start();
                setState(PlayerState.Playing);
                return;
            }
            // An invalid index with a current track set replays that track: play(7) on a
            // five-track list with current index 2 restarts track 2.
            if (playlist.isValidIndex(index)) {
                playlist.setCurrentIndex(index);
            }
            else if (playlist.getCurrentIndex() == -1) {
                // With no current track yet, next picks one. If it finds none, playCurrent returns
                // without a track.
                playlist.next(Playlist.AdvanceReason.MANUAL);
            }
        }
        playCurrent();
    }

    /**
     * Loads the playlist's current track into the player and prepares it; onPrepared starts it.
     */
    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        if (player == null) {
            player = new MediaPlayer();
            // The listeners are registered once, when the player is made.
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        // A used player must be reset before it takes a new data source. This also drops the
        // previous track.
        player.reset();
        currentItem = item;
        // Falls back to the uri when the track has no title.
        nowPlayingText = item.title.length() > 0 ? item.title : item.uri;
        broadcast(new Intent("com.telbevik.ellymangatsongs.broadcast.TRACK_CHANGED"));
        broadcastNowPlayingText();
        // Preparing is set before prepareAsync, so onPrepared starts the track only if nothing
        // changed the state in between.
        setState(PlayerState.Preparing);
        try {
            if (item.isAsset()) {
                // The asset path is the playlist folder plus the uri: folder "songs" and uri
                // "a.mp3" give "songs/a.mp3". openFd works only on assets stored uncompressed.
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException e) {
            // A failure to open or set the source retries right away through retryOrFail, which
            // calls back into playCurrent.
            retryOrFail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A stop while preparing leaves the prepared track unplayed.
        if (state == PlayerState.Preparing) {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished track resets the count, so the next track gets its full retries.
        retryCount = 0;
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            playCurrent();
        }
        else {
            // With no next track, completed makes the next play start over instead of resuming.
            completed = true;
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        retryOrFail();
        // Handled, so no completion follows.
        return true;
    }

    /**
     * Tries the current track again, or after MAX_RETRIES stops and reports the error.
     */
    private void retryOrFail() {
        // A track is tried once and then up to three more times. The fourth failure, with
        // retryCount at 3, stops and reports.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            playCurrent();
        }
        else {
            // The title is taken before stop clears nowPlayingText.
            String title = nowPlayingText;
            stop();
            Intent intent = new Intent("com.telbevik.ellymangatsongs.broadcast.ERROR");
            intent.putExtra("com.telbevik.ellymangatsongs.extra.ERROR_MESSAGE",
                    getString(R.string.error_playing_track, title));
            broadcast(intent);
        }
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    /**
     * Stops the player and clears the now playing text.
     */
    private void stop() {
        if (player != null) {
            // reset returns the player to its idle state and keeps it for reuse rather than
            // releasing it.
            player.reset();
        }
        setState(PlayerState.Stopped);
        currentItem = null;
        nowPlayingText = "";
        broadcastNowPlayingText();
    }

    /**
     * Moves the current track to the position, in milliseconds.
     */
    public void seekTo(int position) {
        // Seeking is skipped while preparing or stopped, and then no POSITION_CHANGED is sent.
        if (hasCurrentTrack()) {
            player.seekTo(position);
            Intent intent = new Intent("com.telbevik.ellymangatsongs.broadcast.POSITION_CHANGED");
            intent.putExtra("com.telbevik.ellymangatsongs.extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so that code holding only the playlist sees the player
            // state.
            playlist.playerState = newState;
        }
        Intent intent = new Intent("com.telbevik.ellymangatsongs.broadcast.STATE_CHANGED");
        intent.putExtra("com.telbevik.ellymangatsongs.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // In stop, setState runs before currentItem is cleared, so the Stopped broadcast still
        // carries the track that was playing.
        intent.putExtra("com.telbevik.ellymangatsongs.extra.CURRENT_ITEM", currentItem);
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent("com.telbevik.ellymangatsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.telbevik.ellymangatsongs.extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Receivers must list CATEGORY_DEFAULT in their filters to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands over the playlist to play from; the track in the player plays on. */
    public void setPlaylist(Playlist playlist) {
        // Neither currentItem nor the state is touched here. A later play compares currentItem
        // against the new playlist.
        this.playlist = playlist;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /** True when a track is prepared in the player: playing or paused. */
    public boolean hasCurrentTrack() {
        // Preparing is left out because the player cannot seek or report times before it is
        // prepared.
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Position in the current track in milliseconds, or -1 without a prepared track. */
    public int getCurrentPosition() {
        return hasCurrentTrack() ? player.getCurrentPosition() : -1;
    }

    /** Length of the current track in milliseconds, or -1 when unknown. */
    public int getDuration() {
        return hasCurrentTrack() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True when the current track comes over the network. */
    public boolean isStreaming() {
        // Any scheme counts, not only http, so this is wider than isDownloadable.
        return currentItem != null && currentItem.isUrl();
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped and getRepeatMode reports OFF.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }
}
