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

		Audio103074.access$4000();
		// A service that is already paused at connect time triggers access$6800.
		if(this.player.audioService.getPlaybackState() == PlaybackState.Paused) {
			Audio103074.access$6800(this.player);
		}

		// An empty service playlist gets the activity's playlist; otherwise the
		// activity takes the service's playlist when the two match.
		if(this.player.playlist != null && this.player.audioService != null) {
			final Playlist otherPlaylist = this.player.audioService.getPlaylist();

			if(otherPlaylist == null || otherPlaylist.size() == 0) {
				this.player.audioService.setPlaylist(this.player.playlist);
				this.player.audioService.reloadPlaylist();

				this.player.audioService.setMode(Audio103074.access$4800());
			} else {
				// On a match, the activity adopts the service's playlist object and the adapter
				// shows it. A non-matching, non-empty service playlist is left as is, and the
				// activity keeps its own.
				if(this.player.playlist.matches(otherPlaylist)) {
					this.player.playlist = otherPlaylist;
					this.player.audioService.reloadPlaylist();

					this.player.audioService.setMode(Audio103074.access$4800());

					Audio103074.access$4800();

					final PlaylistAdapter adapter = (PlaylistAdapter)this.player.getListAdapter();
					if(adapter != null) {
						adapter.setPlaylist(otherPlaylist);
					}
				}
			}

			Audio103074.access$4800();

            // The pending refresh runs access$7600 then access$7700, and only when both a playlist
            // and the service exist.
            if(this.player.refreshPending == true) {
                Audio103074.access$7600(this.player);
                Audio103074.access$7700(this.player);
            }
		}

		// Runs on every connect, whether or not a playlist exists.
		Audio103074.access$7100(this.player);
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared; audioService keeps its last reference.
		this.player.serviceBound = false;
	}
}
