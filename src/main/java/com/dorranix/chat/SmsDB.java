/*
 * Wraps the sms SQLite table. insertMessage stores one message with all of its columns, the fetch
 * methods return cursors that the caller must close, and the update methods change the status,
 * send time, fail count or read flag. open() must run first, and each open makes a new helper. A
 * conversation is all the rows that share one address.
 */
package com.dorranix.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The chat messages. status: -1 received, 2 waiting to be sent, -2 sent; read: 0 unread.
 */
public class SmsDB {
	private static final String TABLE = "sms";

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, "smsdb.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Several columns default to 0, but insertMessage always writes them itself.
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, idx INTEGER, address TEXT, "
					+ "time LONG, read INTEGER DEFAULT 0, status INTEGER, type INTEGER, subject TEXT, body TEXT, "
					+ "attach_type INTEGER DEFAULT 0, vmemo_path TEXT, image_path TEXT, locked INTEGER DEFAULT 0, "
					+ "longitudeE6 INTEGER, latitudeE6 INTEGER, fail_count INTEGER DEFAULT 0, displayname TEXT, "
					+ "obligate1 TEXT, group_member INTEGER DEFAULT 0)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private final Context context;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	public SmsDB(Context context) {
		this.context = context;
	}

	public SmsDB open() {
		mDbHelper = new DatabaseHelper(context);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public boolean isOpen() {
		// mDbHelper is checked first, because mDb is still null until open() runs.
		return mDbHelper != null && mDb.isOpen();
	}

	public void close() {
		if (mDbHelper != null)
			mDbHelper.close();
		mDbHelper = null;
	}

	/**
	 * Returns the new row id, or -1 on error; phpIP is stored in the obligate1 column, which SMS
	 * reads back as obligate1.
	 */
	public long insertMessage(int idx, String address, long time, int read, int status, int type, String subject,
			String body, int attachType, String audioPath, String imagePath, int locked, int longitudeE6,
			int latitudeE6, int failCount, String displayname, String phpIP, int groupMember) {
		ContentValues v = new ContentValues();
		v.put("idx", idx);
		v.put("address", address);
		v.put("time", time);
		v.put("read", read);
		v.put("status", status);
		v.put("type", type);
		v.put("subject", subject);
		v.put("body", body);
		v.put("attach_type", attachType);
		v.put("vmemo_path", audioPath);
		v.put("image_path", imagePath);
		v.put("locked", locked);
		v.put("longitudeE6", longitudeE6);
		v.put("latitudeE6", latitudeE6);
		v.put("fail_count", failCount);
		v.put("displayname", displayname);
		v.put("obligate1", phpIP);
		v.put("group_member", groupMember);
		return mDb.insert(TABLE, null, v);
	}

	public Cursor fetchMessageByStatus(int status) {
		// Finds the messages in one state, such as 2 for waiting to be sent, ordered by _id so the
		// oldest comes first.
		return mDb.query(TABLE, null, "status=?", new String[] { "" + status }, null, null, "_id");
	}

	public void updateFailCountById(int id, int count) {
		ContentValues v = new ContentValues();
		v.put("fail_count", count);
		// The row is found by its _id, not by idx.
		mDb.update(TABLE, v, "_id=?", new String[] { "" + id });
	}

	/**
	 * Overwrites time with the send time, so a sent message sorts by when it left in fetchThreads.
	 */
	public void setMessageSentById(int rowId, int status, long sentTime) {
		ContentValues v = new ContentValues();
		v.put("status", status);
		v.put("time", sentTime);
		mDb.update(TABLE, v, "_id=?", new String[] { "" + rowId });
	}

	/** The newest message of each address, newest first. */
	public Cursor fetchThreads() {
		// The subquery takes the highest _id of each address, which is its last inserted row; the
		// outer query then sorts those rows by time, with _id breaking ties. Example: rows 3 and 8
		// for address A and row 5 for B give rows 8 and 5.
		return mDb.query(TABLE, null, "_id IN (SELECT MAX(_id) FROM " + TABLE + " GROUP BY address)", null, null,
				null, "time DESC, _id DESC");
	}

	/** The messages to and from an address, oldest first. */
	public Cursor fetchMessagesByAddress(String address) {
		return mDb.query(TABLE, null, "address=?", new String[] { address }, null, null, "_id");
	}

	public int getThreadCountByAddress(String address) {
		// queryNumEntries returns a long, which is narrowed to int here.
		return (int) DatabaseUtils.queryNumEntries(mDb, TABLE, "address=?", new String[] { address });
	}

	public int getUnreadCountByAddress(String address) {
		return (int) DatabaseUtils.queryNumEntries(mDb, TABLE, "address=? AND read=0", new String[] { address });
	}

	/** Marks the messages of an address read (its chat room shows them). */
	public void setReadByAddress(String address) {
		ContentValues v = new ContentValues();
		v.put("read", 1);
		// The read=0 filter limits the update to rows whose flag actually changes.
		mDb.update(TABLE, v, "address=? AND read=0", new String[] { address });
	}
}
