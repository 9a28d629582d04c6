/*
 * Parses response text with Gson into a JsonElement, lets the subclass's retrieveObject build a T
 * from it, then reports status, object and error to apiHandler.done. Text that fails to parse is
 * wrapped in a JSON object under a single content property.
 */
package de.elvivio.http;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Converts the result to arguments of onSuccess-/and onFailure-functions
 */
public abstract class JsonHttpResponseHandler<T> extends AsyncHttpResponseHandler {

	protected APIResultHandler<T> apiHandler = null;
	protected Class<T> cls;

	public JsonHttpResponseHandler(Class<T> cls, APIResultHandler<T> apiHandler) {
			this.apiHandler = apiHandler;
			this.cls = cls;
	}


	@Override
	public void onSuccess(int statusCode, String content) {
		JsonElement jsonElement = contentAsJsonElement(content);
		onSuccess(statusCode, jsonElement);
	}


	@Override
	public void onFailure(final int statusCode, final Throwable error, final String content) {
		JsonElement jsonElement = contentAsJsonElement(content);
		onFailure(statusCode, error, jsonElement);
	}

	private JsonElement contentAsJsonElement(String content) {
		JsonElement jsonElement;
		try {
			JsonParser parser = new JsonParser();
			jsonElement = parser.parse(content);
		} catch (Exception e) {
			// For example, text that does not parse as JSON, such as oops, becomes
			// {"content":"oops"}, so retrieveObject still receives an element.
			JsonObject jo = new JsonObject();
			jo.addProperty("content", content);
			jsonElement = jo;
		}
		return jsonElement;
	}

	public void onSuccess(int statusCode, JsonElement content) {
		T object = null;
		Exception exception = null;
		try {
			if (content!=null) {
				object = retrieveObject(statusCode, content);
			}
		} catch (Exception e) {
			// This conversion exception becomes the error passed to done, with the object left
			// null.
			exception = e;
		}
		apiHandler.done(statusCode, object, exception);
	}

	public void onFailure(int statusCode, Throwable error, JsonElement content) {
		T object = null;
		try {
			if (content != null) {
				object = retrieveObject(statusCode, content);
			}
		} catch (Exception e) {
			//
		}
		// A conversion exception here is dropped; the original request error is reported instead.
		apiHandler.done(statusCode, object, error);
	}

	public abstract T retrieveObject(int statusCode, JsonElement content) throws Exception;

}
