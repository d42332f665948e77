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
            // A position of -1 still goes to the bar unchanged, but the label shows 0:00.
            if (currentPosition != -1) {
                activity.seekBar.setProgress(currentPosition);
                activity.setTimeCurrent(Audio103129.formatTime(currentPosition));
            } else {
                activity.seekBar.setProgress(currentPosition);
                activity.setTimeCurrent("0:00");
            }

            if (activity.audioService.isPlaying()) {
                // Reposts itself every 1000 ms only while playing; once stopped, it must be posted
                // again.
                activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
            }
        } else {
            // Without a seek bar it refreshes playback state instead.
            Audio103129.refreshPlaybackState();
        }
    }

    final Audio103129 activity;
}
