package com.brilezo.guitarinstrumental.audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {

	final Audio103074 player;

	CacheServiceConnection(final Audio103074 player)
	{
		this.player = player;
	}

	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder binder) {
		// Every connect switches to the same cache file.
		this.player.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
		this.player.cacheServiceBound = true;
		this.player.audioCacheService.switchCache("Audio103074_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// The flag is cleared before the service reference is dropped.
		this.player.cacheServiceBound = false;

		this.player.audioCacheService = null;
	}
}
