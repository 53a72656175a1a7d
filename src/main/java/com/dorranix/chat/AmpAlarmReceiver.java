/*
 * Each alarm broadcast hands DQCService's checks to a new thread, so onReceive returns at once;
 * the static last30m timestamp, shared by all broadcasts in the process, decides when the
 * 30-minute job also runs.
 */
package com.dorranix.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * DQCService's repeating alarm (every 9 minutes): runs its connection check, and its 30-minute
 * jobs once 30 minutes have passed.
 */
public class AmpAlarmReceiver extends BroadcastReceiver {
	/**
	 * Zero when the process starts, so the first alarm always runs the 30-minute job too.
	 */
	private static long last30m = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		final DQCService service = DQCService.getInstance();
		if (service == null)
			return;
		final long now = System.currentTimeMillis();
		// Decided here, on the receiver thread, before the worker thread starts.
		final boolean do30m = now - last30m >= 30 * 60 * 1000;
		if (do30m)
			last30m = now;
		new Thread(new Runnable() {
			@Override
			public void run() {
				service.do8mConnection();
				if (do30m)
					service.do30mConnection();
			}
		}, "AmpAlarmReceiver").start();
	}
}
