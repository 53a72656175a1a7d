/*
 * Recursively empties the app's cache directory but keeps the directory itself.
 */
package com.syrarel.wi.support.utils;

import android.content.Context;

import java.io.File;

public class DataCleanManager {

    /** Deletes everything in the app's cache directory. */
    public static void cleanInternalCache(Context context) {
        deleteContents(context.getCacheDir());
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null for a missing or unreadable directory, which quietly ends that
        // branch.
        if (files == null)
            return;
        for (File file : files) {
            if (file.isDirectory())
                deleteContents(file);
            // A directory is emptied first because File.delete fails on one that is not empty.
            // Failed deletes are ignored.
            file.delete();
        }
    }
}
