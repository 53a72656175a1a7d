// Stand-in for a device's contacts provider (ContactsContract): contacts and their phone numbers, in memory.
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Answers the columns the app reads: contacts (_id, display_name, has_phone_number, last_time_contacted) and phones
 * (contact_id, data1 = the number, is_primary, is_super_primary). Insert a contact into Contacts.CONTENT_URI, its
 * numbers into Phone.CONTENT_URI. Photos: none.
 */
public class ContactsProvider extends ContentProvider {
    private static final UriMatcher uris = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase db;

    static {
        uris.addURI(ContactsContract.AUTHORITY, "contacts", 1);
        uris.addURI(ContactsContract.AUTHORITY, "data/phones", 2);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE people (_id INTEGER PRIMARY KEY, display_name TEXT, last_time_contacted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT,"
                + " is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0)");
        db.execSQL("CREATE VIEW contacts AS SELECT *, EXISTS (SELECT 1 FROM phones WHERE contact_id=people._id)"
                + " AS has_phone_number FROM people");
        return true;
    }

    private static String table(Uri uri) {
        int m = uris.match(uri);
        return m == 1 ? "contacts" : m == 2 ? "phones" : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String t = table(uri);
        return t == null ? null : db.query(t, projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String t = table(uri);
        return t == null ? null : Uri.withAppendedPath(uri, "" + db.insert(t.equals("contacts") ? "people" : t, null, values));
    }

    /**
     * Changes nothing and returns 0; the Android contacts provider updates matching rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    /**
     * Deletes nothing and returns 0; the Android contacts provider removes matching rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    /**
     * Null here; the Android contacts provider returns a MIME type for its URIs.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }
}
