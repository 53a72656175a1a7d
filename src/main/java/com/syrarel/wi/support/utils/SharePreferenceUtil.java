/*
 * Keeps the e-mail and one boolean per ad group in the private "wi_pref" file, committing each
 * write synchronously.
 */
package com.syrarel.wi.support.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's e-mail and the ad wall's group choices.
 */
public class SharePreferenceUtil {
    private final SharedPreferences mPref;

    public SharePreferenceUtil(Context context) {
        mPref = context.getSharedPreferences("wi_pref", Context.MODE_PRIVATE);
    }

    public void saveEmail(String email) {
        // commit writes to disk before returning, so the caller blocks briefly and a later
        // getEmail sees the value at once.
        mPref.edit().putString("email", email).commit();
    }

    /** "" when none is saved. */
    public String getEmail() {
        return mPref.getString("email", "");
    }

    /** Whether the ad group under key ("G_" + gid) is chosen; a new group is. */
    public boolean getGroupState(String key) {
        return mPref.getBoolean(key, true);
    }

    public void setGroupState(String key, boolean chosen) {
        // Uses the same key that getGroupState reads, so storing false is the only way to mark a
        // group as not chosen.
        mPref.edit().putBoolean(key, chosen).commit();
    }
}
