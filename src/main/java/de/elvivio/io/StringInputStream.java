package de.elvivio.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * An {@link InputStream} of a string's UTF-8 bytes.
 * Could be used as output body contents's stream (inputstream).
 */
public class StringInputStream extends InputStream {

	ByteArrayInputStream bytes;

	public StringInputStream(String string) {
		this.bytes = new ByteArrayInputStream(string.getBytes(Charset.forName("UTF-8")));
	}

	@Override
	public int read() throws IOException {
		// Each call returns one byte, 0 to 255, or -1 at the end of the string.
		return bytes.read();
	}

}
