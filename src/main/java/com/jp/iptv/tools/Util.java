/*
 * Stateless static helpers: reading the stored app code, decoding Base64 replies, converting
 * between seconds and clock strings, copying a JSONArray into typed arrays, snapshotting a view
 * and locking the screen orientation.
 */
package com.jp.iptv.tools;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;

import com.jp.iptv.GlobalApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

public class Util {

	/** The registration code this install holds (pref appCode), "" when there is none. */
	public static String getSecCode() {
		GlobalApplication ga = GlobalApplication.getInstance();
		// A missing application or settings object also yields "", so callers never receive null.
		String code = ga == null || ga.getSettings() == null ? null : ga.getSettings().getString("appCode", "");
		return code == null ? "" : code;
	}

	/** Decodes a reply of the account service: Base64 of the UTF-8 text. */
	public static String getSms(String reply) {
		try {
			// A malformed Base64 reply makes decode throw IllegalArgumentException, which is not
			// caught here.
			return new String(Base64.decode(reply, Base64.DEFAULT), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Seconds as "HH:mm:ss". */
	public static String secToTime(int sec) {
		// For example 3725 gives 01:02:05. Hours do not wrap at 24, so 90000 gives 25:00:00.
		return String.format("%02d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60);
	}

	/** Seconds as "mm:ss", or as "HH:mm:ss" when maxSec reaches an hour. */
	public static String secToTime_hasMax(int sec, int maxSec) {
		// For example sec 125 with maxSec 600 gives 02:05. Minutes are not wrapped, so sec 4000
		// with maxSec 600 gives 66:40.
		return maxSec >= 3600 ? secToTime(sec) : String.format("%02d:%02d", sec / 60, sec % 60);
	}

	/** "HH:mm:ss" (or "mm:ss") as seconds; 0 when the text is no time. */
	public static int getIntLength(String time) {
		int sec = 0;
		try {
			// Each part multiplies the running total by 60 before adding, so "1:02:05" gives 3725.
			// A fraction is cut off, not rounded: "45.9" gives 45.
			for (String part : time.trim().split(":"))
				sec = sec * 60 + Integer.parseInt(part.trim().split("\\.")[0]);
		} catch (RuntimeException e) {
			return 0;
		}
		return sec;
	}

	public static int[] getJSONArrayToIntArray(JSONArray arr) throws JSONException {
		int[] r = new int[arr.length()];
		for (int i = 0; i < r.length; i++)
			r[i] = arr.getInt(i);
		return r;
	}

	public static String[] getJSONArrayToStringArray(JSONArray arr) throws JSONException {
		String[] r = new String[arr.length()];
		for (int i = 0; i < r.length; i++)
			r[i] = arr.getString(i);
		return r;
	}

	public static JSONObject[] getJSONArrayToJSONObjectArray(JSONArray arr) throws JSONException {
		JSONObject[] r = new JSONObject[arr.length()];
		for (int i = 0; i < r.length; i++)
			r[i] = arr.getJSONObject(i);
		return r;
	}

	public static Bitmap convertViewToBitmap(View view) {
		// Math.max covers a view with zero size, which createBitmap would reject; such a view
		// yields a blank 1 by 1 bitmap.
		Bitmap bm = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bm));
		return bm;
	}

	public static class DeviceOrientationHelper {
		/** Locks the activity in the orientation it shows now. */
		public static void disableRotation(Activity activity) {
			// Any orientation other than landscape, including undefined, locks to portrait.
			activity.setRequestedOrientation(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
					? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
}
