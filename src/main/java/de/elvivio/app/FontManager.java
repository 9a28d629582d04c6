package de.elvivio.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

/**
 * A static global (singleton pattern) manager for using custom fonts in an easy way. We use this for accessing the correct font files depending on fonts and styles (bold or italic or both).<br>
 * <br>
 * The cache is preserved globally for the app and will be read from external assets only once.
 */
public class FontManager {
	/**
	 * The default map key for the default global app font.
	 */
	public final static transient String DEFAULT_FONT = "default";
	/**
	 * The instance is created when the class loads, so getInstance() never returns null and the
	 * default font is registered before any lookup.
	 */
	private static FontManager _singleton = new FontManager();

	/**
	 * The font cache. We don't want to load fonts from assets every time.
	 */
	private final HashMap<String, Typeface> fontCache = new HashMap<String, Typeface>();

	/**
	 * A mapping for fonts depending on font names, bold and italic. You have to call {@link #registerSingleFont(String, String, String)} for font names.
	 */
	private final HashMap<String, String> fontMapping = new HashMap<String, String>();

	private FontManager() {
		// init() runs inside the constructor, so the default Roboto variants are mapped before the
		// first call to getInstance().
		init();
		_singleton = this;
	}

	/**
	 * Get the global singleton
	 * 
	 * @return the singleton
	 */
	public static FontManager getInstance() {
		return _singleton;
	}

	private void init() {
		// default font
		registerFont(DEFAULT_FONT, "fonts/roboto/Roboto-Regular.ttf", "fonts/roboto/Roboto-Bold.ttf", "fonts/roboto/Roboto-Italic.ttf", "fonts/roboto/Roboto-BoldItalic.ttf");
	}

	/**
	 * Register a single font by name. The {@link #registerFont(String, String, String, String, String)} method is for registering all possible font variations in one call.<br>
	 * <br>
	 * If you register external fonts, you also need to unregister them after using that dynamically registered fonts manually!
	 * 
	 * @param fontName
	 *            font name, must not be <code>null</code>; use {@link #DEFAULT_FONT} for the default font
	 * @param postFix
	 *            e.g. <code>-bold</code>, can be <code>null</code>
	 * @param path
	 *            the path in the assets folder - if you want to unregister a font, use <code>null</code> as path!
	 */
	@SuppressLint("DefaultLocale")
	private void registerSingleFont(String fontName, String postFix, String path) {
		// Keys are stored in lower case and getMappedFontPath() lowercases too, so lookups ignore
		// case. For example "Default" with "-Bold" gives "default-bold".
		String key = fontName.toLowerCase() + (postFix != null ? postFix.toLowerCase() : "");
		if (path != null) {
			fontMapping.put(key, path);
		} else {
			fontMapping.remove(key);
		}
	}

	/**
	 * Use this method to register all used font variations in one method call
	 * 
	 * @param fontName
	 *            the font to register, must not be <code>null</code>; use {@link #DEFAULT_FONT} for the default font
	 * @param pathRegular
	 *            the regular path in the assets folder
	 * @param pathBold
	 *            the bold path in the assets folder
	 * @param pathItalic
	 *            the italic path in the assets folder
	 * @param pathBoldItalic
	 *            the bold italic path in the assets folder
	 * @see #registerSingleFont(String, String, String)
	 */
	public void registerFont(String fontName, String pathRegular, String pathBold, String pathItalic, String pathBoldItalic) {
		// The postfixes must match the order getMappedFontPath() builds keys in: bold before
		// italic, giving "-bold-italic". A null path removes that variant.
		registerSingleFont(fontName, null, pathRegular);
		registerSingleFont(fontName, "-bold", pathBold);
		registerSingleFont(fontName, "-italic", pathItalic);
		registerSingleFont(fontName, "-bold-italic", pathBoldItalic);
	}

