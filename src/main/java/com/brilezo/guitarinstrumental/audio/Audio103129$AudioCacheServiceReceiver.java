package com.brilezo.guitarinstrumental.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for cache broadcasts; its onReceive leaves the screen unchanged.
 */
public class Audio103129$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio103129 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts need no handling on this screen.
	}
}
