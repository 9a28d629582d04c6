/*
 * Exposes one shared Gson, which reads and writes dates as year-month-day 'T' hour:minute:second,
 * and one shared JsonParser through static helpers. Text goes from a string to a Reader, then to a
 * lenient JsonReader, and is parsed into a tree. The tree may be narrowed to one top-level field,
 * then mapped by Gson into a class or a generic Type. The read and write helpers catch any
 * Exception and return null, so callers cannot tell bad input from a missing value.
 */
package de.elvivio.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Type;

public class JsonUtils {

	private static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
	private static final JsonParser parser = new JsonParser();

	public static Gson getGson() {
		return gson;
	}


	public static JsonParser getParser() {
		return parser;
	}


	public static <T> T readFromContent(String jsonContent, Class<T> clazz) {
		return readFromContent(jsonContent, null, clazz);
	}


	public static <T> T readFromContent(String jsonContent, Type type) {
		return readFromContent(jsonContent, null, type);
	}


	public static <T> T readFromContent(String jsonContent, String rootName, Type type) {
		T object = null;

		try {
			// A null jsonContent makes the StringReader constructor throw, which is caught, so the
			// result is null.
			StringReader strReader = new StringReader(jsonContent);
			object = readFromReader(strReader, rootName, type);
		} catch (Exception e) {
		}

		return object;
	}


	public static <T> T readFromContent(String jsonContent, String rootName, Class<T> clazz) {
		T object = null;

		try {
			StringReader strReader = new StringReader(jsonContent);
			object = readFromReader(strReader, rootName, clazz);
		} catch (Exception e) {
		}

		return object;
	}


	public static <T> T readFromReader(Reader reader, Class<T> clazz) {
		return readFromReader(reader, null, clazz);
	}


	public static <T> T readFromReader(Reader reader, Type type) {
		return readFromReader(reader, null, type);
	}


	public static <T> T readFromReader(Reader reader, String rootName, Class<T> clazz) {
		T object = null;

		try {
			JsonReader jReader = new JsonReader(reader);
			jReader.setLenient(true);
			JsonElement jEle = parser.parse(jReader);

			// The root name is ignored when it is null or empty, or when the document is an array.
			// For example, {"user":{...}} read with rootName "user" maps only the inner object.
			if (rootName == null || rootName.isEmpty() || jEle.isJsonArray()) {
				object = readFromElement(jEle, clazz);
			} else {
				// If the document is not an object, getAsJsonObject throws and null is returned. A
				// missing field gives a null element, which Gson maps to null.
				jEle = jEle.getAsJsonObject().get(rootName);
				object = readFromElement(jEle, clazz);
			}
		} catch (Exception e) {
		}

		return object;
	}


	public static <T> T readFromReader(Reader reader, String rootName, Type type) {
		T object = null;

		try {
			JsonReader jReader = new JsonReader(reader);
			jReader.setLenient(true);
			JsonElement jEle = parser.parse(jReader);

			if (rootName == null || rootName.isEmpty() || jEle.isJsonArray()) {
				object = readFromElement(jEle, type);
			} else {
				jEle = jEle.getAsJsonObject().get(rootName);
				object = readFromElement(jEle, type);
			}
		} catch (Exception e) {
		}

		return object;
	}


	public static <T> T readFromElement(JsonElement jsonElement, Class<T> clazz) {
		T object = null;

		try {
			object = gson.fromJson(jsonElement, clazz);
		} catch (Exception e) {
		}

		return object;
	}


	public static <T> T readFromElement(JsonElement jsonElement, Type type) {
		T object = null;

		try {
			object = gson.fromJson(jsonElement, type);
		} catch (Exception e) {
		}

		return object;
	}


	public static <T> String createFrom(T object) {
		String json = null;

		try {
			// Returns null on any serialization failure; a null object produces the text "null".
			json = gson.toJson(object);
		} catch (Exception e) {
		}

		return json;
	}


	public static <T> String createFrom(T object, Type type) {
		String json = null;

		try {
			json = gson.toJson(object, type);
		} catch (Exception e) {
		}

		return json;
	}

}
