/*
 * Shows a fixed loading page: the loading layout is inflated and its one text view gets the app's
 * translated text for profiles that are still loading.
 */
package de.velverex.messenger.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.elvivio.app.BaseFragment;
import de.velverex.messenger.R;
import de.velverex.messenger.app.VelverexMessengerApp;

/**
 * Placeholder page shown while the next profiles are loading.
 */
public class LoadingFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// False leaves attaching the view to the fragment manager, which adds the returned root
		// itself.
		View root = inflater.inflate(R.layout.fragment_loading, container, false);
		((TextView) root.findViewById(R.id.textView_loading)).setText(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_info_profile_loading));
		return root;
	}
}
