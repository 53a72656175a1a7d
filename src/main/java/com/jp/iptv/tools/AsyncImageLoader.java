/*
 * Keeps decoded drawables in a map of soft references keyed by the caller's key, so memory
 * pressure can drop them. Each miss is fetched on a new thread, and the result is posted to the
 * main looper.
 */
package com.jp.iptv.tools;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/** Loads images from the network off the UI thread and keeps them by key. */
public class AsyncImageLoader {
	public Map<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public interface ImageCallback {
		void imageLoaded(Drawable imageDrawable);
	}

	/** The cached image of the key, or null: the image is then fetched and handed to the callback on the UI thread. */
	public Drawable loadDrawable(final String url, final String key, final ImageCallback callback) {
		synchronized (imageCache) {
			SoftReference<Drawable> ref = imageCache.get(key);
			// A reference the collector has cleared counts as a miss and leads to a fresh
			// download.
			if (ref != null && ref.get() != null)
				return ref.get();
		}
		// Every miss starts its own thread, so two requests for one key before the first download
		// finishes download the image twice.
		new Thread() {
			@Override
			public void run() {
				final Drawable d = loadImageFromUrl(url);
				// After a failed load the callback is never called, so the caller keeps whatever
				// it showed in the meantime.
				if (d == null)
					return;
				synchronized (imageCache) {
					imageCache.put(key, new SoftReference<Drawable>(d));
				}
				handler.post(new Runnable() {
					public void run() {
						callback.imageLoaded(d);
					}
				});
			}
		}.start();
		return null;
	}

	static Drawable loadImageFromUrl(String url) {
		try {
			InputStream in = new URL(url).openStream();
			try {
				// Any exception, including a malformed URL or a decode failure, is logged and
				// turned into null.
				return Drawable.createFromStream(in, "src");
			} finally {
				// The finally block closes the stream even when decoding throws.
				in.close();
			}
		} catch (Exception e) {
			LogUtil.w("AsyncImageLoader", url + ": " + e.getMessage());
			return null;
		}
	}
}
