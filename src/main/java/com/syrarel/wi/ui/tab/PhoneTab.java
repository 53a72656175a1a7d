/*
 * The phone tab's pages, each a title string and a fragment class, in the order dial pad, call
 * log, contacts, which are positions 0, 1 and 2.
 */
package com.syrarel.wi.ui.tab;

import com.syrarel.wi.R;
import com.syrarel.wi.ui.phone.calllog.CallLogFragment;
import com.syrarel.wi.ui.phone.contact.AddressBookFragment;
import com.syrarel.wi.ui.phone.keyboard.CallFragment;

/**
 * The phone tab's pages (PhoneTabPagerAdapter); a page's index is its ordinal.
 */
public enum PhoneTab {
    DIAL_PAD(R.string.phone_tab_dial_pad, CallFragment.class),
    CALL_LOG(R.string.phone_tab_call_log, CallLogFragment.class),
    CONTACTS(R.string.phone_tab_contacts, AddressBookFragment.class);

    private final int title;
    private final Class<?> clz;

    PhoneTab(int title, Class<?> clz) {
        this.title = title;
        this.clz = clz;
    }

    /** The page at idx, null when there is none. */
    public static PhoneTab getTabByIdx(int idx) {
        // Bounds are checked first, so an index of 3 or -1 gives null instead of
        // ArrayIndexOutOfBoundsException. values() returns a fresh array on each call.
        return idx >= 0 && idx < values().length ? values()[idx] : null;
    }

    public int getTitle() {
        return title;
    }

    public Class<?> getClz() {
        return clz;
    }
}
