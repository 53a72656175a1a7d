/*
 * Persists bookmarked ad wall records in mark_table through the DatabaseHelper singleton. Writes
 * store the record's ids, time, full JSON and the schema version. Deletes go by info number. Reads
 * either rebuild AdwallBean objects from the stored JSON, newest first, or collect only the
 * bookmarked info numbers for quick membership checks.
 */
package com.syrarel.wi.support.database.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syrarel.wi.bean.AdwallBean;
import com.syrarel.wi.support.utils.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BookMarkDBTask {
    private static SQLiteDatabase getWsd() {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        return databaseHelper.getWritableDatabase();
    }

    private static SQLiteDatabase getRsd() {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        return databaseHelper.getReadableDatabase();
    }

    public static int addBookMark(AdwallBean ab) {
        ContentValues cv = new ContentValues();
        cv.put("_INFONO", Integer.valueOf(ab.infoNo));
        cv.put("_GID", Integer.valueOf(ab.gid));
        cv.put("_TIME", Long.valueOf(ab.time));
        cv.put("_ALL", ab.myJson.toString());
        cv.put("_VERSION", Integer.valueOf(DatabaseHelper.getInstance().getDatabaseVersion()));
        try {
            // SQLiteDatabase.insert reports a failed row, such as a second row with the same
            // _INFONO primary key, through its return value rather than by throwing, and that
            // value is not consulted here, so the result is 1 either way.
            getWsd().insert(BookMarkTable.TABLE_NAME, null, cv);
            return 1;
        } catch (Exception e) {
            AppLogger.d(e.getMessage());
            return 0;
        }
    }

    public static int deleteBookMark(int infoNo) {
        try {
            // The int is concatenated into the where clause, so 42 gives _INFONO=42. The result is
            // 1 even when no row matches.
            getWsd().delete(BookMarkTable.TABLE_NAME, "_INFONO=" + infoNo, null);
            return 1;
        } catch (Exception e) {
            AppLogger.d(e.getMessage());
            return 0;
        }
    }

    public static ArrayList<AdwallBean> getBookMarkList() {
        String sql = "SELECT * FROM mark_table ORDER BY _TIME DESC ";
        Cursor c = getRsd().rawQuery(sql, null);
        ArrayList<AdwallBean> list = new ArrayList<>();
        while (c.moveToNext()) {
            AdwallBean ab = null;
            try {
                // A row whose stored JSON does not parse is skipped, and the rest of the list is
                // still returned.
                ab = new AdwallBean(new JSONObject(c.getString(c.getColumnIndex(BookMarkTable.BM_ALL))));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (ab != null) {
                list.add(ab);
            }
        }
        return list;
    }

    public static HashMap<Integer, Boolean> getBookMarkIndex() {
        String sql = "SELECT _INFONO FROM mark_table";
        Cursor c = getRsd().rawQuery(sql, null);
        HashMap<Integer, Boolean> map = new HashMap<>();
        while (c.moveToNext()) {
            // Every value is true, so the map works as a set of bookmarked info numbers.
            map.put(Integer.valueOf(c.getInt(0)), true);
        }
        return map;
    }
}
