package com.brilezo.guitarinstrumental.audio;

import android.widget.Toast;

// Audio103074: 曲情報を取得できなかったことを通知する
final class LegacyTrackInfoErrorRunnable implements Runnable {
    LegacyTrackInfoErrorRunnable(Audio103074 activity) {
        this.activity = activity;
    }

    /**
     * Closes the getting-track-info dialog and reports the failure with a long toast; no track
     * fields change.
     */
    @Override
    public void run() {
        activity.removeDialog(Audio103074.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio103074 activity;
}
