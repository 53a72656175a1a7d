/*
 * Native entry points: init takes frame size and YUV mode; render takes rotation.
 */
package com.dorranix.sdk.video.display;

public class OpenGLESDisplay {
	public native static void init(int width, int height, int yuvMode);
	public native static void render(int frameRotationAngle);
}
