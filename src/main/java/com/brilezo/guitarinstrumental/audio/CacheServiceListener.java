/*
 * Forwards each state change straight to the service's broadcastStatusChange, and holds on to the
 * service for as long as the map keeps this listener.
 */
package com.brilezo.guitarinstrumental.audio;

/**
 * Listener of the map AudioCacheService makes in onCreate: reports state changes as the service's
 * STATUS_CHANGE broadcast.
 */
final class CacheServiceListener implements CacheListener {
    final AudioCacheService service;

    CacheServiceListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String fromUri, CacheItemState status) {
        service.broadcastStatusChange(fromUri, status);
    }
}
