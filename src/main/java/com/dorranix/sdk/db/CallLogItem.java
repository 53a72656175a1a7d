/*
 * Copies the current Cursor row into public fields, finding columns by CallLogDB key names; the
 * cursor must already sit on a row, and cost and reserved columns are skipped.
 */
package com.dorranix.sdk.db;

import android.database.Cursor;

public class CallLogItem {
	public int status;
	public int direction;
	public int duration;
	public String address;
	public long time;
	public int video;
	
	public CallLogItem(Cursor cs) {
		address = cs.getString(cs.getColumnIndex(CallLogDB.KEY_ADDRESS));
		time = cs.getLong(cs.getColumnIndex(CallLogDB.KEY_TIME));
		direction = cs.getInt(cs.getColumnIndex(CallLogDB.KEY_DIRECTION));
		duration = cs.getInt(cs.getColumnIndex(CallLogDB.KEY_DURATION));
		status = cs.getInt(cs.getColumnIndex(CallLogDB.KEY_STATUS));
		video = cs.getInt(cs.getColumnIndex(CallLogDB.KEY_VIDEO));
	}
}
