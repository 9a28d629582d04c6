package de.elvivio.http;

import android.util.Log;

import de.elvivio.task.ParallelTask;

/**
 * The HttpTask executes the HTTP request in a Thread and publishes the results and exceptions in onPostExecute.
 */
public abstract class HttpTask extends ParallelTask<Void, Void, HttpResult> {

	/**
	 * Indicates whether exceptions that are thrown by a result callback should be allowed or not (does *not*
	 * apply to HTTP call we execute, i.e. doHttpCall()). Disabled by default.
	 */
	private static boolean allowExceptionsInCallbacks = false;

	private AsyncHttpResultCallback resultCallback;

	private HttpRequest request;

	public static void setAllowExceptionsInCallbacks(boolean allow) {
		allowExceptionsInCallbacks = allow;
	}

	public HttpTask(String url, final AsyncHttpResultCallback urlCallback) {
		this(new HttpRequest(url), urlCallback);
	}

	public HttpTask(HttpRequest request, final AsyncHttpResultCallback urlCallback) {
		this.resultCallback = urlCallback;
		this.request = request;
	}

	@Override
	protected HttpResult doInBackground(Void... nothings) {
		return doHttpCall();
	}

	@Override
	protected void onPostExecute(final HttpResult result) {
		if (result != null)
			result.request = getRequest();
		// A cancelled task goes to onCancelled and the result callback is never called.
		if (isCancelled()) {
			onCancelled(result);
		} else {
			// Exceptions thrown by the callback are caught and logged here, so they do not
			// propagate out of onPostExecute, unless setAllowExceptionsInCallbacks allows them.
			try {
				handlePostExecute(result);
			} catch (Exception e) {
				if (allowExceptionsInCallbacks) throw e;
				Log.w(getClass().getName(), "Caught exception from " + resultCallback.getClass().getName()
						+ " implementation", e);
			}
		}
	}

	private void handlePostExecute(final HttpResult result) {
		// Success means a non-null result without error, whatever the status code. A null result
		// goes to onFailure.
		boolean success = (result != null && result.error == null);
		if (resultCallback != null) {
			if (success)
				resultCallback.onSuccess(result);
			else
				resultCallback.onFailure(result);
		}
	}

	public HttpRequest getRequest() {
		return request;
	}

	public String toString() {
		return getClass().getName() + "; request: " + request;
	}

	/**
	 * Do in background.
	 *
	 * @return the response
	 */
	protected abstract HttpResult doHttpCall();

}
