package com.brilezo.guitarinstrumental.audio;

// Audio103129: 読み込んだ曲情報でダイアログを表示する
final class TrackStartRunnable implements Runnable {
    TrackStartRunnable(Audio103129 activity, AudioItem track, TrackMetadata loadedTrack) {
        this.activity = activity;
        this.track = track;
        this.loadedTrack = loadedTrack;
    }

    @Override
    public void run() {
        // Removes dialog 3, fills fields from the loaded metadata, then shows dialog 2.
        activity.removeDialog(3);
        Audio103129.applyTrackMetadata(activity, track, loadedTrack);
        Audio103129.prepareTrackInfoDialog(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        // Track art is requested only after the dialog is shown, keyed by the track url.
        Audio103129.loadTrackArt(activity, track.getUrl());
    }

    final Audio103129 activity;
    final AudioItem track;
    final TrackMetadata loadedTrack;
}
