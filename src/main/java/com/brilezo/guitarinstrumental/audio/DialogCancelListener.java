/*
 * Clears the activity's showingTrackInfo flag when the track-info dialog is cancelled rather than
 * closed by a button.
 */
package com.brilezo.guitarinstrumental.audio;

import android.content.DialogInterface;

// Audio103129: 曲情報ダイアログのキャンセル時に表示フラグを戻す
final class DialogCancelListener implements DialogInterface.OnCancelListener {
    DialogCancelListener(Audio103129 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }

    final Audio103129 activity;
}
