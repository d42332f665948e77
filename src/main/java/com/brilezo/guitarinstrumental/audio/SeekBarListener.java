/*
 * Applies user drags of the seek bar: each change by the user updates the time label, and seeks
 * the service only while the player is active. Changes from code are ignored.
 */
package com.brilezo.guitarinstrumental.audio;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

	final Audio103074 player;

	SeekBarListener(final Audio103074 player)
	{
		this.player = player;
	}

	@Override
	public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
		// Changes made by setProgress, such as ProgressUpdateTask's, have fromUser false and are
		// skipped here, so they never cause a seek.
		if(fromUser) {
			if(this.player.audioService != null) {
				if(this.player.isPlayerActive()) {
					this.player.audioService.seekTo(progress);
				}

				this.player.setTimeCurrent(TimeFormat.format(progress));
			}
		}
	}

	@Override
	public final void onStartTrackingTouch(final SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(final SeekBar seekBar) {
	}
}
