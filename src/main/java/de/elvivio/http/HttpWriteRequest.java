package de.elvivio.http;

import de.elvivio.http.entity.HttpEntity;

/**
 * With a null entity the request is sent without a body.
 */
public class HttpWriteRequest extends HttpRequest {

	/**
	 * The entity to be used for writing in a outputstream of a httpconnection.
	 */
	public HttpEntity entity;

	public HttpWriteRequest() {
		super();
	}

	public HttpWriteRequest(String url) {
		super(url);
	}

}
