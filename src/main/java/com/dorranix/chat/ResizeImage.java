/*
 * Decodes a picture, shrinks it while keeping its proportions, and saves it as a JPEG at the given
 * quality; a file that fails to decode or write gives false.
 */
package com.dorranix.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;

/**
 * Scaled JPEG copies of pictures.
 */
public class ResizeImage {

	/** Writes the picture, scaled down so that its longer side is at most maxSize, as a JPEG to outPath. */
	public static boolean ResizeXY(Context context, String inPath, String outPath, int maxSize, int quality) {
		Bitmap src = BitmapFactory.decodeFile(inPath);
		if (src == null)
			return false;
		// Example: a 2000×1000 picture with maxSize 500 gives scale 0.25, so 500×250; smaller
		// pictures keep scale 1 and are never enlarged.
		float scale = Math.min(1f, (float) maxSize / Math.max(src.getWidth(), src.getHeight()));
		// Math.max(1, …) keeps a very thin picture from getting a side of zero.
		Bitmap dst = Bitmap.createScaledBitmap(src, Math.max(1, Math.round(src.getWidth() * scale)),
				Math.max(1, Math.round(src.getHeight() * scale)), true);
		try {
			FileOutputStream out = new FileOutputStream(outPath);
			boolean ok = dst.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.close();
			return ok;
		} catch (Exception e) {
			return false;
		}
	}
}
