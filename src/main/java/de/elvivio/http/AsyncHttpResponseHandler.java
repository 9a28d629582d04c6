/*
 * Unpacks an HttpResult into status code, content and error for the two abstract callbacks that
 * subclasses implement.
 */
package de.elvivio.http;

/**
 * Converts the result to arguments of onSuccess-/and onFailure-functions
 */
public abstract class AsyncHttpResponseHandler implements AsyncHttpResultCallback {

	@Override
	public void onSuccess(final HttpResult result) {
		// HttpTask calls this only with a non-null result whose error is null.
		onSuccess(result.statusCode, result.content);
	}

	@Override
	public void onFailure(final HttpResult result) {
		// A null result still reaches onFailure, as status 0 with null content and error.
		int statusCode = 0;
		if (result != null)
			statusCode = result.statusCode;
		String content = null;
		if (result != null)
			content = result.content;
		Throwable error = null;
		if (result != null)
			error = result.error;
		onFailure(statusCode, error, content);
	}

	public abstract void onSuccess(final int statusCode, final String content);

	public abstract void onFailure(final int statusCode, final Throwable error, final String content);

}
