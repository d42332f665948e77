package com.brilezo.guitarinstrumental.audio;

import android.view.View;

final class ControlBlinkTask implements Runnable {

	final Audio103074 player;

	ControlBlinkTask(final Audio103074 player)
	{
		this.player = player;
	}

	@Override
	public final void run() {
		// Each run flips blinkVisible and the view's visibility, so repeated posts make the label
		// blink. A run with blinkVisible true shows the view. Without the view, the flag is left
		// unchanged.
		if(this.player.timeCurrentView != null) {
			if(this.player.blinkVisible) {
				this.player.timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				this.player.timeCurrentView.setVisibility(View.INVISIBLE);
			}

			this.player.blinkVisible = !this.player.blinkVisible;
		}
	}
}
