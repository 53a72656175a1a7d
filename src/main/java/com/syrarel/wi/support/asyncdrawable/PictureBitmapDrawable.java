/*
 * A transparent placeholder drawable (color 0) that remembers, through a weak reference, the
 * worker task loading its picture. The task can be looked up from the drawable later, and the
 * drawable does not keep it alive.
 */
package com.syrarel.wi.support.asyncdrawable;

import android.graphics.drawable.ColorDrawable;

import java.lang.ref.WeakReference;

public class PictureBitmapDrawable extends ColorDrawable {
    private final WeakReference<PictureBitmapWorkerTask> bitmapDownloaderTaskReference;

    public PictureBitmapDrawable(PictureBitmapWorkerTask bitmapDownloaderTask) {
        super(0);
        this.bitmapDownloaderTaskReference = new WeakReference<>(bitmapDownloaderTask);
    }

    /**
     * Returns null once the task has been garbage collected.
     */
    public PictureBitmapWorkerTask getBitmapDownloaderTask() {
        return this.bitmapDownloaderTaskReference.get();
    }
}
