/*
 * Stores bitmaps as files in a directory under the context's cache dir, each named by the MD5 hex
 * digest of its id. A read refreshes the file's modification time. trim runs after every write and
 * deletes the least recently used files first until the directory is within 20 MiB. Every public
 * instance method is synchronized, and the no-op instance's null directory makes both of them
 * return early.
 */
package de.elvivio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Disk cache for decoded bitmaps in the context's cache directory, trimmed to a size bound by
 * last use. Without a context it caches nothing.
 */
public class ImageCache {
	private static final String DIR_NAME = "images";
	private static final long MAX_SIZE = 20L * 1024 * 1024;
	private static final int JPEG_QUALITY = 90;

	private static ImageCache _singleton = null;
	private static final ImageCache NO_CACHE = new ImageCache(null);

	/**
	 * A null context gets NO_CACHE without setting the singleton, so a later call with a context
	 * still creates the real cache. Once the real cache exists, the context argument is ignored.
	 */
	public static synchronized ImageCache getInstance(Context context) {
		if (_singleton == null) {
			if (context == null) {
				return NO_CACHE;
			}
			_singleton = new ImageCache(new File(context.getCacheDir(), DIR_NAME));
		}
		return _singleton;
	}

	private final File mDir;

	private ImageCache(File dir) {
		mDir = dir;
	}

	public synchronized Bitmap getBitMapFromDiskCache(String id) {
		if (mDir == null || id == null) {
			return null;
		}
		File file = getFile(id);
		if (!file.isFile()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Prefers RGB_565, which uses two bytes per pixel instead of four.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap result = BitmapFactory.decodeFile(file.getPath(), options);
		if (result != null) {
			result.setDensity(BaseImageLoaderTask.DEFAULT_BITMAP_DENSITY);
			// Marks the file as recently used for trim's oldest-first order.
			file.setLastModified(System.currentTimeMillis());
		}
		return result;
	}

	public synchronized void addBitmapToDiskCache(String id, Bitmap bitmap) {
		if (mDir == null || id == null || bitmap == null || bitmap.isRecycled()) {
			return;
		}
		if (!mDir.isDirectory() && !mDir.mkdirs()) {
			return;
		}
		File file = getFile(id);
		// Writes to a .tmp sibling and renames it over the target, so an interrupted write leaves
		// no partial file under the real name.
		File tmp = new File(mDir, file.getName() + ".tmp");
		try {
			OutputStream out = new FileOutputStream(tmp);
			try {
				// Bitmaps with alpha go to PNG, which ignores the quality value; all others go to
				// JPEG at quality 90.
				bitmap.compress(bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
			} finally {
				out.close();
			}
			if (!tmp.renameTo(file)) {
				tmp.delete();
			}
		} catch (Exception e) {
			Log.w(ImageCache.class.getName(), "Could not cache " + id, e);
			tmp.delete();
		}
		// Runs after every attempt, failed ones included.
		trim();
	}

	private void trim() {
		File[] files = mDir.listFiles();
		if (files == null) {
			return;
		}
		long size = 0;
		for (File f : files) {
			size += f.length();
		}
		if (size <= MAX_SIZE) {
			return;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		// Oldest files go first until the total is within the bound. For example, with 22 MiB
		// stored, files are deleted until at least 2 MiB are gone. Leftover .tmp files count
		// toward the total and are deleted the same way.
		for (int i = 0; i < files.length && size > MAX_SIZE; i++) {
			size -= files[i].length();
			files[i].delete();
		}
	}

	private File getFile(String id) {
		String name;
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(id.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			name = sb.toString();
		} catch (Exception e) {
			// If hashing fails, the file name falls back to the hex string of the id's hashCode.
			name = Integer.toHexString(id.hashCode());
		}
		return new File(mDir, name);
	}
}
