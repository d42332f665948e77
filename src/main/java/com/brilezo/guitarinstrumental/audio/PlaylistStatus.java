/*
 * Grouped by phase (loading, expanding, saving), each with an in-progress value followed by its
 * outcomes; saving has no cancelled outcome.
 */
package com.brilezo.guitarinstrumental.audio;

/**
 * The state of a playlist manager's work, kept in its preferences file and sent with its
 * broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
