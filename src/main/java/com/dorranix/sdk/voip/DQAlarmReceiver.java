/*
 * Each alarm broadcast takes the shared ServiceZ wake lock and then starts ServiceNeverDie to do
 * the check.
 */
package com.dorranix.sdk.voip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** DQCallService's repeating alarm: runs the connection check (ServiceNeverDie) under a wake lock. */
public class DQAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The lock is taken before startService so the device cannot sleep between this receiver
		// returning and the service running.
		ServiceZ.acquireStaticLock(context);
		context.startService(new Intent(context, ServiceNeverDie.class));
	}
}
