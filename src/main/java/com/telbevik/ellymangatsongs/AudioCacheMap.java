/*
 * Keeps one mutable record per URI key with its cache state, download flag, file path and
 * progress. Any setter creates the record on first use, while reads never add one. Only real state
 * changes reach the single listener. Paths for new files come from createPath, under the folder
 * from getDirectory. The whole map travels as a parcel: a count, then five fields per entry, which
 * CREATOR reads back in the same order, so writeToParcel and createFromParcel must always change
 * together.
 */
package com.telbevik.ellymangatsongs;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache in memory: a CacheItem for each URI. The status listener is told whenever the
 * state of an entry changes. The map is parcelled whole to be saved, loaded and handed around;
 * the listener is not part of the parcel.
 */
public class AudioCacheMap implements CacheController, Parcelable {

    /** A map that stands for "no cache"; AudioCacheService replaces it with a map of its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by the URI string. The values are changed in place by the setters, never replaced.
     */
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private StatusListener statusListener;

    public AudioCacheMap() {
    }

    // Returns the entry for this URI, adding an empty one if there is none.
    private CacheItem entry(String fileName) {
        // Every setter goes through here, so after any write to an unknown URI, contains returns
        // true for it.
        CacheItem item = items.get(fileName);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fileName, item);
        }
        return item;
    }

    // Sets the state and tells the listener if it changed.
    private void changeState(String fileName, CacheItem item, CacheItem.CacheState value) {
        // An equal state returns early, so the listener hears only real changes. Progress updates
        // alone never reach it.
        if (item.state == value) return;
        item.state = value;
        // Until setStatusListener is called, or after it is given null, state changes are silent.
        if (statusListener != null) statusListener.onStatusChanged(fileName, value);
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    @Override
    public void setProgress(String fileName, int percent) {
        entry(fileName).progress = percent;
    }

    @Override
    public void setProgress(String fileName, int percent, CacheItem.CacheState value) {
        CacheItem item = entry(fileName);
        item.progress = percent;
        changeState(fileName, item, value);
    }

    @Override
    public void setState(String fileName, CacheItem.CacheState value) {
        changeState(fileName, entry(fileName), value);
    }

    @Override
    public void setPath(String fileName, String path) {
        // Null is stored as an empty string, so getFileName's length check never meets null
        // through this setter.
        entry(fileName).path = path != null ? path : "";
    }

    @Override
    public void setComplete(String fileName, boolean complete) {
        entry(fileName).downloaded = complete;
    }

    @Override
    public boolean contains(String fileName) {
        return items.containsKey(fileName);
    }

    @Override
    public boolean isCached(String fileName) {
        CacheItem item = items.get(fileName);
        // An unknown URI counts as not cached, without adding an entry.
        return item != null && item.downloaded;
    }

    @Override
    public CacheItem getItem(String fileName) {
        CacheItem item = items.get(fileName);
        // For an unknown URI this is a fresh empty item that is not stored, so changes made to it
        // are lost.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public CacheItem.CacheState getState(String fileName) {
        return getItem(fileName).state;
    }

    @Override
    public String getFilePath(String fileName) {
        return getItem(fileName).path;
    }

    @Override
    public String getFileName(String fileName) {
        String path = getFilePath(fileName);
        // For example, a path ending in audio/5f3a09c1.mp3 gives 5f3a09c1.mp3, and an empty path
        // gives an empty name.
        return path.length() > 0 ? new File(path).getName() : "";
    }

    /**
     * The "audio" folder in the app's cache folder, which Android hands every app process as
     * java.io.tmpdir.
     */
    @Override
    public String getDirectory() {
        String cacheDir = System.getProperty("java.io.tmpdir");
        // Without the property the folder is the empty string, and createPath builds on that.
        if (cacheDir == null || cacheDir.length() == 0) return "";
        return new File(cacheDir, "audio").getPath();
    }

    /**
     * Names the file after a hash of the URI, keeping the extension of the URI's last segment so
     * that players can tell its type, e.g. 5f3a09c1.mp3.
     */
    @Override
    public String createPath(String fileName) {
        String extension = "";
        String segment = Uri.parse(fileName).getLastPathSegment();
        // A dot at index 0 or no dot at all means no extension, so ".mp3" and "song" both give "".
        // For "a.b.MP3" the extension is ".MP3". The replaceAll keeps only dots, letters and
        // digits, so ".mp 3" becomes ".mp3".
        if (segment != null && segment.lastIndexOf('.') > 0) {
            extension = segment.substring(segment.lastIndexOf('.')).replaceAll("[^.A-Za-z0-9]", "");
        }
        // %08x prints the int hash as eight hex digits, with negatives in two's complement: a hash
        // of -1 gives ffffffff, and 255 gives 000000ff.
        return new File(getDirectory(), String.format("%08x", fileName.hashCode()) + extension).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The count comes first, so the reader knows how many five-field entries follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeString(e.getKey());
            // The state is stored by enum name and read with valueOf, so renaming a CacheState
            // constant makes saved maps that hold it fail to load.
            out.writeString(item.state.name());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeString(item.path);
            out.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Counts down from the stored count, so zero or a negative count yields an empty map.
            for (int i = in.readInt(); i > 0; i--) {
                // The restored map gets no listener; the caller must set one again.
                CacheItem item = map.entry(in.readString());
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.path = in.readString();
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
