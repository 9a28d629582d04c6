/* Stand-in for the HockeyApp SDK's CrashManager: the outside crash reporting service is not rebuilt, nothing is sent. */
package net.hockeyapp.android;

import android.content.Context;

public class CrashManager {

	private static CrashManagerListener sListener;

	public static void register(Context context, String appIdentifier, CrashManagerListener listener) {
		sListener = listener;
	}
}
