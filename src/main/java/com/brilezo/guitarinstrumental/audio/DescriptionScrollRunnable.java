/*
 * Scrolls the given ScrollView to its left edge at the vertical offset held in the Audio103129
 * instance's trackInfoScrollY, and holds both references until it runs.
 */
package com.brilezo.guitarinstrumental.audio;

import android.widget.ScrollView;

// Audio103129: 保存したスクロール位置へ戻す
final class DescriptionScrollRunnable implements Runnable {
    DescriptionScrollRunnable(Audio103129 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        // Reads trackInfoScrollY when run, not when posted, so the latest saved value is used.
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }

    final Audio103129 activity;
    final ScrollView scrollView;
}
