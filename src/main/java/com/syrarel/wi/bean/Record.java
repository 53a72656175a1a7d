/*
 * A raw map with typed accessors that return "" or 0 for keys that are absent or null, instead of
 * returning null.
 */
package com.syrarel.wi.bean;

import java.util.HashMap;

public class Record extends HashMap {
    public void setString(String key, String value) {
        put(key, value);
    }

    public void setInt(String key, int value) {
        put(key, Integer.valueOf(value));
    }

    public String getString(String key) {
        if (!containsKey(key)) {
            return "";
        }
        return get(key) == null ? "" : get(key).toString();
    }

    /**
     * Goes through the string form, so a stored "12" and a stored 12 both give 12; a non-numeric
     * value throws NumberFormatException.
     */
    public int getInt(String key) {
        return (!containsKey(key) || get(key) == null) ? 0 : Integer.valueOf(getString(key)).intValue();
    }
}
