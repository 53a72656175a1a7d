/*
 * Holds the Android API level in a package-visible static field, written by setAndroidSdkVersion.
 */
package com.dorranix.sdk.video.capture;

/** The camera capture that the engine drives; told the Android version it runs on. */
public class AndroidVideoApi5JniWrapper {
	static int androidSdkVersion;

	public static void setAndroidSdkVersion(int version) {
		androidSdkVersion = version;
	}
}
