/*
 * Wraps a request or response body as an InputStream, with an optional declared length and content
 * type. The byte and string constructors wrap the bytes in a ByteArrayInputStream and record their
 * count. The stream constructor leaves the length at -1. writeTo copies the stream to an output
 * stream until end of input, so the stream is consumed and a later call writes only what remains.
 */
package de.elvivio.http.entity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Container for request and response bodies
 */
public class HttpEntity {
	private static final int MIN_BUFFER_SIZE = 512;
	/**
	 * -1 means the length is unknown; the byte-array constructor and setContentLength replace it.
	 */
	private long contentLength = -1;
	private String contentType;

	private InputStream stream;

	public HttpEntity(InputStream stream) {
		this.stream = stream;
	}

	public HttpEntity() {
		// Empty body: the string path gives a zero-byte stream with length 0.
		this("");
	}

	public HttpEntity(String content) {
		// Uses the platform default charset, so the length is the encoded byte count, not the
		// character count.
		this(content.getBytes());
	}

	public HttpEntity(String content, Charset charset) {
		this(content.getBytes(charset));
	}

	public HttpEntity(String content, String charsetName)
			throws UnsupportedEncodingException {
		this(content.getBytes(charsetName));
	}

	public HttpEntity(byte[] bytes) {
		this(new ByteArrayInputStream(bytes));
		contentLength = bytes.length;
	}

	public long getContentLength() {
		return contentLength;
	}

	public void setContentLength(long length) {
		contentLength = length;
	}

	public void writeTo(OutputStream os) throws IOException {
		InputStream is = getContent();

		int accessibleSize = is.available();
		// available() may be 0 or only an estimate, so the buffer has at least 512 bytes; e.g. 100
		// available gives 512, and 4000 gives 4000.
		int optimalSize = Math.max(accessibleSize, MIN_BUFFER_SIZE);
		byte[] buffer = new byte[optimalSize];
		int readBytes = 0;
		do {
			// Repeats until read returns -1, skipping zero-byte reads; the input stream is left
			// open.
			readBytes = is.read(buffer);
			if (readBytes > 0) {
				os.write(buffer, 0, readBytes);
			}
		} while (readBytes >= 0);
	}

	/**
	 * Get the HttpEntity content as stream.
	 * 
	 * @return InputStream
	 */
	public InputStream getContent() {
		return stream;
	}

	public String getContentType() {
		return this.contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

}
