package de.elvivio.widget;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

public class BitmapMemoryCache extends LruCache<String, Bitmap>{
	
	private static BitmapMemoryCache _singleton = null;
	public static synchronized BitmapMemoryCache getInstance() {
		if (_singleton == null) {
			// Limit is a quarter of the heap in kilobytes, as sizeOf counts, with the heap taken as at
			// least 16 MB.
			long maxVMMemory = Runtime.getRuntime().maxMemory();
			// assume at least 16MB of VM memory
			final int maxMemorySupported = 1024 * 1024 * 16;
			maxVMMemory = Math.max(maxMemorySupported , maxVMMemory);
			//Assume, we use 'safe' 1/4 of maximum VM memory:
			_singleton = new BitmapMemoryCache((int)(maxVMMemory / 4 / 1024));
		}
		return _singleton;
	}
	
	private BitmapMemoryCache(int maxSize) {
		super(maxSize);
	}
	
	@Override
	protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
		// Only evicted bitmaps are recycled; ones removed or replaced explicitly stay usable for
		// whoever holds them.
		if(evicted && oldValue != null) {
			if(!oldValue.isRecycled()) {
				oldValue.recycle();
				oldValue = null;
			}
		}
		
		super.entryRemoved(evicted, key, oldValue, newValue);
	}
		
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	protected int sizeOf(String key, Bitmap value) {
		// Measured in kilobytes by integer division, so a bitmap under 1 KB counts as 0.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1
				? value.getByteCount() / 1024
	            : value.getRowBytes() * value.getHeight() / 1024;
	}
}
