/*
 * Applies user drags of the seek bar: the time label always follows the dragged position, but the
 * service seeks only while the activity's playlist is active. Programmatic changes and a missing
 * service are ignored.
 */
package com.brilezo.guitarinstrumental.audio;

import android.widget.SeekBar;

// Audio103129: シーク操作を再生サービスへ反映する
final class SeekBarListener2 implements SeekBar.OnSeekBarChangeListener {
    SeekBarListener2(Audio103129 activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && activity.audioService != null) {
            if (activity.isPlaylistActive()) {
                activity.audioService.seekTo(progress);
            }
            activity.updateCurrentTime(TimeFormat.format(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    final Audio103129 activity;
}
