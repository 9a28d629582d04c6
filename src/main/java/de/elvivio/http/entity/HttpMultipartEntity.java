/*
 * Holds a list of parts sharing one boundary and writes them as a single multipart/form-data body.
 * Parts come only from the constructors, either given directly or wrapped from plain streams with
 * the same boundary. writeTo emits the delimiters itself and has each part write just its headers
 * and body.
 */
package de.elvivio.http.entity;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Container for multipart request bodies
 */
public class HttpMultipartEntity extends HttpEntity {
	private final String crlf = "\r\n";
	private final String twoHyphens = "--";

	private String boundary;

	private List<HttpPartEntity> httpEntities = new ArrayList<HttpPartEntity>();

	private final String multipartFormdata = "multipart/form-data";

	public HttpMultipartEntity(String boundary, HttpPartEntity... streams) {
		this(boundary);

		Collections.addAll(httpEntities, streams);
	}
	
	public HttpMultipartEntity(String boundary, InputStream... streams) {
		this(boundary);

		for (InputStream is: streams) {
			httpEntities.add(new HttpPartEntity(is, boundary));
		}
	}
	
	public HttpMultipartEntity(String boundary) {
		super();
		this.boundary = boundary;
		// The length stays -1 even though the super constructor recorded 0 for its empty
		// placeholder body.
		setContentLength(-1);
		setContentType(multipartFormdata + "; boundary=" + boundary);
	}

	/**
	 * Writes the opening delimiter, then each part followed by CRLF and the next delimiter, the
	 * last one closing: --b, part1, CRLF, --b, part2, CRLF, --b--.
	 */
	public void writeTo(OutputStream os) throws IOException {
		DataOutputStream out = new DataOutputStream(os);

		out.writeBytes(twoHyphens + boundary + crlf);
		// With an empty part list the loop does not run, and the output is only the opening
		// delimiter line.
		for (int i = 0; i < httpEntities.size(); i++) {
			httpEntities.get(i).writeToWithoutBoundaries(out);
			
			out.writeBytes(crlf);
			out.writeBytes(twoHyphens + boundary + (i == httpEntities.size() - 1 ? twoHyphens : "") + crlf);
		}

	}
	
}
