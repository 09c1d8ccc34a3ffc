/*
 * Keeps a playlist's tracks, a current index and a play order, and steps through them according to
 * the shuffle and repeat modes. next and previous work on positions in the play order, which
 * orderPosition and indexAt map to and from item indexes; the shuffled order is made the first
 * time SHUFFLE needs it. PlaylistBuilder makes playlists from resource arrays, PlaylistFile saves
 * and loads them as JSON, and PlaylistExpander replaces .m3u entries with the tracks they list.
 * The expander opens asset playlists through the static appContext, which only the builder and
 * PlaylistFile.getPlaylist set, so one of them must run first.
 */
package com.telbevik.ellymangatsongs;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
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

    /** Random source of the shuffled play order; a test may seed it. */
    static Random random;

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

    /**
     * Package-private so that PlaylistFile and isIdentical read it directly; items go in through
     * add, which grows order to the same length.
     */
    final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Play order in shuffle mode: item indexes. */
    private int[] order = new int[0];
    /** False until shuffle() makes the play order. */
    private boolean shuffled;
    /**
     * -1 means there is no current track; setCurrentIndex and the navigation methods keep it
     * either -1 or a valid item index.
     */
    private int currentIndex = -1;

    Playlist(String id, String title) {
        this.id = id != null ? id : "";
        this.title = title != null ? title : "";
        int slash = this.id.indexOf('/');
        // The id up to its first slash, e.g. id "Audio306889/1" gives "Audio306889"; an id with no
        // slash, or one that starts with a slash, gives "".
        folder = slash > 0 ? this.id.substring(0, slash) : "";
    }

    void add(AudioItem item) {
        items.add(item);
        // Grows order by one slot and puts the new item's own index there, so an unshuffled order
        // stays 0, 1, 2 and so on; after a shuffle, a new item plays last.
        order = Arrays.copyOf(order, items.size());
        order[items.size() - 1] = items.size() - 1;
    }

    /** Makes sure the shared random source of the play order exists before playlists are compared or shuffled. */
    static synchronized void validate() {
        // Created once and shared by all playlists; the method is synchronized so two threads
        // cannot both create it.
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
        // -1 never counts as current, even while there is no current track.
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
        // Outside SHUFFLE the play order is the item order, so the position is the index itself.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        // May shuffle as a side effect when no order has been made yet.
        int[] playOrder = shuffledOrder();
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        // Turns a play-order position into an item index; in SHUFFLE, position 0 is the first
        // entry of the shuffled order.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffledOrder()[position] : position;
    }

    /** The shuffle play order, made on first use for a playlist given SHUFFLE without shuffle(). */
    private int[] shuffledOrder() {
        // A playlist can be built or read with SHUFFLE already set, so the order is made here on
        // first need.
        if (!shuffled) {
            shuffle();
        }
        return order;
    }

    /**
     * Moves to the next track of the play order. At a track's end ONE_TRACK keeps the track;
     * past the last track ALL_TRACKS wraps to the first, while OFF stays and returns false.
     *
     * @return true when there is a track to play now.
     */
    public boolean next(AdvanceReason reason) {
        // An empty playlist has nothing to play, and currentIndex stays as it is.
        if (items.isEmpty()) {
            return false;
        }
        // With no current track, the first track of the play order starts, whatever the reason or
        // repeat mode.
        if (currentIndex == -1) {
            currentIndex = indexAt(0);
            return true;
        }
        // Only a natural end repeats the track; a MANUAL next still advances in ONE_TRACK.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // E.g. three items in SEQUENTIAL with current 2: position 3 is past the end, so OFF and
        // ONE_TRACK return false with the current track unchanged, while ALL_TRACKS wraps to index
        // 0.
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
        // As in next, with no current track the first track of the play order starts, not the
        // last.
        if (currentIndex == -1) {
            currentIndex = indexAt(0);
            return true;
        }
        // E.g. with the current track at position 0 of three, position -1 returns false unless the
        // mode is ALL_TRACKS, which moves to position 2.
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
        // Ensures the shared random source exists before Collections.shuffle uses it.
        validate();
        shuffled = true;
        // Collects every index except the current one; with no current track, all of them are
        // shuffled.
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, random);
        int position = 0;
        // The current track goes first, so after shuffling it sits at position 0 and next plays a
        // new track; e.g. four items with current 2 give an order such as 2, 3, 0, 1.
        if (currentIndex != -1) {
            order[position++] = currentIndex;
        }
        // Fills the remaining slots; order already has one slot per item from add, so nothing is
        // resized here.
        for (Integer index : rest) {
            order[position++] = index;
        }
    }

    /** True when both are the same playlist: the same id. */
    public boolean isSameAs(Playlist other) {
        // Only ids are compared, so tracks and modes may differ.
        return other != null && id.equals(other.id);
    }

    /** True when both are the same playlist with the same tracks in the same places. */
    public boolean isIdentical(Playlist other) {
        // Items are compared position by position with AudioItem.matches, so the same tracks in
        // another order are not identical.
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
        // Also compares the order arrays; two playlists that were never shuffled both hold 0, 1, 2
        // and so on, and therefore match.
        return isIdentical(other) && Arrays.equals(order, other.order);
    }

    /**
     * True when the track arrays hold a playlist file, which the playlist manager expands into
     * the tracks it lists.
     */
    public static boolean isExpandable(Context ctx, int typesResId, int filesResId) {
        String[] types = ctx.getResources().getStringArray(typesResId);
        String[] files = ctx.getResources().getStringArray(filesResId);
        // Only indexes present in both arrays are checked, and the first type that names a
        // playlist decides.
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
            // Overwrites the static appContext shared by every playlist, so the expander can later
            // open asset files.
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
            // The files array sets the track count; where the titles, descriptions or types array
            // is shorter, the missing entries get "" or a null type name.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        AudioItem.TrackType.fromName(i < types.length ? types[i] : null)));
            }
            return this;
        }

        public Playlist build() {
            // Tracks go through add so that the play order matches them; the built playlist has no
            // current track.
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

    /**
     * Reads a playlist from, or writes it to, a JSON file in the app's files dir. The state can
     * be set to CANCELLED from another thread; a read stops at the next entry.
     */
    public static class PlaylistFile {

        /**
         * Also used by PlaylistExpander as its state type.
         */
        public enum PlaylistFileTask { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED state set on another thread is seen by the thread running
         * read.
         */
        public volatile PlaylistFileTask state = PlaylistFileTask.PENDING;
        /** When the file was written, in ms since the epoch. */
        public long savedAtMillis;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist file. A missing file throws FileNotFoundException, one that can't be
         * read or parsed an IOException; a cancelled read leaves no playlist.
         */
        public void read(Context ctx, String name) throws IOException {
            // A file cancelled before the read starts is left as it is, and no file is opened.
            if (isCancelled()) {
                return;
            }
            // Stays RUNNING until the read ends; the finally turns a state still RUNNING into
            // FAILED, which covers every exception.
            state = PlaylistFileTask.RUNNING;
            try {
                InputStream in = ctx.openFileInput(name);
                JSONObject json;
                try {
                    // The whole file is read into memory and parsed at once; the stream is closed
                    // even if parsing fails.
                    json = new JSONObject(readText(in));
                } finally {
                    in.close();
                }
                // id is required and throws when absent; title and the other optString fields
                // default to "".
                Playlist read = new Playlist(json.getString("id"), json.optString("title"));
                // A stored folder wins; without one, the folder derived from the id is kept.
                read.folder = json.optString("folder", read.folder);
                read.className = json.optString("className");
                read.creator = json.optString("creator");
                read.info = json.optString("info");
                read.annotation = json.optString("annotation");
                read.image = json.optString("image");
                // valueOf throws IllegalArgumentException for an unknown name, which is reported
                // below as a malformed file.
                read.expandMode = PlaylistExpandMode.valueOf(
                        json.optString("expandMode", PlaylistExpandMode.NONE.name()));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    // A cancel during the loop returns with the state still CANCELLED, so the
                    // finally leaves it alone and playlist keeps its old value.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject entry = items.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title"),
                            entry.optString("description"), AudioItem.TrackType.fromName(entry.optString("type")));
                    item.artist = entry.optString("artist");
                    item.album = entry.optString("album");
                    item.year = entry.optString("year");
                    read.add(item);
                }
                // Read last, so a file without savedAtMillis fails only after all items were
                // parsed, and playlist is then not replaced.
                savedAtMillis = json.getLong("savedAtMillis");
                // Assigned only after every part has been read, so a failed or cancelled read
                // never exposes a half-filled playlist.
                playlist = read;
                state = PlaylistFileTask.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                // Wraps parse errors in an IOException so callers handle one exception type; the
                // finally still marks the state FAILED.
                throw new IOException("Malformed playlist file " + name, e);
            } finally {
                if (state == PlaylistFileTask.RUNNING) {
                    state = PlaylistFileTask.FAILED;
                }
            }
        }

        /** Writes the playlist with the current time as its save time. */
        public void write(Context ctx, String name) throws IOException {
            // Any earlier CANCELLED state is overwritten; a write checks for no cancel.
            state = PlaylistFileTask.RUNNING;
            try {
                // The save time is taken before the JSON is built, and it stays in savedAtMillis
                // even if the write then fails.
                savedAtMillis = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("className", playlist.className);
                json.put("creator", playlist.creator);
                json.put("info", playlist.info);
                json.put("annotation", playlist.annotation);
                json.put("image", playlist.image);
                // Stored by enum name, which read turns back with valueOf.
                json.put("expandMode", playlist.expandMode.name());
                json.put("savedAtMillis", savedAtMillis);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    entry.put("type", item.type.name());
                    items.put(entry);
                }
                json.put("items", items);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = ctx.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    // Written as UTF-8, matching readText on the way back.
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = PlaylistFileTask.FINISHED;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (state == PlaylistFileTask.RUNNING) {
                    state = PlaylistFileTask.FAILED;
                }
            }
        }

        /** The playlist read, or null; keeps the application context for a later expansion. */
        public Playlist getPlaylist(Context ctx) {
            // Stores the application context only if none is kept yet, so that a later expansion
            // can open assets.
            if (appContext == null) {
                appContext = ctx.getApplicationContext();
            }
            return playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistFileTask.CANCELLED;
        }

        public boolean isFailed() {
            return state == PlaylistFileTask.FAILED;
        }

        public boolean isPending() {
            return state == PlaylistFileTask.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFileTask.RUNNING;
        }
    }

    /**
     * Makes a playlist from track arrays, expanding each playlist file entry (.m3u, in the
     * playlist's asset folder or at a URL) into the tracks it lists. cancel() may be called from
     * another thread; the expansion stops at the next entry.
     */
    public static class PlaylistExpander {
        public String creator = "";
        public String info = "";
        public String annotation = "";
        public String image = "";
        /** Gets the tracks; its folder is where asset playlist files are read. */
        private final Playlist playlist;
        private volatile PlaylistFile.PlaylistFileTask state = PlaylistFile.PlaylistFileTask.PENDING;

        public PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /** Adds the entries of the arrays; a playlist file that can't be read adds no tracks. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel before the start skips every entry and leaves the state CANCELLED.
            if (isCancelled()) {
                return this;
            }
            state = PlaylistFile.PlaylistFileTask.RUNNING;
            // titles, descriptions and types may be shorter than files; the missing entries get ""
            // or a null type name.
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                AudioItem entry = new AudioItem(files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        AudioItem.TrackType.fromName(i < types.length ? types[i] : null));
                // Plain tracks are added as they are; only playlist-type entries are read, and
                // their tracks go in at that point, keeping the array order.
                if (!entry.type.isPlaylist()) {
                    playlist.add(entry);
                    continue;
                }
                // A playlist file that fails to open or read is skipped, and the remaining entries
                // still go in.
                try {
                    readM3u(entry);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A cancel during the loop keeps the state CANCELLED, so toPlaylist returns null.
            if (!isCancelled()) {
                state = PlaylistFile.PlaylistFileTask.FINISHED;
            }
            return this;
        }

        /**
         * Adds the tracks an .m3u lists: #EXTINF:length,Title names the next entry; blank lines and
         * other comments are skipped; relative entries resolve against the file's folder or URL.
         * A track gets the entry's title when the file gives none, and the entry's description.
         */
        private void readM3u(AudioItem entry) throws IOException {
            InputStream in;
            String base;
            // A URL entry is downloaded with 15-second connect and read timeouts, and its whole
            // URL is the base for relative entries.
            if (entry.isUrl()) {
                URLConnection connection = new URL(entry.uri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
                base = entry.uri;
            } else {
                // Asset playlists need the static appContext, set by a builder or by
                // PlaylistFile.getPlaylist.
                if (appContext == null) {
                    throw new IOException("No context to read " + entry.uri);
                }
                // The asset path is prefixed with the playlist's folder, e.g. folder "Audio306889"
                // and uri "lists/a.m3u" open "Audio306889/lists/a.m3u".
                String path = playlist.folder.length() > 0 ? playlist.folder + "/" + entry.uri : entry.uri;
                in = appContext.getAssets().open(path);
                // The base is the uri up to and including its last slash, "lists/" in that
                // example, or "" when the uri has no slash; the folder is not part of it.
                base = entry.uri.substring(0, entry.uri.lastIndexOf('/') + 1);
            }
            String text;
            try {
                text = readText(in);
            } finally {
                in.close();
            }
            String trackTitle = null;
            // Drops any byte order mark and splits on \r\n, \n or \r, so line endings from any
            // platform read the same.
            for (String line : text.replace("\uFEFF", "").split("\r?\n|\r")) {
                if (isCancelled()) {
                    return;
                }
                line = line.trim();
                // The title is the text after the first comma, e.g. "#EXTINF:215,Artist - Song"
                // gives "Artist - Song"; without a comma, the pending title is cleared.
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    trackTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    String uri = entry.isUrl() ? new URL(new URL(base), line).toString()
                            : line.contains("://") || line.startsWith("/") ? line : base + line;
                    // An empty or missing #EXTINF title falls back to the playlist entry's title;
                    // every listed track becomes a FILE, so nested playlists are not expanded.
                    playlist.add(new AudioItem(uri, trackTitle != null && trackTitle.length() > 0 ? trackTitle : entry.title,
                            entry.description, AudioItem.TrackType.FILE));
                    // An #EXTINF title applies only to the next entry line.
                    trackTitle = null;
                }
            }
        }

        /** The expanded playlist, or null when cancelled or no track was found. */
        public Playlist toPlaylist() {
            // Also null when every playlist file failed or listed nothing, so callers need not
            // check for an empty playlist.
            if (isCancelled() || playlist.size() == 0) {
                return null;
            }
            // The optional fields are copied on every call, so values set after expand still
            // apply.
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            return playlist;
        }

        public void cancel() {
            // Can be called from any thread at any time; even after FINISHED it makes toPlaylist
            // return null.
            state = PlaylistFile.PlaylistFileTask.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.PlaylistFileTask.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFile.PlaylistFileTask.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.PlaylistFileTask.RUNNING;
        }
    }

    /** Reads a stream to its end as UTF-8 text. */
    static String readText(InputStream in) throws IOException {
        // Collects all bytes first and decodes them once, so a multi-byte UTF-8 character split
        // across two reads still decodes correctly.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        // The stream is not closed here; both callers close it in a finally.
        return bytes.toString("UTF-8");
    }
}
