/*
 * Fills the first premium showroom page from translated strings: a headline, a text and four
 * bullet points. Each string goes through Html.fromHtml, so markup inside a translation shows as
 * styled text. Unlike pages two to five, which share one layout with an image, this page has its
 * own layout and no image.
 */
package de.velverex.messenger.app.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.elvivio.app.BaseFragment;
import de.velverex.messenger.R;
import de.velverex.messenger.app.VelverexMessengerApp;

public class PremiumShowRoomFragment1 extends BaseFragment {


   	@Override
   	public View onCreateView(LayoutInflater inflater, ViewGroup container,
   			Bundle savedInstanceState) {
   		// The app instance is fetched once and reused for all six translation lookups.
   		VelverexMessengerApp app = VelverexMessengerApp.getInstance();
   		// This layout must contain the headline, text and four bullet point views looked up below,
   		// or the casts fail with a null view.
   		View root = inflater.inflate(R.layout.fragment_premium_showroom1, container, false);

   		((TextView) root.findViewById(R.id.textView_headline)).setText(Html.fromHtml(app.getTranslation(R.string.tk_premium_showroom1_headline)));
   		((TextView) root.findViewById(R.id.textView_text)).setText(Html.fromHtml(app.getTranslation(R.string.tk_premium_showroom1_text)));
		((TextView) root.findViewById(R.id.textView_bulletpoint1)).setText(Html.fromHtml(app.getTranslation(R.string.tk_premium_showroom1_bulletpoint1)));
		((TextView) root.findViewById(R.id.textView_bulletpoint2)).setText(Html.fromHtml(app.getTranslation(R.string.tk_premium_showroom1_bulletpoint2)));
		((TextView) root.findViewById(R.id.textView_bulletpoint3)).setText(Html.fromHtml(app.getTranslation(R.string.tk_premium_showroom1_bulletpoint3)));
		((TextView) root.findViewById(R.id.textView_bulletpoint4)).setText(Html.fromHtml(app.getTranslation(R.string.tk_premium_showroom1_bulletpoint4)));

        return root;
   	}
}
