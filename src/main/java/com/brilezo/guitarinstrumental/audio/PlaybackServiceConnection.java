/*
 * On connection, stores the playback service on the Audio103129 activity, sets bound, updates the
 * seek bar and shows a paused state in the controls. It then reconciles playlists. If the service
 * already holds a non-empty playlist matching the activity's, the activity and its adapter adopt
 * the service's instance. If the service holds none, it is given the activity's playlist.
 * Disconnection only clears bound and leaves audioService set.
 */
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
        ServiceBinder binder = (ServiceBinder) service;
        activity.audioService = (AudioService) binder.getService();
        activity.bound = true;
        activity.updateSeekBar();

        // A service already paused is shown as paused in the activity: play button shown, time
        // blinking.
        if (activity.audioService.getState() == PlaybackState.Paused) {
            activity.updatePlayButtons(false);
            activity.blinkCurrentTime();
        }

        if (activity.playlist != null && activity.audioService != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();

            // A non-empty service playlist that differs from the activity's is left in place, and
            // in that case the service mode is not changed.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                if (activity.playlist.isSameAs(servicePlaylist)) {
                    // After adopting the service's instance, the activity, the adapter and the
                    // service all refer to the same playlist object.
                    activity.playlist = servicePlaylist;
                    activity.audioService.refresh();
                    activity.audioService.setMode(activity.getPlaylistMode());
                    PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setMode(activity.getPlaylistMode());
            }

            // A pending refresh rebuilds the list, which restores the saved scroll position, only
            // after the playlist is settled.
            if (activity.autoPlayPending) {
                activity.updateListView(activity.getListView());
            }
        }

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.bound = false;
    }

    final Audio103129 activity;
}
