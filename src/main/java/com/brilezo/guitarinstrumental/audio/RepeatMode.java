/*
 * Playlist.advance and previous read it to decide whether to wrap or stay.
 */
package com.brilezo.guitarinstrumental.audio;

/**
 * What a playlist does at the end of a track: go on, play the same track again, or start over
 * after the last one.
 */
public enum RepeatMode {
    OFF,
    ONE_TRACK,
    ALL_TRACKS
}
