/*
 * Single callback; in the cache map tests the fileName argument carries each entry's URI.
 */
package com.telbevik.ellymangatsongs;

/**
 * Told when the cache state of an entry changes.
 */
public interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.CacheState value);
}
