/*
 * Lists the device's cameras through the android.hardware.Camera API. It copies each camera's
 * index, facing and mounting orientation into an immutable AndroidCamera record.
 */
package com.dorranix.sdk.video.capture.hwconf;

import android.hardware.Camera;

/** The device's cameras. */
public class AndroidCameraConfiguration {
	public static class AndroidCamera {
		public final int id;
		public final boolean frontFacing;
		public final int orientation;

		AndroidCamera(int id, boolean frontFacing, int orientation) {
			this.id = id;
			this.frontFacing = frontFacing;
			this.orientation = orientation;
		}
	}

	public static AndroidCamera[] retrieveCameras() {
		// A device with no cameras gets an empty array, never null.
		AndroidCamera[] cams = new AndroidCamera[Camera.getNumberOfCameras()];
		for (int i = 0; i < cams.length; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			// The id is the loop index, the same index Camera.getCameraInfo and Camera.open take.
			// The orientation is in degrees, as CameraInfo reports it.
			cams[i] = new AndroidCamera(i, info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT, info.orientation);
		}
		return cams;
	}
}
