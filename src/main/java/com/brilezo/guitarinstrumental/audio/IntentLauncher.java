/*
 * Holds one activity and one intent so the start can be handed around as a Runnable; nothing
 * happens until run() calls startActivity.
 */
package com.brilezo.guitarinstrumental.audio;

import android.app.Activity;
import android.content.Intent;

// ActivityLifecycleHelper.launch から画面を開始する
final class IntentLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    IntentLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
