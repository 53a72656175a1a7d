/*
 * Returns a per-installation UUID string, created once in the INSTALLATION file in the app's files
 * directory and then cached in a static for the rest of the process.
 */
package com.jp.iptv.tools;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/** A random id made on the first call and kept in a file of this installation. */
public class Installation {
	private static final String INSTALLATION = "INSTALLATION";
	private static String sID = null;

	/**
	 * Synchronized so two first callers cannot both create the file or read it half-written.
	 */
	public synchronized static String id(Context context) {
		if (sID == null) {
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try {
				if (!installation.exists()) {
					FileOutputStream out = new FileOutputStream(installation);
					out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
					out.close();
				}
				// The id is read back from the file even right after writing it, so the returned
				// value always matches the file.
				RandomAccessFile f = new RandomAccessFile(installation, "r");
				byte[] bytes = new byte[(int) f.length()];
				f.readFully(bytes);
				f.close();
				sID = new String(bytes, "UTF-8");
			} catch (IOException e) {
				// An I/O failure becomes an unchecked exception and leaves sID null, so the next
				// call tries again.
				throw new RuntimeException(e);
			}
		}
		return sID;
	}
}
