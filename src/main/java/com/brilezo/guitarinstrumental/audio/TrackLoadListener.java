/*
 * One task, unless cancelled, calls onLoaded exactly once; onError comes only before it, with the
 * stream URI and a negative code.
 */
package com.brilezo.guitarinstrumental.audio;

/**
 * Receives the status of a live stream read by TrackInfoTask, on the UI thread.
 */
interface TrackLoadListener {

    void onLoaded(TrackMetadata metadata);

    /** Called before onLoaded when the stream's status could not be read. */
    void onError(String url, int code);
}
