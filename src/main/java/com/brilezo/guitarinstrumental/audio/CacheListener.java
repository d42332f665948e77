/*
 * Single callback that passes the item's source URI and its new state.
 */
package com.brilezo.guitarinstrumental.audio;

/**
 * Told by an AudioCacheStore when an item's state changes.
 */
public interface CacheListener {
    void onStatusChanged(String fromUri, CacheItemState status);
}
