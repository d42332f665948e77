/*
 * When the connection comes up, the bound cache service is stored on the activity,
 * cacheServiceBound is set and the service switches to this activity's own cache file. On
 * disconnect both are reset, so callers see a null service.
 */
package com.brilezo.guitarinstrumental.audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Audio103129: キャッシュサービスへの接続を扱う
final class CacheServiceConnection2 implements ServiceConnection {
    CacheServiceConnection2(Audio103129 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        ServiceBinder binder = (ServiceBinder) service;
        activity.audioCacheService = (AudioCacheService) binder.getService();
        activity.cacheServiceBound = true;
        activity.audioCacheService.switchCache("Audio103129_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.cacheServiceBound = false;
        activity.audioCacheService = null;
    }

    final Audio103129 activity;
}
