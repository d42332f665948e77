/*
 * Under SHUFFLE, Playlist reads the play order from its trackIds list.
 */
package com.brilezo.guitarinstrumental.audio;

/**
 * The order in which a playlist advances: list order, or a shuffled order.
 */
public enum PlaylistMode {
    SEQUENTIAL,
    SHUFFLE
}
