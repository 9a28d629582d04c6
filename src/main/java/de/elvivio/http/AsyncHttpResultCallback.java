package de.elvivio.http;

/**
 * Receives the result of an {@link HttpTask}.
 */
public interface AsyncHttpResultCallback {

	void onSuccess(HttpResult result);

	void onFailure(HttpResult result);
}
