/*
 * Clears showingTrackInfo when any dialog button is clicked; the which argument is ignored, so
 * every button has the same effect.
 */
package com.brilezo.guitarinstrumental.audio;

import android.content.DialogInterface;

// Audio103129: 曲情報ダイアログのボタン押下時に表示フラグを戻す
final class DialogOkListener implements DialogInterface.OnClickListener {
    DialogOkListener(Audio103129 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }

    final Audio103129 activity;
}
