package de.elvivio.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

/**
 * An {@link InputStream} interface to {@link StringReader}.
 * Could be used as output body contents's stream (inputstream).
 */
public class StringInputStream extends InputStream {

	StringReader stringReader;

	public StringInputStream(String string) {
		this.stringReader = new StringReader(string);
	}

	@Override
	public int read() throws IOException {
		// Each call returns one UTF-16 char value, or -1 at the end of the string.
		return stringReader.read();
	}

}
