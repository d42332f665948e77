/*
 * Contract for a cache of downloaded copies keyed by source URI: each item has a path, a usable
 * flag, a progress and a state, and one listener hears each state change.
 */
package com.brilezo.guitarinstrumental.audio;

/**
 * The download cache keyed by source URI. AudioCacheMap holds it, AudioCacheService fronts it.
 */
public interface AudioCacheStore {
    boolean hasItem(String fromUri);
    CacheItem getItem(String fromUri);
    /** Folder the downloads are written to. */
    String getCachePath();
    /** Told of every change of an item's state. */
    void setListener(CacheListener listener);
    void setProgress(String fromUri, int progress);
    void setProgressAndStatus(String fromUri, int progress, CacheItemState status);
    void setStatus(String fromUri, CacheItemState status);
    /** True when the item has a usable downloaded copy. */
    boolean isDownloaded(String fromUri);
    /** Path of the item's copy, empty when none is recorded. */
    String getPath(String fromUri);
    /** Name of the file that holds the copy of fromUri inside the cache folder. */
    String getFileName(String fromUri);
    /** Path in the cache folder a download of fromUri is written to. */
    String getTempPath(String fromUri);
    /**
     * Records where the copy lives; setAvailable marks separately whether it can be used, as
     * FileDeleteTask does after removing the file.
     */
    void setPath(String fromUri, String toPath);
    void setAvailable(String fromUri, boolean available);
    CacheItemState getStatus(String fromUri);
}
