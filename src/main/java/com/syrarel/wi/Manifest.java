/*
 * Keeps the status bar service permission name as a constant, so code can use it without repeating
 * the literal.
 */
package com.syrarel.wi;

public final class Manifest {

    public static final class permission {
        public static final String STATUS_BAR_SERVICE = "android.permission.STATUS_BAR_SERVICE";
    }
}
