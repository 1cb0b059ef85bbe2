package com.brareno.core.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brareno.core.internal.model.ImageCallbackAdapter;
import com.brareno.core.internal.util.PPLog;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads images by URL off the calling thread, optionally keeping them in memory.
 */
public final class ImageGetter {
	private static final Map<String, Bitmap> cache = new ConcurrentHashMap<String, Bitmap>();

	private ImageGetter() {
	}

	public static void getImage(final ImageCallbackAdapter callback, final String url, final boolean useCache) {
		final Bitmap cached = useCache ? cache.get(url) : null;
		if (cached != null) {
			PPCore.getInstance().getHandler().post(() -> callback.onLoad(cached));
			return;
		}
		new Thread(() -> {
			try (InputStream in = new URL(url).openStream()) {
				final Bitmap bitmap = BitmapFactory.decodeStream(in);
				if (bitmap != null) {
					if (useCache) {
						cache.put(url, bitmap);
					}
					PPCore.getInstance().getHandler().post(() -> callback.onLoad(bitmap));
				}
			} catch (Exception e) {
				PPLog.e("image load failed: " + url, e);
			}
		}).start();
	}
}
