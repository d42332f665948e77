/*
 * Runs the delete on AsyncTask's background thread, taking the path as its single execute
 * argument. The outcome is then applied on the main thread through the request's service.
 */
package com.brilezo.guitarinstrumental.audio;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached copy off the main thread. Afterwards the entry is marked unavailable and READY
 * and DELETED is broadcast, or the service's ERROR carries the message.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteRequest request;

    FileDeleteTask(DeleteRequest request) {
        this.request = request;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; File.delete returns false both for a failed delete and for
        // a file that was already gone.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        AudioCacheService service = request.service;
        if (deleted) {
            service.setAvailable(request.uri, false);
            service.setStatus(request.uri, CacheItemState.READY);
            service.broadcastDeleted(request.uri, request.path);
        } else {
            service.broadcastErrorMessage(request.uri, "Could not delete " + request.path);
        }
    }
}
