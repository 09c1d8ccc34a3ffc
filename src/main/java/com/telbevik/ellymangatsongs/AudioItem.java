/*
 * Holds one playlist track's text fields and type, none of them null after construction, and
 * carries them between components as a parcel. The shape of the uri decides how a track is
 * reached: isUrl, isDownloadable and isAsset classify it. matches and same compare tracks by uri,
 * title and type only.
 */
package com.telbevik.ellymangatsongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a file in the assets, a file at a URL, a live stream or a playlist file
 * that expands into tracks.
 */
public class AudioItem implements Parcelable {

    /**
     * What a track entry is, as named in the track types arrays.
     */
    public enum TrackType {
        FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isPlaylist() {
            return this == PLAYLIST;
        }

        /**
         * Reads a name of a track types array ("file", "stream" or "playlist"); anything else is a
         * file.
         */
        public static TrackType fromName(String name) {
            // Matching ignores case, so "Stream" gives STREAM, while "mp3" or null gives FILE,
            // because equalsIgnoreCase(null) is false.
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return FILE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        // Null arguments become empty strings or FILE, so the other methods call string methods
        // without null checks.
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.artist = "";
        this.album = "";
        this.year = "";
        this.type = type != null ? type : TrackType.FILE;
    }

    /** An item with no uri and no title, standing for "no track". */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.FILE);
    }

    /** True when the uri names a resource behind a scheme, such as http://host/song.mp3. */
    public boolean isUrl() {
        return uri.contains("://");
    }

    /** True when the track can be fetched over HTTP into the cache. */
    public boolean isDownloadable() {
        String lower = uri.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** True when the uri names a file in the app's assets, in the playlist's folder. */
    public boolean isAsset() {
        return !isUrl() && !uri.startsWith("/") && uri.length() > 0;
    }

    /** True when the other item is the same track: same uri, title and type. */
    public boolean matches(AudioItem other) {
        // Description, artist, album and year are not compared, so tracks differing only in those
        // match.
        return other != null && uri.equals(other.uri) && title.equals(other.title) && type == other.type;
    }

    /** Null-safe {@link #matches(AudioItem)}: two nulls are the same. */
    public static boolean same(AudioItem a, AudioItem b) {
        // Two nulls match through a == b. A null on either side against a non-null item gives
        // false.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order must stay in step with createFromParcel.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Passing a null type makes the constructor pick FILE; the real type is read last and
            // overwrites it. valueOf throws on a name that is not a TrackType constant.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
