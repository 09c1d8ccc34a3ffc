/*
 * The interface through which callers read and change cache entries; AudioCacheMap implements it.
 * Setters write the entry for a URI, and the other methods read it or build file paths.
 */
package com.telbevik.ellymangatsongs;

/**
 * The audio cache as seen from outside: one entry per URI, holding its cache state, the path of
 * its file in the cache and how far it got. Every method takes the URI as its fileName key.
 */
public interface CacheController {

    /**
     * The listener is told about changes of an entry's cache state.
     */
    void setStatusListener(StatusListener listener);

    /**
     * Changes the progress only. The three-argument form below also sets the state, and only that
     * reaches the listener.
     */
    void setProgress(String fileName, int percent);

    void setProgress(String fileName, int percent, CacheItem.CacheState value);

    void setState(String fileName, CacheItem.CacheState value);

    void setPath(String fileName, String path);

    void setComplete(String fileName, boolean complete);

    boolean contains(String fileName);

    /** True when the entry's file has been downloaded completely. */
    boolean isCached(String fileName);

    CacheItem getItem(String fileName);

    CacheItem.CacheState getState(String fileName);

    String getFilePath(String fileName);

    String getFileName(String fileName);

    /** The folder the cached files go to. */
    String getDirectory();

    /** Makes a path in the cache folder for the file at this URI. */
    String createPath(String fileName);
}
