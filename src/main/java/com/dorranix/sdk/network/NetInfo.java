/*
 * Takes a snapshot of the active network once, when constructed, through ConnectivityManager, so
 * netType and isConnected describe only that moment. Also converts IPv4 addresses between dotted
 * strings and 32-bit values held in a long.
 */
package com.dorranix.sdk.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The phone's current network: netType grows with the bandwidth (NONE, MOBILE 2G/3G, MOBILE_FAST 4G, WIFI).
 */
public class NetInfo {
	public static final int NONE = 0;
	public static final int MOBILE = 1;
	public static final int MOBILE_FAST = 2;
	public static final int WIFI = 3;

	public int netType = NONE;
	private NetworkInfo info;

	public NetInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		info = cm == null ? null : cm.getActiveNetworkInfo();
		if (!isConnected())
			return;
		// Only LTE counts as MOBILE_FAST; any type that isn't mobile, such as Ethernet, is treated
		// as WIFI.
		if (info.getType() == ConnectivityManager.TYPE_MOBILE)
			netType = info.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE ? MOBILE_FAST : MOBILE;
		else
			netType = WIFI;
	}

	public boolean isConnected() {
		return info != null && info.isConnected();
	}

	/** "a.b.c.d" (a host name is resolved first) to its 32-bit value; 0 when it can't be read. */
	public long ipToLong(String ip) {
		try {
			// A host name makes getByName block on a DNS lookup.
			byte[] b = java.net.InetAddress.getByName(ip).getAddress();
			return ((b[0] & 0xffL) << 24) | ((b[1] & 0xffL) << 16) | ((b[2] & 0xffL) << 8) | (b[3] & 0xffL);
		} catch (Exception e) {
			return 0;
		}
	}

	public String longToIP(long ip) {
		return ((ip >> 24) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 8) & 0xff) + "." + (ip & 0xff);
	}
}
