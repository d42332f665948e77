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
        // Dialog 3 is removed before dialog 2 is shown, and showingTrackInfo is set true before
        // showDialog(2).
        this.player.removeDialog(3);

        this.player.setTrackInfo(item, metadata);

        // The info starts at the top.
        this.player.trackInfoScrollY = 0;

        this.player.showingTrackInfo = true;

        this.player.showDialog(2);
    }
}
