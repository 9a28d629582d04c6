package de.elvivio.http;

/**
 * Receives the result of an API call on the UI thread: the HTTP status (0 without a response), the
 * parsed object and the error, if any.
 */
public interface APIResultHandler<T> {

	void done(int statusCode, T object, Throwable error);
}
