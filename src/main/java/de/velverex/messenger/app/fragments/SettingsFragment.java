/*
 * Builds a settings screen that shows the translated app version and footer text, a logout action
 * and a notification switch. The view is inflated once in onCreateView, and the fragment itself
 * acts as the click listener for logout and the change listener for the switch, so both callbacks
 * go straight to the app singleton.
 */
package de.velverex.messenger.app.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.elvivio.app.BaseFragment;
import de.velverex.messenger.R;
import de.velverex.messenger.app.LoginActivity;
import de.velverex.messenger.app.VelverexMessengerApp;

public class SettingsFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

		VelverexMessengerApp app = VelverexMessengerApp.getInstance();

		TextView tvVersion = (TextView) rootView.findViewById(R.id.TextView_version);
		TextView tvMadeWithLove = (TextView) rootView.findViewById(R.id.TextView_madeWithLove);

		TextView tvLogout = (TextView) rootView.findViewById(R.id.TextView_logout);
		tvLogout.setText(app.getTranslation(R.string.tk_menu_logout));
		tvLogout.setOnClickListener(this);

		SwitchCompat switchNotifications = (SwitchCompat) rootView.findViewById(R.id.Switch_notifications);

		// The version is read from the package manager; if the package name is not found, the
		// exception is swallowed and the label keeps the text it has from the layout.
		try {
			tvVersion.setText(
					app.getTranslation(R.string.tk_info_appversion)
							+ " " +
							app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName
			);
		} catch (PackageManager.NameNotFoundException e) {
			// intentionally left empty
		}
		tvMadeWithLove.setText(app.getTranslation(R.string.tk_info_madewithlove));

		switchNotifications.setText(app.getTranslation(R.string.tk_notification_settings));
		// The switch is set to the stored value before the listener is attached on the next line,
		// so this first setChecked does not call onCheckedChanged and write the value back.
		switchNotifications.setChecked(VelverexMessengerApp.getInstance().getGCMEnabled());
		switchNotifications.setOnCheckedChangeListener(this);

		return rootView;
	}

	@Override
	public void onClick(View v) {
		// Only the logout view is matched here; a click on any other view sent to this listener
		// does nothing.
		if (v.getId() == R.id.TextView_logout) {
			VelverexMessengerApp.getInstance().logout(getContext(), LoginActivity.class);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		VelverexMessengerApp.getInstance().setGCMEnabled(isChecked);
	}
}
