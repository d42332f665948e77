package com.brilezo.guitarinstrumental.audio;

// Audio103129: 読み込んだ曲情報でダイアログを表示する
final class TrackStartRunnable implements Runnable {
    TrackStartRunnable(Audio103129 activity, AudioItem item, TrackMetadata metadata) {
        this.activity = activity;
        this.item = item;
        this.metadata = metadata;
    }

    @Override
    public void run() {
        // Removes dialog 3, fills fields from the loaded metadata, then shows dialog 2.
        activity.removeDialog(3);
        activity.applyTrackInfo(item, metadata);
        // The info starts at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio103129 activity;
    final AudioItem item;
    final TrackMetadata metadata;
}
