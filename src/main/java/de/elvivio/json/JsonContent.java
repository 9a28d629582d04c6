/*
 * Base for objects that fill themselves from a RobustJsonReader. readContent walks the fields of
 * one JSON object and passes each name to the subclass's readNextItem, which must consume that
 * name's value. readArray builds each element by creating a fresh instance through the no-argument
 * constructor and calling readContent on it.
 */
package de.elvivio.json;

import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a content of a Json object.
 */
public abstract class JsonContent {
	public JsonContent readContent(RobustJsonReader reader) throws IOException {
		JsonContent object = this;
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				readNextItem(name, reader);
			}
			reader.endObject();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			// On an IllegalStateException, for example when the value is not an object, the
			// current value is skipped and null is returned instead of this.
			reader.skipValue();
			object = null;
		}

		return object;
	}

	public abstract void readNextItem(String name, RobustJsonReader reader) throws IOException;

	@SuppressWarnings("unchecked")
	public <T> T[] readArray(Class<T> clazz, RobustJsonReader reader) throws InstantiationException, IllegalAccessException, IOException {
		T[] array = null;
		List<T> list = new ArrayList<T>();
		try {
			if (reader.peek() == JsonToken.NULL) {
				throw new IllegalStateException();
			} else {
				reader.beginArray();
				while (reader.hasNext()) {
					JsonContent jc = (JsonContent) clazz.newInstance();
					jc = jc.readContent(reader);
					// Elements whose readContent returned null are dropped.
					if (jc != null) {
						list.add((T) jc);
					}
				}
				reader.endArray();

				// An empty array yields null, not a zero-length array.
				if (list.size() > 0) {
					array = (T[]) Array.newInstance(clazz, list.size());
					array = list.toArray(array);
				}
			}
		} catch (IllegalStateException e) {
			// Null or not an array: skip the value.
			reader.skipValue();
		}

		return array;
	}
}
