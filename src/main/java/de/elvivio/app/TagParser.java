package de.elvivio.app;

import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A tag parser for views. This is primary for internal use.
 * 
 * @see View
 * @see View#setTag(Object)
 */
public class TagParser {
	private View v;

	/**
	 * C'tor. The parameter can be <code>null</code>, but in this case you will get a {@link NullPointerException} at using the methods.
	 * 
	 * @param v
	 *            your view
	 */
	public TagParser(View v) {
		this.v = v;
	}

	/**
	 * Get a value from the referenced view tag.
	 * 
	 * @param key
	 *            your key
	 * @return the value or <code>null</code> if key >not found.
	 */
	public String getValue(String key) {
		return getTagMap().get(key);
	}

	/**
	 * Set a value in the referenced view.
	 * 
	 * @param key
	 *            your key
	 * @param value
	 *            the value to set
	 */
	public void setValue(String key, String value) {
		Map<String, String> map = getTagMap();
		map.put(key, value);
		writeTagMap(map);
	}
	/**
	 * Write the map into the view as view tag.
	 * @param map the map to write
	 */
	public void writeTagMap(Map<String, String> map) {
		// The output format is "k1=v1;k2=v2". Order follows HashMap iteration, and keys or values
		// must not contain ";" or "=" if they are to read back unchanged.
		boolean first = true;
		StringBuilder builder = new StringBuilder();
		Set<Map.Entry<String, String>> set = map.entrySet();
		for (Map.Entry<String, String> entry : set) {
			if (!first) {
				builder.append(";");
			}
			builder.append(entry.getKey() + "=" + entry.getValue());
			first = false;
		}
		// This replaces the whole tag, so any non-String tag is lost.
		v.setTag(builder.toString());
	}
	/**
	 * Parses a view-tag and returns a map. The tag has to be of type {@link String} and is parsed by semicolon (=<code>;</code>) and equal signs (<code>=</code>). If the value is absent it will be set to an empty string.
	 * @return the parsed map of the view tag
	 */
	public Map<String, String> getTagMap() {
		Map<String, String> map = new HashMap<String, String>();

		Object o = v.getTag();
		// A missing or non-String tag yields an empty map.
		if (o instanceof String) {
			String[] entries = ((String) o).split(";");
			for (String s : entries) {
				// "a=b=c" yields a→"b" and drops the rest. "font=" and "font" both yield "font"→""
				// because split() drops trailing empty strings.
				String[] values = s.split("=");
				if (values.length > 0) {
					String key = values[0];
					map.put(key, values.length > 1 ? values[1] : "");
				}
			}
		}

		return map;
	}

}
