/*
 * Builds one multipart form-data part. Its Content-Disposition is "form-data" followed by each
 * name/value pair prefixed with "; ". Content-Type and Content-Transfer-Encoding headers are added
 * only when not null.
 */
package de.elvivio.http.entity;

import java.io.InputStream;

public class HttpFormDataEntity extends HttpPartEntity {

	public HttpFormDataEntity(InputStream stream, String boundary,
			String contentType, String encoding, String... nameValuePairs) {
		super(stream, boundary);
		setContentType("multipart/form-data; boundary=" + boundary);

		String dispostion = "";
		for (String nameValuePair : nameValuePairs) {
			dispostion += "; " + nameValuePair;
		}
		setHeader("Content-Disposition", "form-data" + dispostion);

		if (contentType != null)
			setHeader("Content-Type", contentType);

		if (encoding != null)
			setHeader("Content-Transfer-Encoding", encoding);
	}

}
