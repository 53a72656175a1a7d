/*
 * Reads and writes typed values in a private SharedPreferences file named DQPreference; every
 * write and remove commits on its own editor, so each call saves to disk before it returns.
 */
package com.dorranix.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value settings of the SDKs, kept in one SharedPreferences file.
 */
public class DQPreference {
	private final SharedPreferences mPref;

	public DQPreference(Context context) {
		mPref = context.getSharedPreferences("DQPreference", Context.MODE_PRIVATE);
	}

	/** Returns null when the key is not set. */
	public String read(String key) {
		return read(key, null);
	}

	public String read(String key, String def) {
		// Returns def when the key is absent; getString throws ClassCastException when the key
		// holds another type.
		return mPref.getString(key, def);
	}

	public boolean readBoolean(String key, boolean def) {
		return mPref.getBoolean(key, def);
	}

	public int readInt(String key, int def) {
		return mPref.getInt(key, def);
	}

	public long readLong(String key, long def) {
		return mPref.getLong(key, def);
	}

	public void write(String key, String value) {
		// commit blocks the calling thread until the value is saved; its boolean result is
		// dropped.
		mPref.edit().putString(key, value).commit();
	}

	public void write(String key, boolean value) {
		mPref.edit().putBoolean(key, value).commit();
	}

	public void write(String key, int value) {
		mPref.edit().putInt(key, value).commit();
	}

	public void writeLong(String key, long value) {
		mPref.edit().putLong(key, value).commit();
	}

	/** Removes the key. */
	public void delect(String key) {
		mPref.edit().remove(key).commit();
	}
}
