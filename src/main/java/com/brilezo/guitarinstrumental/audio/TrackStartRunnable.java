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
        // Removes the getting-track-info dialog, fills fields from the loaded metadata, then shows
        // the track-info dialog.
        activity.removeDialog(Audio103129.ID_DIALOG_GETTING_TRACK_INFO);
        activity.applyTrackInfo(item, metadata);
        // The info starts at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio103129.ID_DIALOG_TRACK_INFO);
    }

    final Audio103129 activity;
    final AudioItem item;
    final TrackMetadata metadata;
}
