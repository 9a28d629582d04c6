/*
 * Fills the fifth premium showroom page: a translated headline and text shown as HTML-styled text,
 * and the fifth showroom image. It reuses the layout shared by pages two to four.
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

public class PremiumShowRoomFragment5 extends BaseFragment {


   	@Override
   	public View onCreateView(LayoutInflater inflater, ViewGroup container,
   			Bundle savedInstanceState) {
   		VelverexMessengerApp app = VelverexMessengerApp.getInstance();
   		// Same layout as pages two to four; the three views below must exist in it.
   		View root = inflater.inflate(R.layout.fragment_premium_showroom2345, container, false);

   		((TextView) root.findViewById(R.id.textView_headline)).setText(Html.fromHtml(app.getTranslation(R.string.tk_premium_showroom5_headline)));
   		((TextView) root.findViewById(R.id.textView_text)).setText(Html.fromHtml(app.getTranslation(R.string.tk_premium_showroom5_text)));
		((ImageView) root.findViewById(R.id.imageView_showroom)).setImageResource(R.drawable.img_showroom_5);

        return root;
   	}
}
