/*
 * Stores call records in one SQLite table through an SQLiteOpenHelper. open() must run before the
 * other methods, since they all read mDb, which stays null until then. insert() adds a row with
 * zero duration and cost, stamped with the current time, and returns its row id; update() later
 * takes that id to record the outcome. Reads return Cursors newest first, and most methods are
 * synchronized on the one shared helper and database handle.
 */
package com.dorranix.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

public class CallLogDB {

	public static final String KEY_ID = "_id";
	public static final String KEY_ADDRESS = "address"; // 号码
	public static final String KEY_TIME = "time"; // 时间
	public static final String KEY_DIRECTION = "direction"; // 呼入/呼出
	public static final String KEY_STATUS = "status"; // 状态
	public static final String KEY_DURATION = "duration";// 通话持续时间
	public static final String KEY_COST = "cost";// 本次发生承载费用
	public static final String KEY_VIDEO = "video"; // 是否视频
	public static final String KEY_R1 = "r1";// 预留
	public static final String KEY_R2 = "r2";// 预留
	public static final String KEY_R3 = "r3";// 预留


	private static final String DATABASE_NAME = "calllog.db";
	private static final String TABLE_NAME = "calllog";
	private static final int DATABASE_VERSION = 2;

	private static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + " (" + KEY_ID + " INTEGER PRIMARY KEY, " + 
			KEY_ADDRESS + " TEXT NOT NULL, " + 
			KEY_TIME + " LONG NOT NULL, " + 
			KEY_DIRECTION + " INTERGER, " + // 0收1发2未接3无法接通
			KEY_STATUS + " INTERGER, " + // 0成功1不成功
			KEY_DURATION + " INTEGER, " + // 承载持续时间（秒）
			KEY_VIDEO + " INTEGER, " + //视频0非1是
			KEY_COST + " FLOAT, " + // 承载费用
			KEY_R1 + " INTEGER, " +
			KEY_R2 + " TEXT, " + 
			KEY_R3 + " TEXT );" ;

	private final Context context;

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * 创建本地数据库访问对象，需调用 open() 打开
	 */
	public CallLogDB(Context context) {
		this.context = context;
		mDbHelper = null;
		mDb = null;
	}

	public CallLogDB open() throws SQLException {
		return open(false);
	}

	public boolean isOpen() {
		// A null helper means open() never ran or close() was called, and the check stops before
		// mDb is read, which matters because mDb is null before the first open().
		if(mDbHelper == null || !mDb.isOpen())
		{
			return false;
		} else {
			return true;
		}
	}

	public synchronized CallLogDB open(boolean readOnly) {
		try {
			// Repeated open() calls keep the existing helper and handle, so readOnly only takes
			// effect on the first call after construction or after close().
			if(mDbHelper == null) {
				mDbHelper = new DatabaseHelper(context);
				if(readOnly) mDb = mDbHelper.getReadableDatabase();
				else  {
					mDb = mDbHelper.getWritableDatabase();
				}
			}
		} catch (Exception e) {
			// On any failure a new helper is built and the database is requested once more; an
			// exception here reaches the caller.
			mDbHelper = new DatabaseHelper(context);
			if(readOnly) mDb = mDbHelper.getReadableDatabase();
			else  {
				mDb = mDbHelper.getWritableDatabase();
			}
		}
		
		return this;
	}

	// 关闭本地数据库
	public synchronized void close() {
		if (mDbHelper != null) {
			mDbHelper.close();
			// Clearing the helper makes isOpen() return false and lets a later open() build a new
			// one.
			mDbHelper = null;
		}
	}

	// 创建一条新的电话记录，返回此记录ID供修改用
	public synchronized long insert(String address,  int direction, int status, int video) {
		// Returns -1 when the handle is closed, the same value SQLiteDatabase.insert returns on
		// failure.
		if(!mDb.isOpen())
			return -1;
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ADDRESS, address);
		initialValues.put(KEY_DIRECTION, direction);
		initialValues.put(KEY_STATUS, status);
		initialValues.put(KEY_DURATION, 0);
		initialValues.put(KEY_VIDEO, video);
		initialValues.put(KEY_COST, 0.0F);
		// Stored as epoch milliseconds.
		initialValues.put(KEY_TIME, new Date().getTime());
		return mDb.insert(TABLE_NAME, null, initialValues);
	}

	// 更新一条电话记录信息
	public synchronized int update(long rowId, int status, int direction, int duration, int video, float cost) {
		ContentValues args = new ContentValues();
		args.put(KEY_STATUS, status);
		args.put(KEY_DIRECTION, direction);
		args.put(KEY_DURATION, duration);
		args.put(KEY_VIDEO, video);
		args.put(KEY_COST, cost);
		// Returns the number of rows changed, 0 when no row has this id.
		return mDb.update(TABLE_NAME, args, KEY_ID + "=" + rowId, null);
	}

    public synchronized int update(long rowId, float cost) {
        ContentValues args = new ContentValues();
        args.put(KEY_COST, cost);
        return mDb.update(TABLE_NAME, args, KEY_ID + "=" + rowId, null);
    }
	// 删除指定ID的电话记录
	public synchronized int delete(long rowId) {
		// Turns the deleted row count into 1 if any row was removed, otherwise 0.
		return mDb.delete(TABLE_NAME, KEY_ID + "=" + rowId, null) > 0 ? 1 : 0;
	}


	public synchronized int deleteAll() {
		return mDb.delete(TABLE_NAME, null, null) > 0 ? 1 : 0;
	}

	// 按号码分组查询最近的15条电话记录
	public synchronized Cursor fetch() {
		if(!mDb.isOpen())
			return null;
		// Grouping by address gives one row per number; the time ordering and the limit of 15
		// apply to those grouped rows.
		return mDb.query(TABLE_NAME, null, null,
				null, KEY_ADDRESS, null, KEY_TIME+" desc", "15");
	}

	// 查询所有的电话记录
	public synchronized Cursor fetchAll() {
		if(!mDb.isOpen())
			return null;
		return mDb.query(TABLE_NAME, null, null,
				null, null, null, KEY_TIME+" desc");
	}
	
	public synchronized Cursor fetchLike(String key) {
		if(!mDb.isOpen())
			return null;
		// The key is wrapped in % and bound as an argument, so it matches anywhere in the address;
		// grouping and the 15-row limit follow fetch().
		return mDb.query(TABLE_NAME, null, KEY_ADDRESS+" LIKE ?",
				new String[] { "%"+key+"%" }, KEY_ADDRESS, null, KEY_TIME+" desc", "15");
	}

	public void deleteTable() {
		if(!mDb.isOpen())
			return;
		// Removes every row but keeps the table in place.
		mDb.delete(TABLE_NAME, null, null);
	}


	/************************* 内部类 ************************/
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context ctx) {
			super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(TABLE_CREATE);
		}


		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change discards stored records, and the table is recreated empty.
			db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
			onCreate(db);
		}

	}

}
