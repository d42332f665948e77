package com.brilezo.guitarinstrumental.audio;

import android.content.DialogInterface;

// Audio103074: 曲情報の読み込みをキャンセルする
final class LegacyLoadCancelListener implements DialogInterface.OnCancelListener {
    LegacyLoadCancelListener(Audio103074 activity) {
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
            activity.gettingTrackInfoItem = null;
            activity.removeDialog(Audio103074.GETTING_TRACK_INFO_DIALOG);
        }
    }

    final Audio103074 activity;
}
