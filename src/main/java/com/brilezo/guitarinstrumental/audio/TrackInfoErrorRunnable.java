package com.brilezo.guitarinstrumental.audio;

import android.widget.Toast;

// Audio103129: 曲情報を取得できなかったことを通知する
final class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(Audio103129 activity) {
        this.activity = activity;
    }

    /**
     * Closes the getting-track-info dialog and reports the failure with a long toast; no track
     * fields change.
     */
    @Override
    public void run() {
        activity.removeDialog(Audio103129.ID_DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio103129 activity;
}
