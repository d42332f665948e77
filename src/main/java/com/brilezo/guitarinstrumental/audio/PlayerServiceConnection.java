package com.brilezo.guitarinstrumental.audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements ServiceConnection {

	final Audio103074 player;

	PlayerServiceConnection(Audio103074 player)
	{
		this.player = player;
	}

	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder binder) {
		// Assumes the binder is a ServiceBinder whose service is an AudioService; anything else
		// throws ClassCastException.
		this.player.audioService = (AudioService)((ServiceBinder)binder).getService();
		this.player.serviceBound = true;

        this.player.updateSeekBar();

		// A service that is already paused at connect time gets the paused look: play button
		// shown, time blinking.
		if(this.player.audioService.getState() == PlaybackState.Paused) {
			this.player.updatePlayPauseButtons(false);
			this.player.positionTicker.startBlinking();
		}

		// An empty service playlist gets the activity's playlist; otherwise the
		// activity takes the service's playlist when the two match.
		if(this.player.playlist != null && this.player.audioService != null) {
			final Playlist otherPlaylist = this.player.audioService.getPlaylist();

			if(otherPlaylist == null || otherPlaylist.size() == 0) {
				this.player.audioService.setPlaylist(this.player.playlist);
				this.player.audioService.refresh();

				this.player.audioService.setMode(this.player.getPlaylistMode());
			} else {
				// On a match, the activity adopts the service's playlist object and the adapter
				// shows it. A non-matching, non-empty service playlist is left as is, and the
				// activity keeps its own.
				if(this.player.playlist.isSameAs(otherPlaylist)) {
					this.player.playlist = otherPlaylist;
					this.player.audioService.refresh();

					this.player.audioService.setMode(this.player.getPlaylistMode());

					final PlaylistAdapter adapter = (PlaylistAdapter)this.player.getListAdapter();
					if(adapter != null) {
						adapter.setPlaylist(otherPlaylist);
					}
				}
			}

            // The pending refresh rebuilds the list, which restores the saved scroll position, and
            // only when both a playlist and the service exist.
            if(this.player.autoPlayPending) {
                this.player.updateListAdapter(this.player.getListView());
            }
		}

		// Runs on every connect, whether or not a playlist exists: syncs the rows' cache state
		// with the player.
		new CacheRefreshTask(this.player).execute();
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared; audioService keeps its last reference.
		this.player.serviceBound = false;
	}
}
