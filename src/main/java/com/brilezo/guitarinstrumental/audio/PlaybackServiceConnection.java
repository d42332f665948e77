package com.brilezo.guitarinstrumental.audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Audio103129: 再生サービスへの接続を扱う
final class PlaybackServiceConnection implements ServiceConnection {
    PlaybackServiceConnection(Audio103129 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Assumes the binder is a ServiceBinder.
        ServiceBinder binder = (ServiceBinder) service;
        activity.audioService = (AudioService) binder.getService();
        activity.serviceBound = true;
        activity.updateSeekBar();
        Audio103129.refreshPlaybackState();

        // A service already paused is shown as paused in the activity.
        if (activity.audioService.getState() == PlaybackState.Paused) {
            Audio103129.setPausedState(activity);
        }

        if (activity.playlist != null && activity.audioService != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();

            // A non-empty service playlist is adopted only if equivalent to ours, so both sides
            // then hold the same instance; otherwise neither changes.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                if (activity.playlist.isEquivalent(servicePlaylist)) {
                    activity.playlist = servicePlaylist;
                    activity.audioService.updatePlaylist();
                    activity.audioService.setPlaybackMode(Audio103129.loadSavedMode());
                    Audio103129.loadSavedMode();
                    PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                // An empty or null service playlist is replaced by the activity's own.
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.updatePlaylist();
                activity.audioService.setPlaybackMode(Audio103129.loadSavedMode());
            }

            Audio103129.loadSavedMode();
            // A pending refresh rebuilds the list and restores the scroll position only after the
            // playlist is settled.
            if (activity.refreshPending) {
                Audio103129.refreshListAdapter(activity);
                Audio103129.scrollToSavedPosition(activity);
            }
        }

        // Runs even when no playlist is set.
        Audio103129.updateUi(activity);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.serviceBound = false;
    }

    final Audio103129 activity;
}
