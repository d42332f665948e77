package com.brilezo.guitarinstrumental.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Acts only on results for savingFile. Whether the save succeeded, was cancelled or failed, a
 * pending switch then goes ahead and loads pendingFile, so a failed save never blocks switching.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver (AudioCacheService svc) {
        service = svc;
    }

    @Override
    public void onReceive(Context context, Intent msg) {
        String action = msg.getAction();
        if ("com.brilezo.guitarinstrumental.af.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = msg.getStringExtra("com.brilezo.guitarinstrumental.af.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFile)) {
                service.broadcastSaved(filename);
                service.saving = false;
                service.savingFile = "";
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        } else if ("com.brilezo.guitarinstrumental.af.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename = msg.getStringExtra("com.brilezo.guitarinstrumental.af.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFile)) {
                // Reported with the same CANCELLED broadcast that loads use, told apart only by
                // the filename.
                service.broadcastCancelled(filename);
                service.saving = false;
                service.savingFile = "";
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        } else if ("com.brilezo.guitarinstrumental.af.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = msg.getStringExtra("com.brilezo.guitarinstrumental.af.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFile)) {
                // The generic error broadcast carries an empty FILE, not the name of the file that
                // failed.
                service.broadcastError();
                service.saving = false;
                service.savingFile = "";
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        }
    }
}
