/*
 * Decodes picture files on a new thread for each request and caches them by path behind soft
 * references, so the garbage collector may drop them when memory is short. The caller gets the
 * result at once on a hit, or later through a callback posted to the main looper.
 */
package com.dorranix.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Reads pictures from files in the background and keeps them while memory allows.
 */
public class AsyncImageLoader {

	public interface ImageBitmapCallback {
		void imageBitmapLoaded(Bitmap imageBitmap, String imageUrl);
	}

	/**
	 * Guarded by synchronizing on itself, because loader threads write to it while callers read
	 * it.
	 */
	private final HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();
	private final Handler handler;

	public AsyncImageLoader(Context context) {
		// Bound to the main looper, so callbacks always run on the UI thread whatever thread
		// called loadBitmap.
		handler = new Handler(context.getMainLooper());
	}

	/**
	 * The picture when it is kept already; else null, and the callback gets it (null when the file
	 * can't be read) on the main thread once read.
	 */
	public Bitmap loadBitmap(final String path, final ImageBitmapCallback callback) {
		if (path == null)
			return null;
		synchronized (cache) {
			SoftReference<Bitmap> kept = cache.get(path);
			if (kept != null && kept.get() != null)
				return kept.get();
		}
		// Two calls for the same uncached path each start a thread and each decode the file.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = BitmapFactory.decodeFile(path);
				// Only a failed decode skips the cache, so the next call for that path tries the
				// file again.
				if (bitmap != null) {
					synchronized (cache) {
						cache.put(path, new SoftReference<Bitmap>(bitmap));
					}
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.imageBitmapLoaded(bitmap, path);
					}
				});
			}
		}, "AsyncImageLoader").start();
		return null;
	}
}
