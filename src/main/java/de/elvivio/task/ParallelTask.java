package de.elvivio.task;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

/**
 * Extend this instead of {@link AsyncTask} to make the task run on the thread
 * pool executor where available. Call {@link #scheduleForExecution(Object...)}
 * instead of {@link #execute(Object...)}.
 * 
 */
public abstract class ParallelTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {

	private static final transient String LOG_TAG = ParallelTask.class.getName();

	@SuppressLint("NewApi")
	public ParallelTask<Params, Progress, Result> scheduleForExecution(
			Params... params) {
		ParallelTask<Params, Progress, Result> result;
		try {
			// From Honeycomb on, execute() runs tasks one at a time, so the pool is chosen
			// explicitly. Older versions already run execute() on a pool.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				result = (ParallelTask<Params, Progress, Result>) executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, params);
			} else {
				result = (ParallelTask<Params, Progress, Result>) execute(params);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getLocalizedMessage());
			result = this;
		}
		return result;
	}
}
