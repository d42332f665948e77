/*
 * Forwards each status change, with its source URI, unchanged to the service reached through the
 * receiver it was created with; it keeps no state of its own.
 */
package com.brilezo.guitarinstrumental.audio;

/**
 * Listener of a map that AudioCacheLoader loaded: reports state changes as the STATUS_CHANGE
 * broadcast of the receiver's service.
 */
final class LoadedMapListener implements CacheListener {
    final AudioCacheService.AudioCacheLoaderReceiver receiver;

    LoadedMapListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChanged(String fromUri, CacheItemState status) {
        receiver.service.broadcastStatusChange(fromUri, status);
    }
}
