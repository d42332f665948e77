/*
 * For the Audio103074 activity, clears showingTrackInfo when the track-info dialog is cancelled
 * rather than closed by a button.
 */
package com.brilezo.guitarinstrumental.audio;

import android.content.DialogInterface;

// Audio103074: 曲情報ダイアログのキャンセル時に表示フラグを戻す
final class LegacyDialogCancelListener implements DialogInterface.OnCancelListener {
    LegacyDialogCancelListener(Audio103074 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }

    final Audio103074 activity;
}
