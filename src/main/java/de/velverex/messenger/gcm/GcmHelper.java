package de.velverex.messenger.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers the device for GCM once per app version and keeps the registration id.
 */
public class GcmHelper {

	public interface RegisterCallback {
		void onRegister(String registrationId);
	}

	private static final String TAG = GcmHelper.class.getSimpleName();
	private static final String PREFS_NAME = "gcm";
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "app_version";

	private static GcmHelper sInstance;

	private final Context mContext;

	private GcmHelper(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized GcmHelper getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GcmHelper(context);
		}
		return sInstance;
	}

	/**
	 * Calls back on the main thread with the stored id, or registers in the background first when
	 * there is none for this app version. A failed registration gives no callback.
	 */
	public void registerForGcm(final String senderId, final RegisterCallback callback) {
		String stored = getRegistrationId();
		if (!stored.isEmpty()) {
			callback.onRegister(stored);
			return;
		}
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final String id = GoogleCloudMessaging.getInstance(mContext).register(senderId);
					storeRegistrationId(id);
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onRegister(id);
						}
					});
				} catch (IOException e) {
					Log.w(TAG, "GCM registration failed", e);
				}
			}
		}).start();
	}

	/**
	 * The stored id, or "" when there is none or it belongs to another app version.
	 */
	public String getRegistrationId() {
		SharedPreferences prefs = getPreferences();
		String id = prefs.getString(PROPERTY_REG_ID, "");
		if (prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE) != getAppVersion()) {
			return "";
		}
		return id;
	}

	private void storeRegistrationId(String id) {
		getPreferences().edit().putString(PROPERTY_REG_ID, id).putInt(PROPERTY_APP_VERSION, getAppVersion()).commit();
	}

	private SharedPreferences getPreferences() {
		return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private int getAppVersion() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
