package com.telbevik.ellymangatsongs;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, a play order and the shuffle and repeat modes.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Whether the playlist manager expands the playlist's playlist files into tracks. */
    public enum PlaylistExpandMode { NONE, AUTOMATIC }

    /** Why the player moves on: the user asked, or the track came to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** Random source of the shuffled play order. */
    private static Random random;

    /** Application context kept by the builders, for expanding playlist files in the assets. */
    static Context appContext;

    public String id = "";
    public String title = "";
    /** Asset folder of the tracks: the id up to its first slash, e.g. "Audio306889". */
    public String folder = "";
    public String className = "";
    public String creator = "";
    public String info = "";
    public String annotation = "";
    public String image = "";
    public PlaylistExpandMode expandMode = PlaylistExpandMode.NONE;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Play order in shuffle mode: item indexes. */
    private int[] order = new int[0];
    private int currentIndex = -1;

    Playlist(String id, String title) {
        this.id = id != null ? id : "";
        this.title = title != null ? title : "";
        int slash = this.id.indexOf('/');
        folder = slash > 0 ? this.id.substring(0, slash) : "";
    }

    void add(AudioItem item) {
        items.add(item);
        order = Arrays.copyOf(order, items.size());
        order[items.size() - 1] = items.size() - 1;
    }

    /** Makes sure the shared random source of the play order exists before playlists are compared or shuffled. */
    static synchronized void validate() {
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at the index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the item at the index, or "" for an invalid index. */
    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : "";
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Sets the current track; an invalid index leaves no current track (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Index of the first item that matches the given one, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first item with the given uri, or -1. */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Position of the current track in the play order of the current shuffle mode. */
    private int orderPosition() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Moves to the next track of the play order. At a track's end ONE_TRACK keeps the track;
     * past the last track ALL_TRACKS wraps to the first, while OFF stays and returns false.
     *
     * @return true when there is a track to play now.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex == -1) {
            currentIndex = indexAt(0);
            return true;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int position = orderPosition() + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track of the play order; before the first track ALL_TRACKS wraps to
     * the last, otherwise the first track stays and false is returned.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex == -1) {
            currentIndex = indexAt(0);
            return true;
        }
        int position = orderPosition() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Makes a new random play order that starts with the current track, which stays current. */
    public void shuffle() {
        validate();
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, random);
        int position = 0;
        if (currentIndex != -1) {
            order[position++] = currentIndex;
        }
        for (Integer index : rest) {
            order[position++] = index;
        }
    }

    /** True when both are the same playlist: the same id. */
    public boolean isSameAs(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /** True when both are the same playlist with the same tracks in the same places. */
    public boolean isIdentical(Playlist other) {
        if (!isSameAs(other) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** True when both have identical tracks and play them in the same order. */
    public boolean hasSameOrder(Playlist other) {
        return isIdentical(other) && Arrays.equals(order, other.order);
    }

    /**
     * True when the track arrays hold a playlist file, which the playlist manager expands into
     * the tracks it lists.
     */
    public static boolean isExpandable(Context ctx, int typesResId, int filesResId) {
        String[] types = ctx.getResources().getStringArray(typesResId);
        String[] files = ctx.getResources().getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]).isPlaylist()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from resource arrays.
     */
    public static class PlaylistBuilder {
        public String id = "";
        public String title = "";
        public String className = "";
        public PlaylistExpandMode expandMode = PlaylistExpandMode.NONE;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context ctx) {
            appContext = ctx.getApplicationContext();
        }

        /** Adds a track for each entry of the four arrays; a missing title or description is "". */
        public PlaylistBuilder addTracks(Context ctx, int filesResId, int titlesResId,
                                         int descriptionsResId, int typesResId) {
            Resources res = ctx.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        AudioItem.TrackType.fromName(i < types.length ? types[i] : null)));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, title);
            playlist.className = className;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            for (AudioItem item : tracks) {
                playlist.add(item);
            }
            return playlist;
        }
    }
}
