/*
 * Declares a callback for uploads: the bytes transferred so far, and completion.
 */
package com.syrarel.wi.support.file;

public class FileUploaderHttpHelper {

    public interface ProgressListener {
        void completed();

        void transferred(long bytes);
    }
}
