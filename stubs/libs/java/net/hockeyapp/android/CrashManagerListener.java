/* Stand-in for the HockeyApp SDK's CrashManagerListener (crash reporting service, not served by any registry). */
package net.hockeyapp.android;

public abstract class CrashManagerListener {

	/** Text for the crash dialog ids 0 title, 1 message, 2 negative and 3 positive button; null keeps the default. */
	public String getStringForResource(int resourceID) {
		return null;
	}
}
