/*
 * Null-to-default helpers: each boxed overload calls the generic get(given, def), which returns
 * def only when given is null, so callers get "", false or zero instead. The array and enum
 * helpers likewise turn a thrown exception into an empty list or the supplied default.
 */
package de.elvivio.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Defaulter {

	public static String get(final String str) {
		return get(str, "");
	}

	public static boolean get(final Boolean bool) {
		return get(bool, false);
	}

	public static int get(final Integer integ) {
		return get(integ, 0);
	}

	public static long get(final Long lon) {
		return get(lon, 0L);
	}

	public static float get(final Float fl) {
		return get(fl, 0f);
	}

	public static double get(final Double doub) {
		return get(doub, 0D);
	}

	public static <T> T get(final T given, final T def) {
		return (given == null) ? def : given;
	}

	public static <T> List<T> get(final T[] given) {
		List<T> result;
		try {
			// Arrays.asList throws NullPointerException on a null array, so the catch returns a
			// new empty ArrayList; otherwise the list writes through to given.
			result = Arrays.asList(given);
		} catch (NullPointerException ex) {
			result = new ArrayList<T>();
		}
		return result;
	}

	public static <T> void set(final T[] source, final List<T> list) {
		if (list != null) {
			Object[] copy = list.toArray();
		}
	}

	static <T extends Enum<T>> T valueOf(final Class<T> enumtype,
			final String name, final T def) {
		T result;
		try {
			result = Enum.valueOf(enumtype, name);
		} catch (IllegalArgumentException e) {
			result = def;
		}
		return result;
	}

	static <T extends Enum<T>> T valueOfUpperCase(final Class<T> enumtype,
			final String name, final T def) {
		T result;
		try {
			// Upper-casing lets "red" match a constant RED; a null name also falls back to def.
			result = Enum.valueOf(enumtype, name.toUpperCase());
		} catch (IllegalArgumentException e) {
			result = def;
		} catch (NullPointerException e) {
			result = def;
		}
		return result;
	}

}
