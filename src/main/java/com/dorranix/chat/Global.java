/*
 * Builds static folder paths once, when the class loads, from the external storage root, and holds
 * the idx test that tells groups from people.
 */
package com.dorranix.chat;

import android.os.Environment;

/**
 * The chat's folders on the external storage (each ends with a separator) and its idx ranges.
 */
public class Global {
	public static String SdcardPath = Environment.getExternalStorageDirectory().getPath() + "/DQChat/";
	public static String SdcardPath_inbox = SdcardPath + "inbox/";
	public static String SdcardPath_sent = SdcardPath + "sent/";
	public static String SdcardPath_downloads = SdcardPath + "downloads/";

	/** A group's idx is 100000000 plus its group id. */
	public static boolean isGroup(int idx) {
		// The test is strictly greater, so 100000000 itself counts as a person.
		return idx > 100000000;
	}
}
