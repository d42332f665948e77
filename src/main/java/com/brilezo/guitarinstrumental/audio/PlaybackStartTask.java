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

        Audio103074.access$3200(this.player, item, track);

        Audio103074.access$4600(this.player);

        this.player.showingTrackInfo = true;

        this.player.showDialog(2);

        Audio103074.access$4100(this.player, item.getTitle());
    }
}
