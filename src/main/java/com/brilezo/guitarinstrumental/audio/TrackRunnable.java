package com.brilezo.guitarinstrumental.audio;

// Audio103129: メタデータなしで曲情報ダイアログを表示する
final class TrackRunnable implements Runnable {
    TrackRunnable(Audio103129 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    /**
     * Shows dialog 2 with only title and path; artist, album, year and shoutcast are always empty.
     */
    @Override
    public void run() {
        // Dialog 3 is removed before the info dialog is prepared.
        activity.removeDialog(3);
        activity.mLoadTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoDescription = null;

        activity.trackInfoTitle = track.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoPath = track.getPath();

        // The info starts at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio103129 activity;
    final AudioItem track;
}
