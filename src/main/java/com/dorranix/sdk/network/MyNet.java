package com.dorranix.sdk.network;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP(S) requests of the SDKs; each returns the reply's body, or "" when the request fails.
 */
public class MyNet {
	private static final int TIMEOUT = 15000;

	public MyNet(Context context) {
	}

	public String doGetHttps(String url) {
		return request(url, null);
	}

	/** POSTs a form body (already encoded) to the URL. */
	public String doAnyPostHttp(String url, String body) {
		return request(url, body);
	}

	private String request(String url, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "";
			return new String(readAll(conn.getInputStream()), "UTF-8");
		} catch (Exception e) {
			return "";
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			b.write(buf, 0, n);
		in.close();
		return b.toByteArray();
	}
}
