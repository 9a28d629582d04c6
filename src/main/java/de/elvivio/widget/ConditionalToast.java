package de.elvivio.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * A Toast that is only shown when the condition given at construction is true.
 */
public class ConditionalToast extends Toast {
	private final boolean mCondition;

	public ConditionalToast(Context context, boolean condition) {
		super(context);
		mCondition = condition;
		// Borrows the standard text layout, so that setText() works on this toast.
		setView(Toast.makeText(context, "", Toast.LENGTH_SHORT).getView());
	}

	@Override
	public void show() {
		if (mCondition) {
			super.show();
		}
	}
}
