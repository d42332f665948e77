package com.brilezo.guitarinstrumental.audio;

// Audio103129: メタデータなしで曲情報ダイアログを表示する
final class TrackRunnable implements Runnable {
    TrackRunnable(Audio103129 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    /**
     * Shows the track-info dialog with only title and path; artist, album, year and shoutcast
     * are always empty.
     */
    @Override
    public void run() {
        // The getting-track-info dialog is removed before the info dialog is prepared.
        activity.removeDialog(Audio103129.ID_DIALOG_GETTING_TRACK_INFO);
        activity.trackInfoTask = null;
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
        activity.showDialog(Audio103129.ID_DIALOG_TRACK_INFO);
    }

    final Audio103129 activity;
    final AudioItem track;
}
