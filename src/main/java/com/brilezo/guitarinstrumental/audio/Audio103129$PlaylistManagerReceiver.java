/*
 * Applies the playlist manager's load and expand results to the Audio103129 screen. A loaded or
 * expanded playlist is read from Audio103129_PlaylistManager's current playlist, given the repeat
 * and shuffle modes stored in preferences, passed to syncServicePlaylist and shown in the list. A
 * failed load starts an expansion instead, and an expansion error removes the progress indicator.
 * The replay flag is computed before activity.playlist is replaced because it compares the
 * service's playlist with the old one; computing it afterwards would compare against the new
 * playlist.
 */
package com.brilezo.guitarinstrumental.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio103129$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio103129 activity;

	public Audio103129$PlaylistManagerReceiver(Audio103129 activity){
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		PlaylistStatus status = null;
		if ("com.brilezo.guitarinstrumental.af.Audio103129.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// The service gets the new playlist only if it has none or is playing the old one.
			boolean replay = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null
					|| activity.audioService.getPlaylist().isSameAs(activity.playlist));
			// Modes come from preferences, so whatever modes the loaded playlist carried are
			// overwritten with the user's stored choice.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode audioMode = activity.getPlaylistMode();

			Playlist audioPlaylist = Audio103129_PlaylistManager.getCurrentPlaylist();
			if (audioPlaylist != null) {
				activity.playlist = audioPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(audioMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.updateListView(activity.getListView());
				activity.applyModeIndicators();
				// Only the load path saves here; the expand path asked the manager to save after
				// expanding.
				activity.requestPlaylistSave();
				// replay was fixed before the swap, so a service playing some other playlist keeps
				// it and is not refreshed.
				if (replay) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.updateSeekBar();
				// A paused track makes the time blink again on the fresh list, as a Paused state
				// broadcast would.
				if (activity.audioService != null && activity.isPlaylistActive()
						&& activity.audioService.getState() == PlaybackState.Paused) {
					activity.blinkCurrentTime();
				}
			}
		} else if ("com.brilezo.guitarinstrumental.af.Audio103129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// With no saved playlist to load, the playlist is rebuilt from the resource arrays.
			activity.expandPlaylist();
		} else if ("com.brilezo.guitarinstrumental.af.Audio103129.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean replay = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null
					|| activity.audioService.getPlaylist().isSameAs(activity.playlist));
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode audioMode = activity.getPlaylistMode();

			Playlist audioPlaylist = Audio103129_PlaylistManager.getCurrentPlaylist();
			if (audioPlaylist != null) {
				activity.playlist = audioPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(audioMode);
				// Only the expand path reshuffles; a loaded playlist keeps its saved order even in
				// shuffle mode.
				if (audioMode == PlaylistMode.SHUFFLE) activity.playlist.shuffle();
				activity.syncServicePlaylist(activity.playlist);
				activity.updateListView(activity.getListView());
				activity.applyModeIndicators();
				if (replay) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			// Runs whether or not a playlist came back, so the indicator started by expandPlaylist
			// is cleared either way.
			activity.hideProgress();
		} else if (!"com.brilezo.guitarinstrumental.af.Audio103129.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.brilezo.guitarinstrumental.af.Audio103129.PlaylistManager.broadcast.ERROR".equals(action)) {
			// Only the ERROR action reaches this branch; a PLAYLIST_SAVED broadcast matches none
			// of the branches and changes nothing.
			String statusString = intent.getStringExtra("com.brilezo.guitarinstrumental.af.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// valueOf throws IllegalArgumentException for a status name that is not a
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(statusString);
				switch (status) {
					// ERROR_EXPANDING removes the progress indicator; every other status is
					// ignored.
					case ERROR_EXPANDING:
						activity.hideProgress();
						break;
					default:
						break;
				}
			}
		}
	}
}
