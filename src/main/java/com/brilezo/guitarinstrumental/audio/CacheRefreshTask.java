/*
 * Reconciles the cache entry of each non-null playlist item with network state and the playback
 * service on a background thread, then refreshes the list only if something changed.
 * doInBackground clears the available flag on entries not confirmed cached while online and
 * downloads queued items when downloading is allowed. It also stops entries marked playing or
 * streaming that aren't the service's current item, and marks the current item streaming, playing
 * or paused. The Boolean result reaches onPostExecute, which notifies the adapter. Both loops stop
 * early once the task is cancelled.
 */
package com.brilezo.guitarinstrumental.audio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// キャッシュの状態更新と一覧更新を裏側で処理するタスク
final class CacheRefreshTask extends AsyncTask {
    CacheRefreshTask(Audio103074 activity) {
        this.activity = activity;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        boolean changed = false;

        // Without a playlist or a cache service nothing is checked and false is returned.
        if (activity.playlist != null && activity.audioCacheService != null) {
            boolean isConnected = NetworkChecker.isConnected();
            boolean canDownload = NetworkChecker.canDownload();

            if (activity.audioService != null) {
                // The service's current item is used only when the activity shows the same
                // playlist as the service; otherwise items are compared against the empty item.
                boolean hasCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentItem = hasCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int count = activity.playlist.size();
                // isCancelled is checked before each item, so a cancel ends the scan between
                // items.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String cacheKey = item.getUri();
                    boolean isCurrent = item.isSameAs(currentItem);

                    if (activity.audioCacheService.hasItem(cacheKey)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);
                        // オンラインで使用中と確認できない項目は利用可能フラグを外す
                        if (cacheItem.isAvailable() && !(isConnected && activity.isTrackCached(cacheKey))) {
                            activity.audioCacheService.setAvailable(cacheKey, false);
                            changed = true;
                        }

                        CacheItemState state = cacheItem.getState();
                        // A queued entry is downloaded only if downloading is allowed and the item
                        // is downloadable and not local. Because of the else-if, a queued entry is
                        // never stopped here.
                        if (canDownload && state == CacheItemState.QUEUED) {
                            if (item.isDownloadable() && !item.getLocation().isLocal()) {
                                activity.audioCacheService.download(item.getUri(), false, false);
                            }
                        } else if ((state == CacheItemState.PLAYING || state == CacheItemState.STREAMING)
                                && (!hasCurrentPlaylist || !isCurrent)) {
                            // For example, once the service has moved to another track, the old
                            // track's PLAYING entry becomes STOPPED.
                            activity.audioCacheService.setStatus(cacheKey, CacheItemState.STOPPED);
                            changed = true;
                        }
                    }

                    // This runs even when the item has no cache entry, and setStatus gets its key
                    // anyway. If the service is neither playing nor paused, the status is left
                    // alone.
                    if (hasCurrentPlaylist && isCurrent) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(cacheKey, CacheItemState.STREAMING);
                            } else {
                                activity.audioCacheService.setStatus(cacheKey, CacheItemState.PLAYING);
                            }
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(cacheKey, CacheItemState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // With no playback service, only the availability check runs; no downloads or
                // status changes happen.
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String cacheKey = item.getUri();
                    if (activity.audioCacheService.hasItem(cacheKey)
                            && activity.audioCacheService.getItem(cacheKey).isAvailable()
                            && !(isConnected && activity.isTrackCached(cacheKey))) {
                        activity.audioCacheService.setAvailable(cacheKey, false);
                        changed = true;
                    }
                }
            }
        }

        return Boolean.valueOf(changed);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // A cancelled task or a pass with no changes skips the adapter refresh.
        if (isCancelled() || !changed) {
            return;
        }

        // The cast requires the list adapter to be a BaseAdapter.
        BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    Audio103074 activity;
}
