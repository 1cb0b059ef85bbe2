package com.brareno.core.internal.model;

import android.graphics.Bitmap;

/**
 * Answer of {@link com.brareno.core.internal.ImageGetter#getImage}; override {@link #onLoad}.
 */
public class ImageCallbackAdapter {
	/**
	 * Called on the SDK handler's thread with the loaded image; not called when loading fails.
	 */
	public void onLoad(Bitmap content) {
	}
}
