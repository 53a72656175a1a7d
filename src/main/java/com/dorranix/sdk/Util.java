/*
 * Device checks: the manufacturer string from Build, and whether the package manager reports a
 * microphone.
 */
package com.dorranix.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class Util {
	/** Amazon's Kindle Fire devices. */
	public static boolean IsKindle() {
		// The comparison ignores case.
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean hasMicrophone(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
	}
}
