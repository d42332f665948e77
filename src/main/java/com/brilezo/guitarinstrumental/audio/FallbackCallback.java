/*
 * Interface with two calls: one resets a fallback index, the other takes an activity and the
 * current fallback view.
 */
package com.brilezo.guitarinstrumental.audio;

import android.app.Activity;
import android.view.View;

// 広告が出せなかったときに次の代替ネットワークを選ぶ
public interface FallbackCallback {
    void resetFallbackIndex();

    void showNextFallbackNetwork(Activity activity, View currentFallbackAdView);
}
