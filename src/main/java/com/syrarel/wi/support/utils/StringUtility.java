/*
 * A null-safe emptiness check; strings of spaces count as not empty.
 */
package com.syrarel.wi.support.utils;

public class StringUtility {

    /** True for null and "". */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
