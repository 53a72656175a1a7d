/*
 * Lazily builds one SQLiteOpenHelper for witsmart.db on the global application context and creates
 * mark_table when the database is first created. The same version constant is also written into
 * each bookmark row.
 */
package com.syrarel.wi.support.database.table;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syrarel.wi.support.utils.GlobalContext;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * IF NOT EXISTS lets the statement run without error when the table is already present.
     */
    static final String CREATE_BMARK_TABLE_SQL = "CREATE TABLE IF NOT EXISTS mark_table(_INFONO integer primary key,_GID integer,_TIME integer,_ALL text,_VERSION integer);";
    private static final String DATABASE_NAME = "witsmart.db";
    private static final int DATABASE_VERSION = 1;
    private static DatabaseHelper singleton = null;

    DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, (SQLiteDatabase.CursorFactory) null, DATABASE_VERSION);
    }

    public int getDatabaseVersion() {
        return DATABASE_VERSION;
    }

    /**
     * Synchronized so that concurrent first calls build only one helper.
     */
    public static synchronized DatabaseHelper getInstance() {
        if (singleton == null) {
            singleton = new DatabaseHelper(GlobalContext.getInstance());
        }
        return singleton;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_BMARK_TABLE_SQL);
    }

    /**
     * Does nothing, so the schema created by onCreate is left unchanged whatever the old and new
     * versions are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private void deleteAllTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS mark_table");
    }

    private void deleteAllTableExceptAccount(SQLiteDatabase db) {
    }
}
