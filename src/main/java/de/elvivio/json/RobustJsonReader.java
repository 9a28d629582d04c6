/*
 * Extends Gson's JsonReader so that a value of the wrong token type is skipped and a default is
 * returned instead: false, 0, 0L, 0.0 or an empty string. The array readers return null for a JSON
 * null, for a non-array value and for an empty array. Only IllegalStateException is caught, so
 * other errors still reach the caller.
 */
package de.elvivio.json;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Inherits JsonReader to make it robust: If an exception occurs, reader skips current node.
 * <p>
 * Special functions for {@link String[]} and {@link Integer[]} are available.
 */
public class RobustJsonReader extends JsonReader {

	public RobustJsonReader(Reader in) {
		super(in);
	}

	public String[] nextStringArray() throws IOException {
		String[] array = null;
		List<String> list = new ArrayList<String>();
		try {
			// A JSON null is routed into the catch block so that skipValue consumes it.
			if (peek() == JsonToken.NULL) {
				throw new IllegalStateException();
			} else {
				beginArray();
				while (hasNext()) {
					String element = nextString();
					// Empty strings are dropped, including the "" that nextString returns after
					// skipping a non-string element.
					if (element != null && !element.isEmpty()) {
						list.add(element);
					}
				}
				endArray();

				if (list.size() > 0) {
					array = new String[list.size()];
					array = list.toArray(array);
				}
			}
		} catch (IllegalStateException e) {
			// Null or not an array: skip the value.
			skipValue();
		}

		return array;
	}

	public Integer[] nextIntegerArray() throws IOException {
		Integer[] array = null;
		List<Integer> list = new ArrayList<Integer>();
		try {
			if (peek() == JsonToken.NULL) {
				throw new IllegalStateException();
			} else {
				beginArray();
				while (hasNext()) {
					// An object or boolean element is read as 0 and kept, unlike the string array,
					// which drops blank entries.
					Integer element = nextInt();
					list.add(element);
				}
				endArray();

				if (list.size() > 0) {
					array = new Integer[list.size()];
					array = list.toArray(array);
				}
			}
		} catch (IllegalStateException e) {
			// Null or not an array: skip the value.
			skipValue();
		}

		return array;
	}

	@Override
	public boolean nextBoolean() throws IOException {
		boolean value = false;
		try {
			value = super.nextBoolean();
		} catch (IllegalStateException e) {
			skipValue();
		}

		return value;
	}

	@Override
	public double nextDouble() throws IOException {
		double value = 0.0;
		try {
			value = super.nextDouble();
		} catch (IllegalStateException e) {
			skipValue();
		}

		return value;
	}

	public float nextFloat() throws IOException {
		float value = 0.0f;

		// Reads through the overridden nextDouble, so a wrong token gives 0.0f; large doubles are
		// rounded to float precision.
		value = (float)nextDouble();

		return value;
	}

	@Override
	public int nextInt() throws IOException {
		int value = 0;
		try {
			// JsonReader throws NumberFormatException for a number that does not fit an int, such
			// as 1.5 or 3000000000, and that exception is not caught here.
			value = super.nextInt();
		} catch (IllegalStateException e) {
			skipValue();
		}

		return value;
	}

	@Override
	public long nextLong() throws IOException {
		long value = 0L;
		try {
			value = super.nextLong();
		} catch (IllegalStateException e) {
			skipValue();
		}

		return value;
	}

	@Override
	public String nextString() throws IOException {
		String value = "";
		try {
			value = super.nextString();
		} catch (IllegalStateException e) {
			skipValue();
		}

		return value;
	}

}
