package com.brilezo.guitarinstrumental.audio;

import android.content.DialogInterface;

// Audio103129: 曲情報の読み込みをキャンセルする
final class ProgressCancelListener implements DialogInterface.OnCancelListener {
    ProgressCancelListener(Audio103129 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // With no task nothing is reset and dialog 3 is left as is.
        if (activity.mLoadTask != null) {
            // cancel(true) may interrupt the running task; the pending task and item are cleared,
            // then dialog 3 removed.
            activity.mLoadTask.cancel(true);
            activity.mLoadTask = null;
            activity.trackInfoItem = null;
            activity.removeDialog(3);
        }
    }

    final Audio103129 activity;
}
