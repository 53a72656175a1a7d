/*
 * Static helpers: a sleep that swallows interrupts, and a search of the running services by class
 * name.
 */
package com.dorranix.sdk.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class DQUtil {

	public static void Sleep(int ms) {
		try {
			// An interrupt ends the sleep early, and the interrupted status stays cleared.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** Whether the service of that class name is running in this app. */
	public static boolean CheckServiceExists(Context context, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Each running service's full class name is compared exactly with className.
		List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo info : list) {
			if (info.service.getClassName().equals(className))
				return true;
		}
		return false;
	}
}
