/*
 * Holds one row of the user database in public fields; the cursor constructor reads the columns by
 * name and works out groupId from idx using Global's group range.
 */
package com.dorranix.chat;

import android.database.Cursor;

import com.dorranix.sdk.DQUserDB;

/**
 * A friend or a group of the user database; groupId is 0 for a person.
 */
public class DQUser {
	public int idx;
	public String address;
	public String displayname;
	public String extra_number;
	public int groupId;

	public DQUser() {
	}

	/** The user at the cursor's row, in DQUserDB.COMMON_PROJECTION's columns. */
	public DQUser(Cursor c) {
		idx = c.getInt(c.getColumnIndexOrThrow(DQUserDB.KEY_IDX));
		address = c.getString(c.getColumnIndexOrThrow(DQUserDB.KEY_ADDRESS));
		displayname = c.getString(c.getColumnIndexOrThrow(DQUserDB.KEY_NICKNAME));
		extra_number = c.getString(c.getColumnIndexOrThrow(DQUserDB.KEY_EXTRA_NUMBER));
		// Example: idx 100000042 gives groupId 42, while idx 100000000 or lower is a person and
		// gives 0.
		groupId = Global.isGroup(idx) ? idx - 100000000 : 0;
	}
}
