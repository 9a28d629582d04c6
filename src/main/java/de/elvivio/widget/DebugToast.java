/*
 * A ConditionalToast built from a context, with false as its second argument.
 */
package de.elvivio.widget;

import android.content.Context;

public class DebugToast extends ConditionalToast {
	public DebugToast(Context context) {
		super(context, false);
	}
}
