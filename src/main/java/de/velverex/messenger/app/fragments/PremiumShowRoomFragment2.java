/*
 * Fills the second premium showroom page: a translated headline and text, parsed with
 * Html.fromHtml so markup renders as styling, plus a fixed drawable. The layout is shared with
 * pages three to five, which differ only in their translation keys and image.
 */
package de.velverex.messenger.app.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvivio.app.BaseFragment;
import de.velverex.messenger.R;
import de.velverex.messenger.app.VelverexMessengerApp;

public class PremiumShowRoomFragment2 extends BaseFragment {


   	@Override
   	public View onCreateView(LayoutInflater inflater, ViewGroup container,
   			Bundle savedInstanceState) {
   		VelverexMessengerApp app = VelverexMessengerApp.getInstance();
   		// Shared layout for pages two to five; each fills the same three views.
   		View root = inflater.inflate(R.layout.fragment_premium_showroom2345, container, false);

   		((TextView) root.findViewById(R.id.textView_headline)).setText(Html.fromHtml(app.getTranslation(R.string.tk_premium_showroom2_headline)));
   		((TextView) root.findViewById(R.id.textView_text)).setText(Html.fromHtml(app.getTranslation(R.string.tk_premium_showroom2_text)));
		((ImageView) root.findViewById(R.id.imageView_showroom)).setImageResource(R.drawable.img_showroom_2);

        return root;
   	}
}
