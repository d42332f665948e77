/*
 * Covers the download steps from queued to downloaded, cancelled or error, and the playback states
 * of a cached item.
 */
package com.brilezo.guitarinstrumental.audio;

/**
 * State of one cache entry. AudioCacheService broadcasts it by name in STATUS_CHANGE.
 */
public enum CacheItemState {
    NONE,
    READY,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR,
    PLAYING,
    STREAMING,
    PAUSED,
    STOPPED
}
