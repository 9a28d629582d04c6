/*
 * Parses dates with a SimpleDateFormat pattern after turning each literal "Z" in the input into
 * "+0000", so a UTC designator reads as a zero offset.
 */
package de.elvivio.text;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class Iso8601DateFormat extends SimpleDateFormat{
	private static final long serialVersionUID = 1274062545210653344L;

	public Iso8601DateFormat(String format) {
		super(format);
	}
	
	public Iso8601DateFormat(String format, Locale loc) {
		super(format,loc);
	}
	
	@Override
	public Date parse(String string) throws ParseException {
		// replace changes every Z in the string, and a null string throws before the superclass
		// runs.
		return super.parse(string.replace("Z", "+0000"));
	}
	
}
