/*
 * Wraps a SQLite table in which each row pairs a group id and name with one member idx. open()
 * must be called before any query and close() afterwards, and each open builds a new helper.
 * Inserting adds one membership, deleting removes a whole group or a single member, and the member
 * query returns idx values in the order they were added.
 */
package com.dorranix.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The chat groups: one row per group and member.
 */
public class GroupDB {
	private static final String TABLE = "groups";

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, "groupdb.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The UNIQUE pair keeps each member once per group, which insertGroup relies on
			// through CONFLICT_IGNORE.
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, group_id INTEGER, name TEXT, "
					+ "member INTEGER, UNIQUE (group_id, member))");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private final Context context;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	public GroupDB(Context context) {
		this.context = context;
	}

	public GroupDB open() {
		return open(false);
	}

	public GroupDB open(boolean readOnly) {
		mDbHelper = new DatabaseHelper(context);
		// readOnly picks a readable database; otherwise the writable one.
		mDb = readOnly ? mDbHelper.getReadableDatabase() : mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		if (mDbHelper != null)
			mDbHelper.close();
		mDbHelper = null;
	}

	/** Adds the member to the group; a member already in it stays as it is. */
	public long insertGroup(int groupId, String groupName, int memberIdx) {
		ContentValues v = new ContentValues();
		v.put("group_id", groupId);
		v.put("name", groupName);
		v.put("member", memberIdx);
		// Returns the new row id, or -1 when the pair already exists and the insert is ignored.
		return mDb.insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public boolean deleteGroup(int groupId) {
		// True when at least one row was removed; ids are passed as strings to fill the ?
		// placeholders.
		return mDb.delete(TABLE, "group_id=?", new String[] { "" + groupId }) > 0;
	}

	public boolean deleteGroupMember(int groupId, int memberIdx) {
		return mDb.delete(TABLE, "group_id=? AND member=?", new String[] { "" + groupId, "" + memberIdx }) > 0;
	}

	public ArrayList<Integer> getGroupMembersByGroupIdx(int groupId) {
		ArrayList<Integer> members = new ArrayList<Integer>();
		// Ordering by the auto-assigned _id returns members in the order they were inserted.
		Cursor c = mDb.query(TABLE, new String[] { "member" }, "group_id=?", new String[] { "" + groupId }, null,
				null, "_id");
		while (c.moveToNext())
			members.add(c.getInt(0));
		// Closed here, so the caller gets a plain list and no open cursor.
		c.close();
		return members;
	}
}
