package de.elvivio.content;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ContextHelper {

	/**
	 * @return the activity behind the context, or <code>null</code> for an application or service context
	 */
	public static Activity getActivityFromContext(Context context) {
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}
}
