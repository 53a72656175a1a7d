package com.syrarel.wi.support.asyncdrawable;

/**
 * The picture loads of one fragment (AbstractAppFragment), stopped when it is destroyed.
 */
public class BitmapDownloader {

    /** Stops the fragment's picture loads; nothing in the app starts one through it, so none is running. */
    public void totalStopLoadPicture() {
    }
}
