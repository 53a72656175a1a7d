/*
 * Reads one contact's name, primary number or photo from the system contacts provider. The two
 * text lookups share first, which queries a single column for one contact id and turns a null
 * cursor, no row or a null value into "". Querying needs the contacts read permission. Any error
 * while loading the photo gives null.
 */
package com.syrarel.wi.ui.phone.contact;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;

import java.io.InputStream;

/**
 * Looks up the phone's contacts (ContactsContract) by contact id.
 */
public class ContactsQuery {
    private final ContentResolver mResolver;

    public ContactsQuery(Context context) {
        mResolver = context.getContentResolver();
    }

    /** The contact's display name, "" when there is none. */
    public String getNameByContactId(long contactId) {
        return first(ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts._ID + "=?", contactId, null);
    }

    /** The contact's primary phone number (else its first one), "" when it has none. */
    public String getPrimaryNumberByContactId(long contactId) {
        // Sorting IS_SUPER_PRIMARY, then IS_PRIMARY, both descending, puts a number marked as the
        // default first; when none is marked, the provider's order decides.
        return first(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", contactId,
                ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY + " DESC, "
                        + ContactsContract.CommonDataKinds.Phone.IS_PRIMARY + " DESC");
    }

    /** The contact's photo (the large one if highRes and there is one), null when it has none. */
    public Drawable getPhotoById(Context context, long contactId, boolean highRes) {
        try {
            InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(mResolver,
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), highRes);
            if (in == null)
                return null;
            try {
                // The "contact" + id string is only the source name given to createFromStream. The
                // stream is closed in finally, even when decoding fails.
                return Drawable.createFromStream(in, "contact" + contactId);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private String first(android.net.Uri uri, String column, String selection, long contactId, String order) {
        // The id is bound to the "?" as an argument rather than pasted into the selection.
        Cursor c = mResolver.query(uri, new String[] { column }, selection, new String[] { String.valueOf(contactId) }, order);
        if (c == null)
            return "";
        try {
            // Only the first row is read, which is why the sort order decides which number wins.
            String value = c.moveToFirst() ? c.getString(0) : null;
            return value == null ? "" : value;
        } finally {
            c.close();
        }
    }
}
