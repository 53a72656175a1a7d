/*
 * Extends DQUtil with chat helpers: framing TCP commands as zero-ended UTF-8 text, checking that
 * external storage is mounted, and turning a URI into a file path through MediaStore's DATA
 * column. encryptTCPCmd and decryptTCPCmd undo each other as long as the command holds no 0 byte.
 */
package com.dorranix.chat;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.dorranix.sdk.util.DQUtil;

import java.io.EOFException;
import java.nio.charset.Charset;

/**
 * The chat's helpers; Sleep and CheckServiceExists come from DQUtil.
 */
public class MyUtil extends DQUtil {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * A TCP command on the wire: its UTF-8 bytes ended by a 0 byte, which marks where the command
	 * stops in a read buffer that still holds older bytes.
	 */
	public static byte[] encryptTCPCmd(String cmd) {
		byte[] b = cmd.getBytes(UTF8);
		// The new array is filled with zeros, so its last byte is already the terminator.
		byte[] out = new byte[b.length + 1];
		System.arraycopy(b, 0, out, 0, b.length);
		return out;
	}

	/** The command at the start of the buffer; EOFException when the buffer starts with 0 (nothing read). */
	public static String decryptTCPCmd(byte[] buffer) throws EOFException {
		int n = 0;
		// Scans to the first 0 byte or to the buffer's end; a buffer with no 0 gives back all of
		// its bytes.
		while (n < buffer.length && buffer[n] != 0)
			n++;
		if (n == 0)
			throw new EOFException("no command");
		return new String(buffer, 0, n, UTF8);
	}

	/** Whether the external storage, which holds the chat's files, can be written. */
	public static boolean checkSDCard(Context context) {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The file path of a picked file's or media's URI, or null when it has none. */
	public static String getUriRealPath(Uri uri, Context context, boolean video) {
		// file: URIs hold the path directly; any other scheme is looked up through the content
		// resolver.
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		} catch (Exception e) {
			return null;
		} finally {
			if (c != null)
				c.close();
		}
	}
}
