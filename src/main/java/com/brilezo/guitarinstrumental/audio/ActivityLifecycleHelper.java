/*
 * Static hooks that a screen calls from its own lifecycle methods, each forwarding the event to
 * AdFallbackManager; stop, back press and prepare forward nothing.
 */
package com.brilezo.guitarinstrumental.audio;

import android.app.Activity;
import android.widget.LinearLayout;

// 画面のライフサイクルを広告の管理へ伝える
final class ActivityLifecycleHelper {
    /**
     * @param adLayout The screen's contentLayout, where an ad network would place its view.
     */
    static void setUp(Activity activity, LinearLayout adLayout) {
        // adLayout is not used; only the activity reaches the manager.
        AdFallbackManager.notifyCreate(activity);
    }

    static void onStart(Activity activity) {
        AdFallbackManager.notifyStart(activity);
    }

    /**
     * Takes no activity and forwards no lifecycle event; it only asks the manager to prime its
     * networks once more.
     */
    static void onRestart() {
        AdFallbackManager.primeNetworksAgain();
    }

    static void onResume(Activity activity) {
        AdFallbackManager.notifyResume(activity);
    }

    static void onPause(Activity activity) {
        AdFallbackManager.notifyPause();
    }

    /** The ad networks take no stop. */
    static void onStop(Activity activity) {
    }

    static void onDestroy(Activity activity) {
        AdFallbackManager.notifyDestroy();
    }

    /** The ad networks take no back press; the screen's default handling follows. */
    static void onBackPressed(Activity activity) {
    }

    /** No network shows an ad before a launch, so there is nothing to prepare. */
    static void prepare() {
    }

    /**
     * Runs the launcher at once on the caller's thread, with nothing shown before it; activity is
     * not used.
     */
    static void launch(Activity activity, IntentLauncher launcher) {
        launcher.run();
    }
}
