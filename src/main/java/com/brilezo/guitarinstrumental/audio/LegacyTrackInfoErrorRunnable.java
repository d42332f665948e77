package com.brilezo.guitarinstrumental.audio;

import android.widget.Toast;

// Audio103074: 曲情報を取得できなかったことを通知する
final class LegacyTrackInfoErrorRunnable implements Runnable {
    LegacyTrackInfoErrorRunnable(Audio103074 activity) {
        this.activity = activity;
    }

    /**
     * Closes dialog 3 and reports the failure with a long toast; no track fields change.
     */
    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio103074 activity;
}
