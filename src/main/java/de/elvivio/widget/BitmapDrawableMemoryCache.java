package de.elvivio.widget;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.util.LruCache;

public class BitmapDrawableMemoryCache extends LruCache<String, BitmapDrawable>{
	
	private static BitmapDrawableMemoryCache _singleton = null;
	public static BitmapDrawableMemoryCache getInstance() {
		if (_singleton == null) {
			// Limit is a quarter of the heap in kilobytes, as sizeOf counts, with the heap taken as
			// at least 16 MB; example: 64 MB heap gives 16,384.
			long maxVMMemory = Runtime.getRuntime().maxMemory();
			// assume at least 16MB of VM memory
			final int maxMemorySupported = 1024 * 1024 * 16;
			maxVMMemory = Math.max(maxMemorySupported , maxVMMemory);
			//Assume, we use 'safe' 1/4 of maximum VM memory:
			_singleton = new BitmapDrawableMemoryCache((int)(maxVMMemory / 4 / 1024));
		}
		return _singleton;
	}

	private BitmapDrawableMemoryCache(int maxMemory) {
		super(maxMemory);
	}

	@Override
	protected void entryRemoved(boolean evicted, String key,
			BitmapDrawable oldValue, BitmapDrawable newValue) {
		// Any removal, whether eviction, replacement or explicit remove, marks the drawable as
		// uncached; the bitmap is not recycled here.
		if (oldValue instanceof RecyclingBitmapDrawable) {
			((RecyclingBitmapDrawable)oldValue).setIsCached(false);
        }
		
	}

	@Override
	protected int sizeOf(String key, BitmapDrawable value) {
		// The cache size will be measured in kilobytes rather than
        // number of items.
        int bitmapSize = getBitmapSize(value) / 1024;
        final int minValidBitmapSize = 1;//at least, 1kb. empty bitmaps are returned as 0kb
        return bitmapSize == 0 ? minValidBitmapSize : bitmapSize;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public static int getBitmapSize(BitmapDrawable value) {
		Bitmap b = value.getBitmap();
	    // getByteCount exists from API 12; older releases use row bytes times height instead.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
	        return b.getByteCount();
	    }
	    // Pre HC-MR1
	    return b.getRowBytes() * b.getHeight();
	}
}
