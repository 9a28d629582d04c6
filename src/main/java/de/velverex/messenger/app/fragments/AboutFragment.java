/*
 * Shows three tappable labels for the imprint, conditions and privacy pages, with text from the
 * app's translation lookup. Tapping one opens a WebViewFragment inside a
 * PSMFragmentContainerActivity. It passes the matching URL string resource under "string_url" and
 * uses the same translated text as the title. onCreateView and onClick share only the three view
 * ids, which the switch maps back to a URL and title.
 */
package de.velverex.messenger.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.elvivio.app.BaseFragment;
import de.elvivio.app.FragmentUtil;
import de.velverex.messenger.R;
import de.velverex.messenger.app.PSMFragmentContainerActivity;
import de.velverex.messenger.app.VelverexMessengerApp;

public class AboutFragment extends BaseFragment implements View.OnClickListener {

    public AboutFragment() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        VelverexMessengerApp app = VelverexMessengerApp.getInstance();

        TextView tvImprint = (TextView) rootView.findViewById(R.id.TextView_imprint);
        TextView tvConditions = (TextView) rootView.findViewById(R.id.TextView_conditions);
        TextView tvPrivacy = (TextView) rootView.findViewById(R.id.TextView_privacy);

        tvImprint.setText(app.getTranslation(R.string.tk_imprint));
        tvConditions.setText(app.getTranslation(R.string.tk_conditions));
        tvPrivacy.setText(app.getTranslation(R.string.tk_privacy));

        // The fragment is the single listener for all three labels, so onClick has to tell them
        // apart by the clicked view's id.
        tvImprint.setOnClickListener(this);
        tvConditions.setOnClickListener(this);
        tvPrivacy.setOnClickListener(this);

        return rootView;
    }


    @Override
    public void onClick(View v) {
        VelverexMessengerApp app = VelverexMessengerApp.getInstance();
        Bundle args = new Bundle();
        String title;

        switch (v.getId()) {
            case R.id.TextView_imprint:
                args.putString("string_url", getString(R.string.imprint_url));
                title = app.getTranslation(R.string.tk_imprint);
                break;

            case R.id.TextView_conditions:
                args.putString("string_url", getString(R.string.conditions_url));
                title = app.getTranslation(R.string.tk_conditions);
                break;

            case R.id.TextView_privacy:
                args.putString("string_url", getString(R.string.privacy_url));
                title = app.getTranslation(R.string.tk_privacy);
                break;

            // Any other id opens nothing, and returning here keeps the start call from running
            // with an unset title.
            default:
                return;
        }

        // The new screen slides in from the right while the current one slides out to the left.
        new FragmentUtil(getContext(), R.anim.slide_in_right, R.anim.slide_out_left).startFragmentAsActivity(WebViewFragment.class, PSMFragmentContainerActivity.class, title, args);
    }
}
