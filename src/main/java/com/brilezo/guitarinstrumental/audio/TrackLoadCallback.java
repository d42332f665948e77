/*
 * Routes a track-load result for the Audio103129 activity. A successful load goes with the
 * constructed track to showTrackMetadata. An error only records its url in lastBadHtml, and only
 * for the unreadable and bad-status-line codes.
 */
package com.brilezo.guitarinstrumental.audio;

// Audio103129: 曲情報の読み込み結果を受け取るコールバック
final class TrackLoadCallback implements TrackLoadListener {
    TrackLoadCallback(Audio103129 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public void onLoaded(TrackMetadata loaded) {
        activity.showTrackMetadata(track, loaded);
    }

    @Override
    public void onError(String url, int code) {
        switch (code) {
            case TrackInfoTask.ERROR_UNREADABLE:
            case TrackInfoTask.ERROR_BAD_STATUS_LINE:
                // Only these two codes store the url here; any other code leaves lastBadHtml
                // unchanged.
                activity.lastBadHtml = url;
                break;
            default:
                break;
        }
    }

    final Audio103129 activity;
    final AudioItem track;
}
