package com.brilezo.guitarinstrumental.audio;

// Audio103074: メタデータ取得後に曲情報ダイアログを表示するコールバック
final class LegacyTrackInfoCallback implements MetadataListener {
    LegacyTrackInfoCallback(Audio103074 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public void onInfoLoaded(TrackInfo2 result) {
        // Drops dialog 3 and clears earlier info before this track's fields are set.
        activity.removeDialog(3);
        Audio103074.resetTrackInfoState(activity);

        activity.trackInfoTitle = track.getTitle();

        if (result != null) {
            activity.trackInfoArtist = result.getArtist();
            activity.trackInfoAlbum = result.getAlbum();
            activity.trackInfoYear = result.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoPath = track.getPath();

        Audio103074.prepareTrackInfoDialog(activity);
        // The flag stays true until the cancel or OK listener clears it.
        activity.showingTrackInfo = true;
        Audio103074.updateTrackInfoViews(activity);
        activity.showDialog(2);
    }

    final Audio103074 activity;
    final AudioItem track;
}
