package com.brilezo.guitarinstrumental.audio;

final class PlaybackStartTask implements Runnable {
    final Audio103074 player;
    final AudioItem item;
    final TrackMetadata track;

    PlaybackStartTask(Audio103074 player, AudioItem item, TrackMetadata track) {
        this.player = player;
        this.item = item;
        this.track = track;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, and showingTrackInfo is set true before
        // showDialog(2).
        this.player.removeDialog(3);

        this.player.setTrackInfo(item, track);

        // The info starts at the top.
        this.player.trackInfoScrollY = 0;

        this.player.showingTrackInfo = true;

        this.player.showDialog(2);
    }
}
