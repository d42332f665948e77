/*
 * Immutable bundle handed to FileDeleteTask, so its result callback knows which service entry to
 * update and which path to report.
 */
package com.brilezo.guitarinstrumental.audio;

/**
 * A cached copy to delete: the service whose cache holds it, its source URI and its file.
 */
final class DeleteRequest {
    final AudioCacheService service;
    final String uri;
    final String path;

    DeleteRequest(AudioCacheService service, String uri, String path) {
        this.service = service;
        this.uri = uri;
        this.path = path;
    }
}
