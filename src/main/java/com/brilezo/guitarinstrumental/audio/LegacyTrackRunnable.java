package com.brilezo.guitarinstrumental.audio;

// Audio103074: メタデータなしで曲情報ダイアログを表示する
final class LegacyTrackRunnable implements Runnable {
    LegacyTrackRunnable(Audio103074 activity, AudioItem track) {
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
        activity.removeDialog(Audio103074.GETTING_TRACK_INFO_DIALOG);
        activity.trackInfoTask = null;
        activity.gettingTrackInfoItem = null;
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
        activity.showDialog(Audio103074.TRACK_INFO_DIALOG);
    }

    final Audio103074 activity;
    final AudioItem track;
}
