/*
 * Starts AudioCacheService from a screen with an explicit intent that carries the START action and
 * no data URI, so the class alone picks the target.
 */
package com.brilezo.guitarinstrumental.audio;

import android.app.Activity;
import android.content.Intent;

// 画面の起動時にキャッシュサービスを開始する
final class StartupHelper {
    /** Starts AudioCacheService; its START action needs nothing more than the start itself. */
    static void init(Activity activity) {
        activity.startService(new Intent("com.brilezo.guitarinstrumental.af.AudioCache.action.START", null,
                activity, AudioCacheService.class));
    }
}
