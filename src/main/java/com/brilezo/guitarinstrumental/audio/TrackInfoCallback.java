/*
 * Fills the Audio103129 activity's track-info fields once metadata has been read, then shows the
 * track-info dialog. Title and path always come from the track given at construction. Artist,
 * album and year come from the result, or are empty strings when the result is null. Shoutcast is
 * always blank, and the pending task and item are cleared so the finished read is no longer
 * tracked.
 */
package com.brilezo.guitarinstrumental.audio;

// Audio103129: メタデータ取得後に曲情報ダイアログを表示するコールバック
final class TrackInfoCallback implements MetadataListener {
    TrackInfoCallback(Audio103129 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public void onMetadataRead(AudioMetadata result) {
        // Drops the getting-track-info dialog and clears earlier info before this track's fields
        // are set.
        activity.removeDialog(Audio103129.ID_DIALOG_GETTING_TRACK_INFO);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoDescription = null;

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

        // The info starts at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio103129.ID_DIALOG_TRACK_INFO);
    }

    final Audio103129 activity;
    final AudioItem track;
}
