package de.elvivio.task;

import android.util.Log;

/**
 * A runnable whose work may fail without taking the thread down, e.g. dismissing a dialog whose
 * window is already gone.
 */
public abstract class SafeRunnable implements Runnable {

	public abstract void safeRun();

	@Override
	public void run() {
		try {
			safeRun();
		} catch (Exception e) {
			Log.w("SafeRunnable", e);
		}
	}
}
