/*
 * Refreshes the seek bar and current-time label from the service's position, showing "0:00" when
 * the position is -1. While the service is playing, it reposts progressRunnable on the seek bar
 * one second later.
 */
package com.brilezo.guitarinstrumental.audio;

final class ProgressUpdateTask implements Runnable {

	final Audio103074 player;

	ProgressUpdateTask(final Audio103074 player)
	{
		this.player = player;
	}

	@Override
	public final void run() {
		if(this.player.audioService != null) {
			if(this.player.seekBar != null) {
				final int position = this.player.audioService.getPosition();
				if(position != -1) {
					this.player.seekBar.setProgress(position);

					this.player.setTimeCurrent(TimeFormat.format(position));

				} else {
					this.player.seekBar.setProgress(position);

					this.player.setTimeCurrent("0:00");
				}

				// Once playback stops, no repost happens, so updates end until something posts the
				// runnable again.
				if(this.player.audioService.isPlaying()) {
					this.player.seekBar.postDelayed(this.player.progressRunnable, 1000L);
				}
			}
		}
	}
}
