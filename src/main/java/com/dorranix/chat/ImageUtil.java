/*
 * Builds a user's small and large profile photo paths in the inbox folder from the user's idx, and
 * makes a copy of a picture with rounded corners.
 */
package com.dorranix.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * The users' profile photos, as DQCService and SmsParser download them to the inbox folder.
 */
public class ImageUtil {

	public static String getUserPhoto(int idx) {
		// Example: idx 7 gives the inbox folder followed by thumb_photo_7.jpg.
		return Global.SdcardPath_inbox + "thumb_photo_" + idx + ".jpg";
	}

	public static String getUserBigPhoto(int idx) {
		return Global.SdcardPath_inbox + "photo_" + idx + ".jpg";
	}

	/** The picture (read at 1/sampleSize) with corners rounded by roundPx, or null when it can't be read. */
	public static Bitmap getBitmapAsRoundCorner(int sampleSize, int roundPx, String path) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Example: inSampleSize 2 reads a 400×300 file as 200×150; values below 1 act as 1.
		o.inSampleSize = sampleSize;
		Bitmap src = path == null ? null : BitmapFactory.decodeFile(path, o);
		if (src == null)
			return null;
		// ARGB_8888 has an alpha channel, so the cut-off corners can stay transparent.
		Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The rounded rectangle is drawn first as a mask; SRC_IN then keeps the source's pixels
		// only inside it.
		canvas.drawRoundRect(new RectF(0, 0, src.getWidth(), src.getHeight()), roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, 0, 0, paint);
		return out;
	}
}
