/*
 * Reads the stream type from the default shared preferences by enum name. A stored string that
 * names no StreamType makes valueOf throw IllegalArgumentException, which is not caught here.
 */
package com.brilezo.guitarinstrumental.audio;

import android.content.Context;
import android.preference.PreferenceManager;

/** The stream type chosen in the app's default preferences; STREAM when none is stored. */
final class PodcastPreferences {
    static final String STREAM_TYPE_KEY = "stream_type";

    private PodcastPreferences() {
    }

    static StreamType getStreamType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(STREAM_TYPE_KEY, StreamType.STREAM.name());
        return StreamType.valueOf(name);
    }
}
