/*
 * A single body part carrying its own header map and the shared boundary. writeToWithoutBoundaries
 * writes each header as "Name: value" with CRLF, then a blank line, then the body through the base
 * copy loop. The multipart container calls it between its delimiters. writeTo wraps the same
 * output in an opening and a closing delimiter for standalone use.
 */
package de.elvivio.http.entity;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Container for part request bodies
 */
public class HttpPartEntity extends HttpEntity {
	private final String crlf = "\r\n";
	private final String twoHyphens = "--";
	
	private String boundary;
	
	private Map<String, String> headers;
	
	public HttpPartEntity(InputStream stream, String boundary) {
		super(stream);
		
		this.boundary = boundary;
		// Because this is a HashMap, header order in the output is not fixed, and setting a name
		// again replaces its value.
		headers = new HashMap<String, String>();
	}

	public HttpPartEntity setHeader(String name, String value) {
		headers.put(name, value);
		return this;
	}
	
	/**
	 * Standalone form: delimiter, headers, blank line, body, CRLF, closing delimiter.
	 */
	@Override
	public void writeTo(OutputStream os) throws IOException {
		DataOutputStream out = new DataOutputStream(os);
		
		out.writeBytes(twoHyphens + boundary + crlf);
		writeToWithoutBoundaries(out);
		out.writeBytes(crlf);
		out.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
	}
	
	public void writeToWithoutBoundaries(DataOutputStream out) throws IOException {
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			out.writeBytes(entry.getKey() + ": " + entry.getValue() + crlf);
		}
		out.writeBytes(crlf);
		
		super.writeTo(out);
	}
}
