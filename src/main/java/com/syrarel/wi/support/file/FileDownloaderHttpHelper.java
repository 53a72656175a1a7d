/*
 * Declares a callback that reports download progress as current and total counts.
 */
package com.syrarel.wi.support.file;

public class FileDownloaderHttpHelper {

    public interface DownloadListener {
        void pushProgress(int current, int total);
    }
}
