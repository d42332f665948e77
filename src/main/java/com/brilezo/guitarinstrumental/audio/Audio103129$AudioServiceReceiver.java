/*
 * Reflects the audio service's playback broadcasts on the owning Audio103129 screen. onReceive
 * ignores every broadcast unless the screen's playlist is the one the service holds. Otherwise it
 * acts on the action: a state change sets the play and pause buttons, seek bar, time text and
 * title, then redraws the list; a position change moves the seek bar; new now-playing text sets
 * the title; and an error shows its message as the title. The receiver reads and writes the
 * activity's package-private fields directly, and the activity registers it in onStart and
 * unregisters it in onStop.
 */
package com.brilezo.guitarinstrumental.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio103129$AudioServiceReceiver extends BroadcastReceiver {
	final Audio103129 activity;

	public Audio103129$AudioServiceReceiver(Audio103129 activity){
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Broadcasts about another playlist are dropped, so a screen whose playlist is not playing
		// never shows the service's track state.
		if (activity.isPlaylistActive()) {
			if ("com.brilezo.guitarinstrumental.af.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.brilezo.guitarinstrumental.af.extra.STATE");
				// valueOf throws IllegalArgumentException for a name that is not a PlaybackState
				// constant, and NullPointerException when the STATE extra is missing.
				PlaybackState state = PlaybackState.valueOf(stateString);
				switch (state) {
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayButtons(true);
						activity.showCurrentTime();
						// onStop nulls seekBar, and it may not have been looked up yet, so it is
						// checked before use.
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.updateCurrentTime("0:00");
						break;
					case Stopped:
						activity.resetSeekBar();
						activity.updatePlayButtons(false);
						activity.showCurrentTime();
						// The title is cleared only when it currently shows something other than
						// the no-track text, so that placeholder stays in place after a stop.
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;
					case Playing:
						activity.updateSeekBar();
						activity.updatePlayButtons(true);
						activity.showCurrentTime();
						break;
					case Paused:
						activity.updatePlayButtons(false);
						activity.blinkCurrentTime();
						break;
					default:
						break;
				}
				// The list is redrawn after every state broadcast, including states the switch
				// leaves alone.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.brilezo.guitarinstrumental.af.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// A missing position extra reads as 0, which puts the bar back at the start.
					int position = intent.getIntExtra("com.brilezo.guitarinstrumental.af.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.updateCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.brilezo.guitarinstrumental.af.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.brilezo.guitarinstrumental.af.extra.NOW_PLAYING_TEXT");
				// Only set the title to blank if playback has stopped.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					// Missing or empty text falls back to the no-track string rather than leaving
					// a blank title.
					nowPlayingText = activity.getString(R.string.no_track);
				} else {
					if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped) {
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				activity.setTrackTitle(nowPlayingText);
			} else if ("com.brilezo.guitarinstrumental.af.broadcast.TRACK_CHANGED".equals(action)) {
				// Track changes are reported through the state and text broadcasts.
			} else if ("com.brilezo.guitarinstrumental.af.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.brilezo.guitarinstrumental.af.extra.ERROR_MESSAGE");
				// An error broadcast without a message leaves the current title unchanged.
				if (message != null) {
					activity.setTrackTitle(message);
				}
			}
		}
	}
}
