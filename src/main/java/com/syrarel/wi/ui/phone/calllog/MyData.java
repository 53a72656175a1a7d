/*
 * The app's settings store on the SDK's DQPreference, adding a one-argument readInt.
 */
package com.syrarel.wi.ui.phone.calllog;

import android.content.Context;

import com.dorranix.sdk.DQPreference;

/**
 * The app's settings: the SDK's preferences, so that the app and the services share the account.
 */
public class MyData extends DQPreference {

    public MyData(Context context) {
        super(context);
    }

    /** 0 when the key is not set. */
    public int readInt(String key) {
        // Calls the inherited two-argument readInt with 0 as the default.
        return readInt(key, 0);
    }
}
