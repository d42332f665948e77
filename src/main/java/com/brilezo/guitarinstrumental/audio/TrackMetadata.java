/*
 * Immutable status record whose constructor takes the seven /7.html fields in page order, so
 * TrackInfoTask.parse passes fields 0 to 6 straight through; empty() stands for a status that
 * could not be read.
 */
package com.brilezo.guitarinstrumental.audio;

/**
 * The status of a SHOUTcast live stream, as its server's /7.html page gives it.
 */
final class TrackMetadata {

    /**
     * All counts are zero and the title is empty, so getStatus also reports this instance as
     * offline.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners, status, peakListeners, maxListeners, uniqueListeners, bitrate;
    private final String songTitle;

    /**
     * All six counts share the int type, so swapping two in a call compiles and silently mislabels
     * them; keep the page's order.
     */
    TrackMetadata(final int currentListeners, final int status, final int peakListeners,
            final int maxListeners, final int uniqueListeners, final int bitrate, final String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one shared instance that stands for "no stream status"; the screens compare by reference. */
    static TrackMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /** 0 when the stream is offline (no source connected to the server). */
    int getStatus() {
        return status;
    }

    int getCurrentListeners() {
        return currentListeners;
    }

    int getUniqueListeners() {
        return uniqueListeners;
    }

    int getPeakListeners() {
        return peakListeners;
    }

    int getMaxListeners() {
        return maxListeners;
    }

    int getBitrate() {
        return bitrate;
    }
}
