/*
 * A single Runnable, tick, reposts itself on the main looper every half second while blinking is
 * true. startBlinking posts it at once, and stopBlinking clears the flag and removes any queued
 * tick, so the action stops running.
 */
package com.brilezo.guitarinstrumental.audio;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action again and again on the main thread, every {@link #INTERVAL_MILLIS} ms, from
 * startBlinking until stopBlinking. The screens use it to blink the current time while paused.
 */
final class ActionRefresher {
    static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean blinking;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (blinking) {
                action.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    ActionRefresher(Runnable action) {
        this.action = action;
    }

    void startBlinking() {
        // A second start is ignored, so only one tick chain is ever alive.
        if (!blinking) {
            blinking = true;
            handler.post(tick);
        }
    }

    void stopBlinking() {
        blinking = false;
        handler.removeCallbacks(tick);
    }
}
