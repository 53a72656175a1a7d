/*
 * Runs once on its own thread. It finds the gateway by SSDP, reads its description to get the
 * WANIPConnection control URL, learns this device's LAN address, picks two free UDP ports and asks
 * the gateway to forward each one to the same external port. The ports are stored and passed on
 * only when both mappings succeed; otherwise nothing is saved. run() sets controlUrl and the
 * ports, and release() reads them, possibly from another thread.
 */
package com.dorranix.sdk.network;

import com.dorranix.sdk.DQPreference;
import com.dorranix.sdk.Log;
import com.dorranix.sdk.voip.DQCallService;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

/**
 * Opens the engine's local audio and video UDP ports on the Wi-Fi router (a UPnP Internet Gateway
 * Device) for P2P media: SSDP search, then AddPortMapping for each port. The ports are saved
 * (prefs audio_local_port, video_local_port) and handed to a running DQCallService. release()
 * removes the mappings.
 */
public class upnpc extends Thread {
	private static final String WANIP = "urn:schemas-upnp-org:service:WANIPConnection:1";
	private final DQPreference mPref;
	/**
	 * volatile because soap() may run on release's thread after run() has set it.
	 */
	private volatile String controlUrl;
	/**
	 * Zero until both mappings succeed; release() treats an audioPort of 0 as nothing to delete.
	 */
	private int audioPort, videoPort;

	public upnpc(DQPreference pref) {
		super("upnpc");
		mPref = pref;
	}

	@Override
	public void run() {
		try {
			String location = search();
			if (location == null)
				return;
			String desc = new String(MyNet.readAll(new URL(location).openStream()), "UTF-8");
			// The controlURL search starts after the service type's first mention, so it finds the
			// URL of the WANIPConnection service rather than one listed earlier.
			int i = desc.indexOf(WANIP) < 0 ? -1 : desc.indexOf("<controlURL>", desc.indexOf(WANIP));
			if (i < 0)
				return;
			// 12 is the length of "<controlURL>"; the path is then resolved against the
			// description URL, which handles both relative and absolute paths.
			String path = desc.substring(i + 12, desc.indexOf("</controlURL>", i)).trim();
			controlUrl = new URL(new URL(location), path).toString();
			// Connecting a UDP socket sends nothing, but the OS picks the local interface that
			// routes to the gateway, which gives the LAN address to map to.
			DatagramSocket s = new DatagramSocket();
			s.connect(InetAddress.getByName(new URL(location).getHost()), 1900);
			String me = s.getLocalAddress().getHostAddress();
			s.close();
			// Each port is one the OS handed out for a bind to port 0 and then released.
			int a = freePort(), v = freePort();
			// Because of &&, the video mapping is skipped when the audio mapping fails.
			if (map(a, me) && map(v, me)) {
				audioPort = a;
				videoPort = v;
				mPref.write("audio_local_port", a);
				mPref.write("video_local_port", v);
				if (DQCallService.instance() != null)
					DQCallService.instance().setLocalPortByUPnP(a, v);
			}
		} catch (Exception e) {
			Log.w("upnpc: " + e);
		}
	}

	/** Removes the port mappings (on a thread of its own). */
	public void release() {
		interrupt();
		// The ports are copied so the deleting thread uses the pair read at this moment.
		final int a = audioPort, v = videoPort;
		if (a == 0)
			return;
		new Thread() {
			public void run() {
				soap("DeletePortMapping", a, "");
				soap("DeletePortMapping", v, "");
			}
		}.start();
	}

	/** The gateway's description URL, or null when none answers within 3 s. */
	private static String search() throws Exception {
		DatagramSocket s = new DatagramSocket();
		try {
			s.setSoTimeout(3000);
			// the SSDP group, unless the setting ssdp.address names another (as for the DLNA search)
			String group = System.getProperty("ssdp.address", "239.255.255.250");
			// MX: 2 lets devices delay their answer by up to 2 s, within the 3 s receive timeout.
			byte[] req = ("M-SEARCH * HTTP/1.1\r\nHOST: " + group + ":1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: "
					+ WANIP + "\r\n\r\n").getBytes("UTF-8");
			s.send(new DatagramPacket(req, req.length, InetAddress.getByName(group), 1900));
			DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
			// Only the first reply is read, and the method returns at its first LOCATION header.
			s.receive(p);
			// Upper-casing each line matches the header name in any case.
			for (String line : new String(p.getData(), 0, p.getLength(), "UTF-8").split("\r\n"))
				if (line.toUpperCase().startsWith("LOCATION:"))
					return line.substring(9).trim();
			return null;
		} catch (java.net.SocketTimeoutException e) {
			return null;
		} finally {
			s.close();
		}
	}

	private static int freePort() throws Exception {
		DatagramSocket s = new DatagramSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	private boolean map(int port, String me) {
		// The external port equals the internal one; a lease of 0 asks for a mapping with no
		// expiry.
		return soap("AddPortMapping", port, "<NewInternalPort>" + port + "</NewInternalPort><NewInternalClient>" + me
				+ "</NewInternalClient><NewEnabled>1</NewEnabled><NewPortMappingDescription>DQSDK"
				+ "</NewPortMappingDescription><NewLeaseDuration>0</NewLeaseDuration>");
	}

	private boolean soap(String action, int port, String args) {
		HttpURLConnection c = null;
		try {
			byte[] body = ("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
					+ " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action
					+ " xmlns:u=\"" + WANIP + "\"><NewRemoteHost></NewRemoteHost><NewExternalPort>" + port
					+ "</NewExternalPort><NewProtocol>UDP</NewProtocol>" + args + "</u:" + action
					+ "></s:Body></s:Envelope>").getBytes("UTF-8");
			c = (HttpURLConnection) new URL(controlUrl).openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(5000);
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
			c.setRequestProperty("SOAPAction", "\"" + WANIP + "#" + action + "\"");
			OutputStream out = c.getOutputStream();
			out.write(body);
			out.close();
			// Only HTTP 200 counts; a gateway that rejects the action answers with another status,
			// which gives false.
			return c.getResponseCode() == 200;
		} catch (Exception e) {
			return false;
		} finally {
			if (c != null)
				c.disconnect();
		}
	}
}
