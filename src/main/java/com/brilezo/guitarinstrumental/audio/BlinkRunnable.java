/*
 * Each run toggles the activity's current-time view between visible and invisible and flips the
 * shared blinkVisible flag; while timeCurrent is null nothing changes.
 */
package com.brilezo.guitarinstrumental.audio;

import android.view.View;

// Audio103129: ビューの表示と非表示を交互に切り替える
final class BlinkRunnable implements Runnable {
    BlinkRunnable(Audio103129 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.timeCurrent != null) {
            if (activity.blinkVisible) {
                activity.timeCurrent.setVisibility(View.VISIBLE);
            } else {
                activity.timeCurrent.setVisibility(View.INVISIBLE);
            }
            activity.blinkVisible = !activity.blinkVisible;
        }
    }

    final Audio103129 activity;
}
