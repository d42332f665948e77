/*
 * Scrolls the given view to the activity's saved trackInfoScrollY, with a horizontal offset of
 * zero; the value is read when the runnable runs, not when it is built.
 */
package com.brilezo.guitarinstrumental.audio;

import android.widget.ScrollView;

// Audio103074: 保存したスクロール位置へ戻す
final class ScrollToPositionRunnable implements Runnable {
    ScrollToPositionRunnable(Audio103074 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }

    final Audio103074 activity;
    final ScrollView scrollView;
}
