/*
 * Holds one process-wide ImageLoader, built on the first getInstance call with a request queue on
 * the application context and an in-memory bitmap cache keyed by URL. Later calls return the same
 * loader, whatever context they pass.
 */
package com.android.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The SDK's one ImageLoader for all ad images, with an in-memory cache.
 */
public class VolleySingleton {

	private static final int CACHED_IMAGES = 20;

	private static VolleySingleton instance;

	private final ImageLoader imageLoader;

	private VolleySingleton(Context context) {
		// LruCache's default sizing counts entries, so the bound is twenty bitmaps, and the least
		// recently used is dropped first.
		final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(CACHED_IMAGES);

		// The application context keeps the long-lived queue from holding the activity that first
		// asked for it.
		imageLoader = new ImageLoader(Volley.newRequestQueue(context.getApplicationContext()),
				new ImageLoader.ImageCache() {
					@Override
					public Bitmap getBitmap(String url) { return cache.get(url); }

					@Override
					public void putBitmap(String url, Bitmap bitmap) { cache.put(url, bitmap); }
				});
	}

	public static synchronized VolleySingleton getInstance(Context context) {
		if (instance == null) instance = new VolleySingleton(context);
		return instance;
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}
}
