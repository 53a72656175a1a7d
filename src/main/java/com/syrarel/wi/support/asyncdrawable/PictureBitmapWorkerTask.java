package com.syrarel.wi.support.asyncdrawable;

import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * A task that loads one picture; PictureBitmapDrawable stands in for the picture while it runs.
 */
public abstract class PictureBitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
}
