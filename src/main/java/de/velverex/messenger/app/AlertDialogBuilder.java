package de.velverex.messenger.app;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import de.velverex.messenger.R;

/**
 * Alert dialog builder that uses the app alert theme unless the caller passes another theme.
 */
public class AlertDialogBuilder extends AlertDialog.Builder {

	/** Context */
	private Context context;


	/**
	 * Every dialog built this way uses AppTheme_AlertDialog.
	 */
	public AlertDialogBuilder(Context context) {
		this(context, R.style.AppTheme_AlertDialog);
	}

	/**
	 * Creates a new builder using the given {@link Context} and theme
	 */
	public AlertDialogBuilder(Context context, int theme) {
		super(context, theme);

		this.context = context;
	}


	@Override
	public AlertDialog create() {
        return super.create();
    }
}