	/**
	 * Get the font for the passed name and typeface. This is primary for internal use.
	 * 
	 * @param fontName
	 *            requested font name, can be <code>null</code> for the default font
	 * @param context
	 *            current {@link Context}
	 * @param tf
	 *            current {@link Typeface} - this can be bold or italic or bold and italic
	 * @return the correct {@link Typeface}, which you can use for {@link TextView#setTypeface(Typeface)}
	 * @see #getMappedFontPath(String, Typeface)
	 */
	public Typeface getRegisteredFont(String fontName, Context context, Typeface tf) {
		String path = getMappedFontPath(fontName, tf);
		return getTypefaceFromAssets(context.getAssets(), tf, path);
	}

	@SuppressLint("DefaultLocale")
	private String getMappedFontPath(String fontName, Typeface tf) {
		// map font names
		String key;
		if (fontName != null) {
			key = fontName;
		} else {
			key = DEFAULT_FONT;
		}

		// bold and italic
		if (tf != null) {
			// Bold is appended before italic so a bold italic face looks up "<name>-bold-italic",
			// which is how registerFont() stores it.
			if (tf.isBold()) {
				key += "-bold";
			}
			if (tf.isItalic()) {
				key += "-italic";
			}
		}

		// get path from key
		String path = fontMapping.get(key.toLowerCase());

		return path;
	}

	private Typeface getTypefaceFromAssets(AssetManager mgr, Typeface org, String path) {
		// Only successfully loaded faces are cached. A failed load returns Typeface.DEFAULT
		// without caching it, so the asset is tried again on the next call.
		synchronized (fontCache) {
			Typeface tf = fontCache.get(path);
			try {
				if (tf == null) {
					try {
						tf = Typeface.createFromAsset(mgr, path);
						if (tf != null) {
							fontCache.put(path, tf);
						}
					} catch (Exception e) {
						tf = Typeface.DEFAULT;
					}
				}
			} finally {
				// The finally block means callers never receive null.
				if (tf == null) {
					tf = Typeface.DEFAULT;
				}
			}

			return tf;
		}
	}

	/**
	 * Iterate over all child views and replace fonts where needed. The variant of this method {@link #overrideFonts(Context, View, String, boolean)} does not override the font but uses the assigned font to get the correct and requested font variation.
	 * 
	 * @param context
	 *            your context
	 * @param v
	 *            the current view
	 */
	public void overrideFonts(Context context, View v) {
		// With no font name, each TextView uses the name in its "font" tag entry, or the default
		// font if there is none, and keeps its bold and italic style.
		overrideFonts(context, v, null, true);
	}

	/**
	 * Iterate over all child views and replace fonts where needed.
	 * 
	 * @param context
	 *            your context
	 * @param v
	 *            the current view
	 * @param fontName
	 *            the font to render, can be <code>null</code>. If you use a font name, the font viriations are requested. If this parameter is <code>null</code>, you menu call this method with the default font - it will request the correct font variations where needed.
	 * @param preserveStyle
	 *            if <code>true</code>, bold and italic styles are preserved. If you want to use <b>only</b> the font name you may want to set this parameter to <code>false</code>.
	 */
	public void overrideFonts(Context context, View v, String fontName, boolean preserveStyle) {
		try {
			if (context != null) {
				if (v instanceof ViewGroup) {
					ViewGroup vg = (ViewGroup) v;
					for (int i = 0; i < vg.getChildCount(); i++) {
						View child = vg.getChildAt(i);
						// The name is passed down unchanged. When it is null, each child resolves
						// its own name from its own tag.
						overrideFonts(context, child, fontName, preserveStyle);
					}
				} else if (v instanceof TextView) {
					TextView tv = (TextView) v;
					Typeface tf = tv.getTypeface();

					TagParser parser = new TagParser(v);
					if (fontName == null) {
						// This reassigns only this call's parameter, so sibling views are not
						// affected by this view's tag.
						fontName = parser.getValue("font");
					} else {
						// The name is stored in the view tag so later calls with a null name reuse
						// it.
						parser.setValue("font", fontName);
					}

					// Passing null as the style selects the regular variant.
					String path = getMappedFontPath(fontName, preserveStyle ? tf : null);
					tf = getTypefaceFromAssets(context.getAssets(), tf, path);

					if (tf != null) {
						tv.setTypeface(tf);
					}
				}
			}
		} catch (Exception e) {
			// any failure is only printed, not rethrown
			e.printStackTrace();
		}
	}

}
