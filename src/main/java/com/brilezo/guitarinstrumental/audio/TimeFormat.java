/*
 * Turns milliseconds into an m:ss label with the seconds zero-padded.
 */
package com.brilezo.guitarinstrumental.audio;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, e.g. 75000 as "1:15".
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(int millis) {
        // Integer division drops the leftover milliseconds, and minutes are not capped at 59:
        // 75999 gives 1:15, and 3725000 gives 62:05.
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
