/*
 * Cancel callback for the track-info progress dialog of one Audio103129 screen. It stops that
 * screen's task and clears its task and item fields directly, which works because both classes
 * share a package.
 */
package com.brilezo.guitarinstrumental.audio;

import android.content.DialogInterface;

// Audio103129: 曲情報の読み込みをキャンセルする
final class ProgressCancelListener implements DialogInterface.OnCancelListener {
    ProgressCancelListener(Audio103129 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // With no task nothing is reset and the getting-track-info dialog is left as is.
        if (activity.trackInfoTask != null) {
            // cancel(true) may interrupt the running task; the pending task and item are cleared,
            // then the getting-track-info dialog removed.
            activity.trackInfoTask.cancel(true);
            activity.trackInfoTask = null;
            activity.trackInfoItem = null;
            activity.removeDialog(Audio103129.ID_DIALOG_GETTING_TRACK_INFO);
        }
    }

    /**
     * Set once by the constructor; the screen whose task fields onCancel resets.
     */
    final Audio103129 activity;
}
