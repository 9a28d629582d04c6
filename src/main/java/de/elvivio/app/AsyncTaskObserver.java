package de.elvivio.app;

import android.os.AsyncTask;

/**
 * Keeps tasks bound to a lifecycle, so that they can be cancelled when it ends.
 */
public interface AsyncTaskObserver {

	void observeTask(AsyncTask task);
}
