package com.dorranix.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DQUserDB {
	// The index (key) of the column in the database
	public static final String KEY_ID = "_id";
	public static final String KEY_ADDRESS = "address";
	public static final String KEY_TIME = "time";
	public static final String KEY_IDX = "idx";
	public static String[] COMMON_PROJECTION = new String[] { 
		KEY_ID, KEY_ADDRESS, KEY_TIME, KEY_IDX, "nickname", DQUserDB.KEY_EXTRA_NUMBER, DQUserDB.KEY_TRUSTED };
	
	public static String[] BLK_PROJECTION = new String[] { KEY_ID, KEY_ADDRESS, "nickname", KEY_IDX };
	
	public static final String KEY_MOOD = "mood";
	public static final String KEY_PHOTO = "photo_from_net";
	public static final String KEY_NICKNAME = "nickname";
	public static final String KEY_DELETED = "deleted";
	public static final String KEY_BLOCKED = "blocked";
	public static final String KEY_TRUSTED = "trusted";
	public static final String KEY_EXTRA_NUMBER = "extra_number";

	public static String[] KEY_BLOCKED_PROJ = new String[] { KEY_BLOCKED };
	public static String[] KEY_TRUSTED_PROJ = new String[] { KEY_TRUSTED };

	/**
	 * address is UNIQUE, so each address has at most one row; extra_number carries no such
	 * constraint.
	 */
	private static final String FFY_DB_CREATE = 
	 "CREATE TABLE IF NOT EXISTS "+DQUserDB.AMP_USER_DB_TABLE +" ("
	 +"_id INTEGER PRIMARY KEY, "
	 +"address CHAR(32) UNIQUE NOT NULL, "
	 +"time LONG NOT NULL, "
	 +"idx INTEGER, "
	 +"deleted INTEGER DEFAULT 0, " // zero being not deleted
	 +"mood TEXT NULL, "
	 +"photo_from_net INTEGER NULL,"
     +"nickname TEXT NULL, "
     +"blocked INTEGER DEFAULT 0, " // 0 not blocked, 1 blocked
     +"extra_number VCHAR(16), "
     +"trusted INTEGER DEFAULT 0"
     + ")"
     + "; "
     ;

	
    private final Context context; 
    
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private static final String DATABASE_NAME = "userdb.db";
    private static final String AMP_USER_DB_TABLE = "userdb";
    /**
     * Raising this value runs onUpgrade on existing installs, which drops every stored row.
     */
    private static final int DATABASE_VERSION = 5;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(FFY_DB_CREATE);  
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
        	// Any version change discards the whole table and rebuilds it from FFY_DB_CREATE, so
        	// no rows survive an upgrade.
        	db.execSQL("DROP TABLE IF EXISTS "+AMP_USER_DB_TABLE);
            onCreate(db);
        }
    }   
    
    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param ctx the Context within which to work
     */
    public DQUserDB(Context ctx) 
    {
        this.context = ctx;
        this.mDbHelper = null;
        this.mDb = null;
    }
    

         
    /**
     * Open the Amp user database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     * @throws SQLException if the database could be neither opened or created
     */
    public DQUserDB open() throws SQLException {
       return open(false);
    }
    

	
	/**
	 * @return true if sqlDB is opened
	 */
	public boolean isOpen()  {
		return (mDbHelper!=null && mDb.isOpen());
	}
    
	/*
     * Open Database in read/write or readOnly mode depends on boolean parameter readOnly
     * 
     */
    public synchronized DQUserDB open(boolean readOnly) {
     
    	
    	try {
        	 
        	// A helper is built only on the first call; later calls keep the existing mDb and
        	// ignore readOnly.
        	if (mDbHelper == null) {
                mDbHelper = new DatabaseHelper(context);
                if(readOnly)
        		     mDb = mDbHelper.getReadableDatabase();
        	    	else
        		        mDb = mDbHelper.getWritableDatabase();
             }
        	 
     	} catch (Exception e) {
    		// Retries once with a fresh helper; an exception from this second attempt reaches the
    		// caller.
    		mDbHelper = new DatabaseHelper(context);
    		if(readOnly)
    		     mDb = mDbHelper.getReadableDatabase();
        	else
        		 mDb = mDbHelper.getWritableDatabase();
    	}
    	
        return this;
    }


    /**
     * Closes the database helper if it is open.
     */
    public void close() {
    	// Clearing the helper lets the next open() build a new one and reopen the file.
    	if (mDbHelper != null) {
    		mDbHelper.close();
    		mDbHelper = null;
    	}
    }



	public String getAddressByExtraNumber(String extra_address) {
		String address = ""; 
		if(!mDb.isOpen())
			return address;
		
		// From here the result is null when no row matches, while "" means the database was
		// closed.
		address = null;
		// Distinct query on extra_number; several rows may share a number, and only the first
		// returned is used.
		Cursor cursor = mDb.query(true, AMP_USER_DB_TABLE, 
				new String[] {KEY_ADDRESS},
				" " +KEY_EXTRA_NUMBER +"=?",
				new String[] { String.valueOf(extra_address) },
				null, null, null, null);
		if (cursor.moveToFirst()) {
			int column = cursor.getColumnIndex(KEY_ADDRESS);				
			address = cursor.getString(column);
			
		}
		cursor.close();
		return address;
	}
	
   
	/*
	 * Friends are the rows with trusted=1 (groups, "g<id>", among them); strangers, kept only to show
	 * who wrote, have trusted=0 until trustUser().
	 */
	private static final String FRIENDS = KEY_TRUSTED + "=1";

	/** Adds the user as a friend, or makes the known address a friend with this idx and nickname. */
	public long insertUser(String address, int idx, String nickname) {
		ContentValues v = userValues(address, idx, nickname);
		v.put(KEY_TRUSTED, 1);
		long id = mDb.insertWithOnConflict(AMP_USER_DB_TABLE, null, v, SQLiteDatabase.CONFLICT_IGNORE);
		if (id == -1)
			mDb.update(AMP_USER_DB_TABLE, v, KEY_ADDRESS + "=?", new String[] { address });
		return id;
	}

	/** Adds the user as a stranger; a known address keeps its row (then -1). */
	public long insertStranger(String address, int idx, String nickname) {
		return mDb.insertWithOnConflict(AMP_USER_DB_TABLE, null, userValues(address, idx, nickname),
				SQLiteDatabase.CONFLICT_IGNORE);
	}

	private static ContentValues userValues(String address, int idx, String nickname) {
		ContentValues v = new ContentValues();
		v.put(KEY_ADDRESS, address);
		v.put(KEY_TIME, System.currentTimeMillis());
		v.put(KEY_IDX, idx);
		v.put(KEY_NICKNAME, nickname);
		return v;
	}

	public void trustUser(int idx) {
		ContentValues v = new ContentValues();
		v.put(KEY_TRUSTED, 1);
		mDb.update(AMP_USER_DB_TABLE, v, KEY_IDX + "=?", new String[] { "" + idx });
	}

	public void updateNicknameByIdx(int idx, String nickname) {
		ContentValues v = new ContentValues();
		v.put(KEY_NICKNAME, nickname);
		mDb.update(AMP_USER_DB_TABLE, v, KEY_IDX + "=?", new String[] { "" + idx });
	}

	/** Null removes the extra number. */
	public void setExtraNumber(String address, String extraNumber) {
		ContentValues v = new ContentValues();
		v.put(KEY_EXTRA_NUMBER, extraNumber);
		mDb.update(AMP_USER_DB_TABLE, v, KEY_ADDRESS + "=?", new String[] { address });
	}

	public boolean deleteFriendByIdx(int idx) {
		return mDb.delete(AMP_USER_DB_TABLE, KEY_IDX + "=?", new String[] { "" + idx }) > 0;
	}

	public boolean deleteFriendByAddress(String address) {
		return mDb.delete(AMP_USER_DB_TABLE, KEY_ADDRESS + "=?", new String[] { address }) > 0;
	}

	/** The first value of the column in the rows that match, or null. */
	private String value(String column, String where, String arg) {
		Cursor c = mDb.query(AMP_USER_DB_TABLE, new String[] { column }, where, new String[] { arg }, null, null,
				null, "1");
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}

	/** 0 when the address is unknown. */
	public int getIdxByAddress(String address) {
		String s = value(KEY_IDX, KEY_ADDRESS + "=?", address);
		return s == null ? 0 : Integer.parseInt(s);
	}

	/** Null when the address is unknown. */
	public String getNicknameByAddress(String address) {
		return value(KEY_NICKNAME, KEY_ADDRESS + "=?", address);
	}

	/** "" when the idx is unknown. */
	public String getNicknameByIdx(int idx) {
		String s = value(KEY_NICKNAME, KEY_IDX + "=?", "" + idx);
		return s == null ? "" : s;
	}

	public String getAddressByIdx(int idx) {
		return value(KEY_ADDRESS, KEY_IDX + "=?", "" + idx);
	}

	/** Null when the address has none. */
	public String getExtraNumberByAddress(String address) {
		String s = value(KEY_EXTRA_NUMBER, KEY_ADDRESS + "=?", address);
		return s == null || s.length() == 0 ? null : s;
	}

	public boolean isFriend(int idx) {
		return value(KEY_ID, KEY_IDX + "=? AND " + FRIENDS, "" + idx) != null;
	}

	public boolean isFriend(String address) {
		return value(KEY_ID, KEY_ADDRESS + "=? AND " + FRIENDS, address) != null;
	}

	/** 1 when blocked, else 0. */
	public int isUserBlocked(int idx) {
		return "1".equals(value(KEY_BLOCKED, KEY_IDX + "=?", "" + idx)) ? 1 : 0;
	}

	public int isUserBlocked(String address) {
		return "1".equals(value(KEY_BLOCKED, KEY_ADDRESS + "=?", address)) ? 1 : 0;
	}

	/** Friends and groups, in COMMON_PROJECTION's columns. */
	public Cursor fetchAll() {
		return mDb.query(AMP_USER_DB_TABLE, COMMON_PROJECTION, FRIENDS, null, null, null, KEY_ID);
	}

	public Cursor fetchAllWithoutGroups() {
		return mDb.query(AMP_USER_DB_TABLE, COMMON_PROJECTION, FRIENDS + " AND " + KEY_ADDRESS + " NOT LIKE 'g%'",
				null, null, null, KEY_ID);
	}

	/** Friends and groups that are not blocked. */
	public Cursor getFriends() {
		return mDb.query(AMP_USER_DB_TABLE, COMMON_PROJECTION, FRIENDS + " AND " + KEY_BLOCKED + "=0", null, null,
				null, KEY_ID);
	}
}
