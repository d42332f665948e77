/*
 * Copies the service's playback position to the seek bar and the time label. It then reposts the
 * activity's progressUpdater one second later, but only while the service is playing, so updates
 * stop once playback stops.
 */
package com.brilezo.guitarinstrumental.audio;

// Audio103129: 再生中は再生位置を1秒ごとに更新する
final class ProgressUpdateRunnable implements Runnable {
    ProgressUpdateRunnable(Audio103129 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.audioService == null) {
            return;
        }

        if (activity.seekBar != null) {
            int currentPosition = activity.audioService.getPosition();
            // A position of -1 is still passed to the seek bar, but the label shows 0:00.
            if (currentPosition != -1) {
                activity.seekBar.setProgress(currentPosition);
                activity.updateCurrentTime(TimeFormat.format(currentPosition));
            } else {
                activity.seekBar.setProgress(currentPosition);
                activity.updateCurrentTime("0:00");
            }

            if (activity.audioService.isPlaying()) {
                activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
            }
        }
    }

    final Audio103129 activity;
}
