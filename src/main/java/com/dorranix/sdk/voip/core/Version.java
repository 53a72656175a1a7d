/*
 * Reads the device's API level from Build.VERSION.SDK_INT and checks it against the threshold
 * video needs.
 */
package com.dorranix.sdk.voip.core;

import android.os.Build;

public class Version {
	public static int sdk() {
		return Build.VERSION.SDK_INT;
	}

	/** The engine's video needs the camera API of Android 2.0 (API 5) or later. */
	public static boolean isVideoCapable() {
		return sdk() >= 5;
	}
}
