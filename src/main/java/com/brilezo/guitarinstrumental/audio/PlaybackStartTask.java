package com.brilezo.guitarinstrumental.audio;

final class PlaybackStartTask implements Runnable {
    final Audio103074 player;
    final AudioItem item;
    final TrackMetadata metadata;

    PlaybackStartTask(Audio103074 player, AudioItem item, TrackMetadata metadata) {
        this.player = player;
        this.item = item;
        this.metadata = metadata;
    }

    @Override
    public final void run() {
        // The getting-track-info dialog is removed before the track-info dialog is shown, and
        // showingTrackInfo is set true before it is shown.
        this.player.removeDialog(Audio103074.GETTING_TRACK_INFO_DIALOG);

        this.player.setTrackInfo(item, metadata);

        // The info starts at the top.
        this.player.trackInfoScrollY = 0;

        this.player.showingTrackInfo = true;

        this.player.showDialog(Audio103074.TRACK_INFO_DIALOG);
    }
}
