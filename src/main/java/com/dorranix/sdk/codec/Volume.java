/*
 * Scales PCM16 samples in place with fixed-point gain out of 128, set through a shared static
 * ratio.
 */
package com.dorranix.sdk.codec;

/**
 * PCM16数字音量控制，
 * 若 volume <=1 则衰减音量, 大于1 则线性放大.
 */
public class Volume {
	static float ratio = 1;

	public static void amplify(short[] pcm, int off, int len) {
		// Ratio 1.5 gives f=192; sample 30000 yields 5760000, clamped to 4194176, which shifts
		// back to 32767.
		int f = (int)(128*ratio);
		for (int i=off;i<off+len;i++) {
			int val = f*pcm[i];

			if (val > 128*32767) {
				val = 128*32767;
			} else if (val < -128*32768){
				val = -128*32768;
			}

			pcm[i] = (short)(val >> 7);
		}
	}

	// setter
	public static void setVolume(float value) {
		ratio = value;
	}

	// 以3/4音量放大
	public static void amplify75(short[] data, int size) {
		int ratio = 128*3/4;
		for (int i = 0; i < size; i++) {
			int val = ratio * data[i];
			data[i] = (short) (val >> 7);
		}
	}
}
