/*
 * Receives the ringtone service's success and error broadcasts while Audio103129 is started; both
 * actions are matched, but neither branch does anything, so receiving them changes nothing on
 * screen.
 */
package com.brilezo.guitarinstrumental.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio103129$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio103129 activity;

	public Audio103129$SetRingtoneReceiver(Audio103129 activity){
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.brilezo.guitarinstrumental.af.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.brilezo.guitarinstrumental.af.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
