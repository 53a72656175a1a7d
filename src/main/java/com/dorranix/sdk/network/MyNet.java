/*
 * Sends GET and POST requests through HttpURLConnection on the calling thread, with 15-second
 * connect and read timeouts, and returns the reply body decoded as UTF-8; any status other than
 * 200, or any exception, gives an empty string instead of an error. Chat calls build their URL
 * from a host and a path under /onduty/. Attachments go out as a multipart body built fully in
 * memory before the request. Download saves a whole reply to a file and reports the outcome as 1,
 * 0 or -1.
 */
package com.dorranix.sdk.network;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.entity.mime.content.StringBody;

/**
 * HTTP(S) requests of the SDKs; each returns the reply's body, or "" when the request fails.
 */
public class MyNet {
	/**
	 * Milliseconds, used for both the connect and the read timeout.
	 */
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
		try {
			// A null body keeps the request a GET; Java always supports UTF-8, and the catch
			// exists only because getBytes declares the exception.
			return request(url, body == null ? null : body.getBytes("UTF-8"), "application/x-www-form-urlencoded");
		} catch (java.io.UnsupportedEncodingException e) {
			return "";
		}
	}

	private String request(String url, byte[] body, String contentType) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// Setting doOutput and the POST method happens only with a body; without one the
			// connection stays a GET.
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", contentType);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			// Only 200 counts as success, so other 2xx replies such as 204 also give "".
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "";
			return new String(readAll(conn.getInputStream()), "UTF-8");
		} catch (Exception e) {
			return "";
		} finally {
			// Disconnect runs on every path, including the early returns.
			if (conn != null)
				conn.disconnect();
		}
	}

	/*
	 * The chat's scripts and files, under /onduty/ of the chat's PHP server: the host named, else
	 * PHP_SERVER.
	 */
	private static final String PHP_SERVER = "php-server.example";

	private static String chatUrl(String host, String path) {
		return "http://" + (host != null ? host : PHP_SERVER) + "/onduty/" + path;
	}

	/** Saves the chat server's file relPath at localPath: 1 when saved, 0 when the server has none, -1 on error. */
	public int Download(String relPath, String localPath, String host) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(chatUrl(host, relPath)).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// A reply other than 200 leaves localPath untouched and returns 0.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return 0;
			// The whole reply is read into memory before the file is opened, so a failed download
			// creates no file.
			byte[] data = readAll(conn.getInputStream());
			FileOutputStream out = new FileOutputStream(localPath);
			out.write(data);
			out.close();
			return 1;
		} catch (Exception e) {
			return -1;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/** POSTs a form body (already encoded) to the chat script. */
	public String doPostHttp(String script, String body, String host) {
		return request(chatUrl(host, script), body);
	}

	/** Uploads the file to the chat script as multipart fields myidx, toidx and file. */
	public String doPostAttach(String script, int myIdx, int toIdx, String filePath, String host) {
		return doPostAttachProgress(script, myIdx, toIdx, new File(filePath).getName(), filePath, null, null, host);
	}

	/** Like doPostAttach, with the file named filename and, when given, the token as field t. */
	public String doPostAttachProgress(String script, int myIdx, int toIdx, String filename, String filePath,
			StringBody token, Context context, String host) {
		// The nanoTime suffix makes it unlikely that the boundary text appears inside the data.
		String boundary = "----dq" + System.nanoTime();
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			part(body, boundary, "myidx", null, ("" + myIdx).getBytes("UTF-8"));
			part(body, boundary, "toidx", null, ("" + toIdx).getBytes("UTF-8"));
			if (token != null) {
				ByteArrayOutputStream t = new ByteArrayOutputStream();
				// StringBody writes its bytes into a buffer, which becomes the content of the t
				// field.
				token.writeTo(t);
				part(body, boundary, "t", null, t.toByteArray());
			}
			// The file part goes last; the closing boundary after it carries two extra dashes.
			part(body, boundary, "file", filename, readAll(new FileInputStream(filePath)));
			body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			// Every part, the file included, is held in memory, so the heap limits the upload
			// size.
			return request(chatUrl(host, script), body.toByteArray(), "multipart/form-data; boundary=" + boundary);
		} catch (Exception e) {
			return "";
		}
	}

	private static void part(ByteArrayOutputStream body, String boundary, String name, String filename, byte[] data)
			throws java.io.IOException {
		// Example: name "myidx" with no filename gives the dashes and boundary, a
		// Content-Disposition line, a blank line, the data and a CRLF.
		String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
				+ (filename != null ? "; filename=\"" + filename + "\"" : "") + "\r\n\r\n";
		body.write(head.getBytes("UTF-8"));
		body.write(data);
		body.write("\r\n".getBytes("UTF-8"));
	}

	/**
	 * Package-private so upnpc can read the gateway's description with it; it closes the stream
	 * for the caller.
	 */
	static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Loops until read reports the end of the stream.
		for (int n; (n = in.read(buf)) > 0;)
			b.write(buf, 0, n);
		in.close();
		return b.toByteArray();
	}
}
