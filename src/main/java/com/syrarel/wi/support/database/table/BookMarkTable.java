/*
 * Names the bookmark table and its columns. _INFONO is the primary key, and _ALL holds the full
 * record JSON.
 */
package com.syrarel.wi.support.database.table;

public class BookMarkTable {
    public static final String BM_ALL = "_ALL";
    public static final String BM_GID = "_GID";
    public static final String BM_INFONO = "_INFONO";
    public static final String BM_TIME = "_TIME";
    public static final String BM_VERSION = "_VERSION";
    public static final String TABLE_NAME = "mark_table";
}
