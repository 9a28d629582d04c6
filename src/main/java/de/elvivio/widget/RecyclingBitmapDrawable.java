package de.elvivio.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable that counts the caches holding it, and recycles its bitmap once none does.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {
	private int mCacheRefCount = 0;

	public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}

	public synchronized void setIsCached(boolean isCached) {
		if (isCached) {
			mCacheRefCount++;
		} else {
			mCacheRefCount--;
		}
		Bitmap bitmap = getBitmap();
		if (mCacheRefCount <= 0 && bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
}
