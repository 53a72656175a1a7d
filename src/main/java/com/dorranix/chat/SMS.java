/*
 * Holds one message row in public fields. The cursor constructor maps column names to fields,
 * several under other names: body to content, attach_type to attached, and vmemo_path and
 * image_path to the audio and image paths.
 */
package com.dorranix.chat;

import android.database.Cursor;

/**
 * A chat message, as SmsDB stores it.
 */
public class SMS {
	public String address;
	public int idx;
	public String displayname;
	public String content;
	public long time;
	public int attached;
	public int group_member;
	public int status;
	public int type;
	public String att_path_aud;
	public String att_path_img;
	public int read;
	public int longitudeE6;
	public int latitudeE6;
	public String obligate1;

	public SMS() {
	}

	/** The message at the cursor's row of the sms table. */
	public SMS(Cursor c) {
		// getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so the
		// cursor must include every one of these columns, as SmsDB's queries with a null
		// projection do.
		address = c.getString(c.getColumnIndexOrThrow("address"));
		idx = c.getInt(c.getColumnIndexOrThrow("idx"));
		displayname = c.getString(c.getColumnIndexOrThrow("displayname"));
		content = c.getString(c.getColumnIndexOrThrow("body"));
		time = c.getLong(c.getColumnIndexOrThrow("time"));
		attached = c.getInt(c.getColumnIndexOrThrow("attach_type"));
		group_member = c.getInt(c.getColumnIndexOrThrow("group_member"));
		status = c.getInt(c.getColumnIndexOrThrow("status"));
		type = c.getInt(c.getColumnIndexOrThrow("type"));
		att_path_aud = c.getString(c.getColumnIndexOrThrow("vmemo_path"));
		att_path_img = c.getString(c.getColumnIndexOrThrow("image_path"));
		read = c.getInt(c.getColumnIndexOrThrow("read"));
		longitudeE6 = c.getInt(c.getColumnIndexOrThrow("longitudeE6"));
		latitudeE6 = c.getInt(c.getColumnIndexOrThrow("latitudeE6"));
		obligate1 = c.getString(c.getColumnIndexOrThrow("obligate1"));
	}
}
