/*
 * Immutable tag holder; the constructor turns null tags into empty strings so views need no null
 * checks.
 */
package com.telbevik.ellymangatsongs;

/**
 * Tags read from an audio file for the track info dialog. Missing tags are "".
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }
}
