package de.elvivio.http;

import java.util.Map;

public class HttpRequest {

	/**
	 * The URL, used to access target resource.
	 */
	public String url;
	/**
	 * Allows to override http headers.
	 */
	public Map<String, String> headers;
	/**
	 * Stores the request parameters.
	 */
	public String params;
	/**
	 * Override the value of Accept header. Will be ignored if set to null.
	 */
	public String accept;
	/**
	 * Determines if the cache should be used over network calls.
	 */
	public boolean useCache = false;

	public HttpRequest() {

	}

	/**
	 * Public constructor used for making simple request.
	 *
	 * @param url The URL, used to access target resource.
	 */
	public HttpRequest(String url) {
		this.url = url;
	}

	public String buildUrl() {
		StringBuilder urlPath = new StringBuilder(url);
		if (params != null && params.length() > 0) {
			if (url.indexOf('?') < 0)
				urlPath.append("?");
			else if (!url.endsWith("&"))
				urlPath.append("&");
			urlPath.append(params);
		}
		return urlPath.toString();
	}

	public String toString() {
		return "url: " + url + "; params: " + params + "; params: " + params + "; headers: " + headers;
	}

}
