package com.brilezo.guitarinstrumental.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps downloader broadcasts onto cache item states. Events with an empty URI, or for a URI not in
 * the cache, are ignored. service.cache is used unchecked, so this receiver must be unregistered
 * before cache becomes null.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver (AudioCacheService svc) {
        service = svc;
    }

    @Override
    public void onReceive(Context context, Intent msg) {
        String action = msg.getAction();
        String fromUri;

        if ("com.brilezo.guitarinstrumental.af.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            fromUri = msg.getStringExtra("com.brilezo.guitarinstrumental.af.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                boolean hasItem = service.cache.hasItem(fromUri);
                if (hasItem) {
                    String toPath = msg.getStringExtra("com.brilezo.guitarinstrumental.af.extra.TO_PATH");
                    // The item moves from QUEUED to DOWNLOADING here, the only state
                    // cancelDownload acts on.
                    service.cache.setStatus(fromUri, CacheItemState.DOWNLOADING);

                    service.broadcastDownloading(fromUri, toPath);
                }
            }
        }

        if ("com.brilezo.guitarinstrumental.af.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            fromUri = msg.getStringExtra("com.brilezo.guitarinstrumental.af.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                boolean hasItem = service.cache.hasItem(fromUri);
                if (hasItem) {
                    // toPath comes from the broadcast, not from the cache entry.
                    String toPath = msg.getStringExtra("com.brilezo.guitarinstrumental.af.extra.TO_PATH");
                    service.cache.setAvailable(fromUri, true);
                    service.cache.setStatus(fromUri, CacheItemState.DOWNLOADED);
                    boolean autoplay = msg.getBooleanExtra("com.brilezo.guitarinstrumental.af.extra.AUTOPLAY", false);

                    service.broadcastDownloaded(fromUri, toPath, autoplay);
                }
            }
        } else if ("com.brilezo.guitarinstrumental.af.FileDownloader.broadcast.CANCELLED".equals(action)) {
            fromUri = msg.getStringExtra("com.brilezo.guitarinstrumental.af.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                boolean hasItem = service.cache.hasItem(fromUri);
                if (hasItem) {
                    // Only the state changes, and the service sends no broadcast of its own for a
                    // cancelled download.
                    service.cache.setStatus(fromUri, CacheItemState.CANCELLED);
                }
            }
        } else if ("com.brilezo.guitarinstrumental.af.FileDownloader.broadcast.ERROR".equals(action)) {
            fromUri = msg.getStringExtra("com.brilezo.guitarinstrumental.af.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                boolean hasItem = service.cache.hasItem(fromUri);
                if (hasItem) {
                    service.cache.setStatus(fromUri, CacheItemState.ERROR);
                    String errorMessage = msg.getStringExtra("com.brilezo.guitarinstrumental.af.extra.ERROR_MESSAGE");
                    // A message goes out through broadcastFileError in the FILE extra. Without
                    // one, the generic error goes out with an empty FILE. Neither names the URI.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        service.broadcastFileError(errorMessage);
                    } else {
                        service.broadcastError();
                    }
                }
            }
        }
    }
}
