package de.elvivio.http.entity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Builder for content/body of a HTTP request or response. The builder creates a {@link HttpEntity} with respect to the given content.
 */
public class HttpEntityBuilder {
	/**
	 * -1 marks an unknown length; setContent(byte[]), and the String overloads that reach it, set
	 * the real one.
	 */
	private long contentLength = -1;
	private String contentType;
	private InputStream stream;

	public HttpEntityBuilder() {
	}

	/**
	 * Set the given content as value to the HTTP request body.
	 */
	public HttpEntityBuilder setContent(String content) {
		// Uses the platform default charset.
		return setContent(content.getBytes());
	}

	/**
	 * Sets the content with the specified encoding
	 */
	public HttpEntityBuilder setContent(String content, Charset charset) {
		return setContent(content.getBytes(charset));
	}

	/**
	 * Sets the content with the specified encoding
	 * 
	 * @throws UnsupportedEncodingException
	 */
	public HttpEntityBuilder setContent(String content, String charsetName) throws UnsupportedEncodingException {
		return setContent(content.getBytes(charsetName));
	}

	/**
	 * Set the given byte array as value to the HTTP request body.
	 */
	public HttpEntityBuilder setContent(byte[] bytes) {
		// Set before the stream is stored, because setContent(InputStream) leaves the length
		// untouched.
		contentLength = bytes.length;
		return setContent(new ByteArrayInputStream(bytes));
	}

	/**
	 * Keeps any length set by an earlier byte array call, so set it again or use
	 * setContent(byte[]) when switching content.
	 */
	public HttpEntityBuilder setContent(InputStream stream) {
		this.stream = stream;
		return this;
	}

	/**
	 * Sets the content type in the http request. E.g.: <br>
	 * "multipart/form-data; boundary=WebKitFormBoundary1NhS0UogBPtWtmz5" or <br>
	 * "application/xml" or <br>
	 * "application/json"
	 */
	public HttpEntityBuilder setContentType(String contentType) {
		this.contentType = contentType;
		return this;
	}

	/**
	 * Builds a {@link HttpEntity} with the values provided by the builder.
	 */
	public HttpEntity build() {
		// Every build wraps the same stream, so entities from one builder read from it together.
		HttpEntity entity = new HttpEntity(stream);
		entity.setContentType(contentType);
		entity.setContentLength(contentLength);

		return entity;
	}
}
