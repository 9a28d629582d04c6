package de.elvivio.widget;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the bitmap of a URL from the memory cache, the disk cache or the network, in that order.
 * The caches are keyed by the cache id given at construction, not by the URL. Any failure gives
 * a null result.
 */
public class ImageLoaderTask extends BaseImageLoaderTask<String, Long, Bitmap> {
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	private final String mCacheId;

	public ImageLoaderTask(OnImageLoadedCallback callback, String cacheId) {
		super(callback);
		mCacheId = cacheId;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		final String url = params.length > 0 ? params[0] : null;
		final String id = mCacheId != null ? mCacheId : url;
		if (id == null) {
			return null;
		}
		Bitmap result = null;
		try {
			if (!getCallback().getIgnoreCache()) {
				result = BitmapMemoryCache.getInstance().get(id);
				if (result == null && !isCancelled()) {
					result = getFromDiskCache(id);
				}
			}
			if (result == null && !isCancelled() && !TextUtils.isEmpty(url)) {
				byte[] data = download(url);
				if (data != null && !isCancelled()) {
					result = fromByteArray(data, id);
				}
			}
		} catch (Exception e) {
			Log.w(getClass().getName(), "Could not load " + url, e);
			result = null;
		}
		return result;
	}

	/**
	 * Returns the response body, or null for a non-2xx status or when cancelled while reading.
	 */
	private byte[] download(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			if (connection.getResponseCode() / 100 != 2) {
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					if (isCancelled()) {
						return null;
					}
					out.write(buffer, 0, read);
				}
				return out.toByteArray();
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
