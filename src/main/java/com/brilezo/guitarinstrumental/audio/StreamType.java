/*
 * isLive is true for LIVE alone; STREAM gives false.
 */
package com.brilezo.guitarinstrumental.audio;

/**
 * How a track is played: a file that has an end (STREAM), or a live stream (LIVE).
 */
public enum StreamType {
    STREAM,
    LIVE;

    public boolean isLive() {
        return this == LIVE;
    }
}
