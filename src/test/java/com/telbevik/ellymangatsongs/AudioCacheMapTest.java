/*
 * Checks AudioCacheMap without a service: state changes and the notices they send, where cache
 * file paths go, and a parcel round-trip that must keep every field of every entry.
 */
package com.telbevik.ellymangatsongs;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/**
 * The rules of the cache map: states and their notices, file paths, and the parcel it is saved as.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * The query string checks that the file extension is taken from the path, not from the end of
     * the URI.
     */
    private static final String URI = "https://example.com/music/song.mp3?x=1";

    @Test
    public void statesAreNotedOnlyWhenTheyChange() {
        AudioCacheMap map = new AudioCacheMap();
        final List<String> notices = new ArrayList<String>();
        map.setStatusListener(new StatusListener() {
            @Override
            public void onStatusChanged(String fileName, CacheItem.CacheState value) {
                notices.add(fileName + " " + value);
            }
        });
        // An unknown URI reads as NONE rather than null, and contains stays false.
        assertEquals(CacheItem.CacheState.NONE, map.getState(URI));
        assertFalse(map.contains(URI));

        map.setState(URI, CacheItem.CacheState.QUEUED);
        // Repeating a state sends no notice, and setProgress with a new state sends one, so QUEUED
        // then PAUSED make two notices.
        map.setState(URI, CacheItem.CacheState.QUEUED);
        map.setProgress(URI, 30, CacheItem.CacheState.PAUSED);
        assertEquals(2, notices.size());
        assertEquals(URI + " PAUSED", notices.get(1));
        // A state alone does not make an entry cached; setComplete does.
        assertFalse(map.isCached(URI));
        map.setComplete(URI, true);
        assertTrue(map.isCached(URI));
    }

    @Test
    public void pathsLieInTheCacheFolder() {
        AudioCacheMap map = new AudioCacheMap();
        String path = map.createPath(URI);
        // The folder is "audio" under java.io.tmpdir, which the service test points at the app's
        // cache folder.
        assertEquals(new File(System.getProperty("java.io.tmpdir"), "audio").getPath(), map.getDirectory());
        assertEquals(map.getDirectory(), new File(path).getParent());
        assertTrue(path, path.endsWith(".mp3"));
        assertNotEquals(path, map.createPath("https://example.com/music/other.mp3"));

        // The file name is empty until a path is set, even though createPath has already run.
        assertEquals("", map.getFileName(URI));
        map.setPath(URI, path);
        assertEquals(new File(path).getName(), map.getFileName(URI));
    }

    @Test
    public void parcelKeepsEveryEntry() {
        AudioCacheMap map = new AudioCacheMap();
        map.setProgress(URI, 55, CacheItem.CacheState.STOPPED);
        map.setPath(URI, "/cache/audio/1.mp3");
        map.setComplete(URI, true);
        map.setState("other", CacheItem.CacheState.ERROR);

        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinding to 0 lets the reader start where the writer began.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        CacheItem item = copy.getItem(URI);
        assertEquals(CacheItem.CacheState.STOPPED, item.state);
        assertEquals(55, item.progress);
        assertEquals("/cache/audio/1.mp3", item.path);
        assertTrue(item.downloaded);
        // An entry set only through its state survives the round-trip as well.
        assertEquals(CacheItem.CacheState.ERROR, copy.getState("other"));
    }
}
