/*
 * Checks CallLogDB on Robolectric's SQLite. Two calls are inserted and the first one is updated;
 * fetchAll must then list the newer call first, with the update applied to the older row.
 */
package com.dorranix.sdk.db;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallLogDBTest {

    @Test
    public void callIsStoredUpdatedAndListedNewestFirst() throws Exception {
        CallLogDB db = new CallLogDB(RuntimeEnvironment.getApplication()).open();
        long first = db.insert("+886911000001", 2, 0, 0);
        // Keeps the two insert times apart, so newest-first ordering has a difference to sort on.
        Thread.sleep(5);
        long second = db.insert("+886911000002", 1, 0, 0);
        // update returns the number of rows changed, which is 1 for the first call's id.
        assertEquals(1, db.update(first, 1, 2, 42, 0, 0f));

        Cursor c = db.fetchAll();
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(second, c.getLong(c.getColumnIndex(CallLogDB.KEY_ID)));
        c.moveToNext();
        assertEquals("+886911000001", c.getString(c.getColumnIndex(CallLogDB.KEY_ADDRESS)));
        assertEquals(1, c.getInt(c.getColumnIndex(CallLogDB.KEY_STATUS)));
        assertEquals(42, c.getInt(c.getColumnIndex(CallLogDB.KEY_DURATION)));
        c.close();
        db.close();
    }
}
