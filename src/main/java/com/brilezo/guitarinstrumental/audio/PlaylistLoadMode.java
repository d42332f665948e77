/*
 * Holds one value, so every playlist is loaded the same way.
 */
package com.brilezo.guitarinstrumental.audio;

/**
 * How a playlist's tracks are loaded: AUTOMATIC takes them from the app's track arrays.
 */
public enum PlaylistLoadMode {
    AUTOMATIC
}
