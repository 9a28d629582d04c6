package de.elvivio.http;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import de.elvivio.json.JsonUtils;

/**
 * Reads the object of an API response: the member <code>wrap</code> of the body, or the whole body
 * when <code>wrap</code> is <code>null</code>. A <code>Void</code> call reads nothing.
 */
public class JsonAPIResponseHandler<T> extends JsonHttpResponseHandler<T> {

	private final String wrap;

	public JsonAPIResponseHandler(String wrap, Class<T> cls, APIResultHandler<T> apiHandler) {
		super(cls, apiHandler);
		this.wrap = wrap;
	}

	@Override
	public T retrieveObject(int statusCode, JsonElement content) throws Exception {
		if (cls == Void.class || content.isJsonNull()) {
			return null;
		}
		JsonElement element = content;
		if (wrap != null) {
			element = content.isJsonObject() ? content.getAsJsonObject().get(wrap) : null;
			if (element == null) {
				throw new JsonParseException("No member " + wrap + " in the response");
			}
		}
		return JsonUtils.getGson().fromJson(element, cls);
	}
}
