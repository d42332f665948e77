package com.brilezo.guitarinstrumental.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies loader results only when the filename matches loadingFile, so results for an earlier,
 * replaced load are ignored.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver (AudioCacheService svc) {
        service = svc;
    }

    @Override
    public void onReceive(Context context, Intent msg) {
        String action = msg.getAction();
        if ("com.brilezo.guitarinstrumental.af.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = msg.getStringExtra("com.brilezo.guitarinstrumental.af.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFile)) {
                service.currentFile = filename;
                // The loaded map replaces cache whole and must be an AudioCacheMap, or the cast
                // throws.
                service.cache = (AudioCacheMap) msg.getParcelableExtra("com.brilezo.guitarinstrumental.af.extra.AUDIO_CACHE");
                if (filename.equals(service.pendingFile)) {
                    service.pendingFile = "";
                }
                AudioCacheStore cache = service.cache;
                // The new map needs its own listener, because the one set in onCreate belongs to
                // the replaced map.
                cache.setListener(new LoadedMapListener(AudioCacheService$AudioCacheLoaderReceiver.this));
                service.broadcastLoaded(filename);
                service.loading = false;
                service.loadingFile = "";
            }
        } else if ("com.brilezo.guitarinstrumental.af.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = msg.getStringExtra("com.brilezo.guitarinstrumental.af.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFile)) {
                // Cancel and error leave cache and currentFile unchanged.
                service.broadcastCancelled(filename);
                service.loading = false;
                service.loadingFile = "";
            }
        } else if ("com.brilezo.guitarinstrumental.af.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = msg.getStringExtra("com.brilezo.guitarinstrumental.af.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFile)) {
                service.broadcastError();
                service.loading = false;
                service.loadingFile = "";
            }
        }
    }
}
