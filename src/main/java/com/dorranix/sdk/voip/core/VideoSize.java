/*
 * A mutable width-by-height pair in pixels, with a factory for the few standard sizes.
 */
package com.dorranix.sdk.voip.core;

public class VideoSize {
	public int width;
	public int height;

	public VideoSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** A standard size by code (4 VGA, 8 720p, 9 1080p, others VGA); inverted swaps width and height. */
	public static VideoSize createStandard(int code, boolean inverted) {
		VideoSize vs = code == 9 ? new VideoSize(1920, 1080)
				: code == 8 ? new VideoSize(1280, 720) : new VideoSize(640, 480);
		// Inverting builds a new object, so code 8 inverted gives width 720 and height 1280.
		return inverted ? new VideoSize(vs.height, vs.width) : vs;
	}
}
