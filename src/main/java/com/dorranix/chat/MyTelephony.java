/*
 * Turns dialed numbers into +886 form and checks a number's shape with regular expressions.
 */
package com.dorranix.chat;

import android.content.Context;

/**
 * Phone numbers of the home country, Taiwan (+886).
 */
public class MyTelephony {
	private static final String COUNTRY_CODE = "+886";

	/**
	 * The global form of a number: separators dropped, a local "0…" number turned into "+886…";
	 * other numbers come back as they are. isMobileOut[0] tells whether it is a mobile (+8869…).
	 */
	public static String smartAddingPrefix(Context context, String number, boolean[] isMobileOut) {
		// Example: "0912-345 678" becomes "0912345678", then "+886912345678", which matches the
		// mobile pattern.
		String n = number == null ? "" : number.replaceAll("[\\s()-]", "");
		if (n.startsWith("0"))
			n = COUNTRY_CODE + n.substring(1);
		// The out flag is only written when an array of at least one element is given.
		if (isMobileOut != null && isMobileOut.length > 0)
			isMobileOut[0] = n.matches("\\+8869\\d{8}");
		return n;
	}

	/** A number of 6 to 15 digits, with or without a leading "+". */
	public static boolean isPhoneNumber(String number) {
		return number != null && number.matches("\\+?\\d{6,15}");
	}
}
