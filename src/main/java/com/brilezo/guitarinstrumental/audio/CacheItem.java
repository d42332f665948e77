/*
 * Mutable record of one cached URI whose fields are set directly by code in the same package; a
 * new item has an empty path, no progress, no usable copy and state NONE.
 */
package com.brilezo.guitarinstrumental.audio;

/**
 * One entry of an AudioCacheMap: where the downloaded copy of a URI lives, whether that copy is
 * usable, the playback progress kept for it and its state.
 */
public class CacheItem {
    String path = "";
    int progress;
    boolean available;
    CacheItemState state = CacheItemState.NONE;

    /** A new item for a URI the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public boolean isAvailable() {
        return available;
    }

    public CacheItemState getState() {
        return state;
    }
}
