package com.dorranix.sdk;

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
	public static final String KEY_PHTO = "photo_from_net";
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
	
   
}
