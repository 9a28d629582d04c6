/*
 * Shows an indefinite offline Snackbar in the activity while no network is connected, and
 * dismisses it once connectivity returns. onResume and onReceive both combine the live network
 * state with the app-wide shouldShowConnectivitySnackbar flag and pass the answer to showSnackbar.
 * A user swipe or close tap clears that flag, and only a later online broadcast sets it again.
 */
package de.velverex.messenger.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import de.elvivio.app.AppBaseActivity;
import de.elvivio.view.ViewUtils;
import de.velverex.messenger.R;
import de.velverex.messenger.app.VelverexMessengerApp;

public class ConnectionReceiver extends BroadcastReceiver {

	/**
	 * Activity whose content view hosts the Snackbar; when it is null, showSnackbar can still
	 * dismiss but never shows anything.
	 */
	private final AppBaseActivity activity;

	/**
	 * Last Snackbar created, kept so a later hide can dismiss it; it stays null until the first
	 * show.
	 */
	private Snackbar snack;

	public ConnectionReceiver(AppBaseActivity activity) {
		this.activity = activity;
	}

	public void onResume() {
		// Recomputes visibility from the current state each time the activity resumes.
		showSnackbar(VelverexMessengerApp.getInstance().shouldShowConnectivitySnackbar && !isOnline(activity));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean isOnline = isOnline(context);

		// re-enable the snackbar once the user is back online
		if (isOnline) {
			VelverexMessengerApp.getInstance().shouldShowConnectivitySnackbar = true;
		}
		boolean showSnackbar = VelverexMessengerApp.getInstance().shouldShowConnectivitySnackbar && !isOnline;
		showSnackbar(showSnackbar);
	}

	private void showSnackbar(boolean show) {

		// Hiding does nothing if no Snackbar has been shown yet.
		if (!show) {
			if (snack != null) {
				snack.dismiss();
			}
		} else {
			if (activity != null) {
				// search for a suited view to show the snackbar in: CoordinatorLayout
				// if none is found, take root view
				View v = ViewUtils.findViewByCondition(activity.getContentView(), new ViewUtils.ViewCondition() {
					@Override
					public boolean isTrue(View view, Object... params) {
						return view instanceof CoordinatorLayout;
					}
				});
				if (v == null) {
					v = activity.getContentView();
				}

				String text = VelverexMessengerApp.getInstance().getTranslation(R.string.tk_generic_offline_error);

				// LENGTH_INDEFINITE keeps the bar up until code or the user dismisses it.
				snack = Snackbar.make(v, text, Snackbar.LENGTH_INDEFINITE);
				TextView actionTextView = ((TextView) snack.getView().findViewById(R.id.snackbar_action));

				// show a close icon in the action view; the action itself does nothing
				actionTextView
						.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_navigation_close, 0);
				// The action view appears only when an action is set, so a blank label carries the
				// close icon. Snackbar dismisses itself on an action click, which reaches
				// onDismissed as DISMISS_EVENT_ACTION.
				snack.setAction(" ", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
				snack.setCallback(new Snackbar.Callback() {
					@Override
					public void onDismissed(Snackbar snackbar, int event) {
						switch (event) {
						// Only user-driven dismissals clear the flag; dismiss() from
						// showSnackbar(false) does not, so the bar comes back on the next offline
						// state.
						case DISMISS_EVENT_SWIPE:
						case DISMISS_EVENT_ACTION:
							// manual dismissing: never show again
							VelverexMessengerApp.getInstance().shouldShowConnectivitySnackbar = false;
							break;
						}
						super.onDismissed(snackbar, event);
					}

					@Override
					public void onShown(Snackbar snackbar) {
						super.onShown(snackbar);
					}
				});

				snack.show();
			}
		}
	}

	private boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo returns null, which counts as offline.
		return netInfo != null && netInfo.isConnected();
	}

}
