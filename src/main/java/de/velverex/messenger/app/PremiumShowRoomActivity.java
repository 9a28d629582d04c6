/*
 * Shows five premium feature pages in a ViewPager linked to a page indicator, with a translated
 * screen title and button text. Each button tap opens a newly built premium dialog. The layout and
 * custom toolbar ids reach the superclass through the overrides at the end.
 */
package de.velverex.messenger.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.viewpagerindicator.PageIndicator;

import de.velverex.messenger.R;
import de.velverex.messenger.app.fragments.PremiumShowRoomFragment1;
import de.velverex.messenger.app.fragments.PremiumShowRoomFragment2;
import de.velverex.messenger.app.fragments.PremiumShowRoomFragment3;
import de.velverex.messenger.app.fragments.PremiumShowRoomFragment4;
import de.velverex.messenger.app.fragments.PremiumShowRoomFragment5;
import de.velverex.messenger.ui.PremiumDialogBuilder;

/**
 * Pages through the premium features and offers the way to the pay wall.
 */
public class PremiumShowRoomActivity extends PSMSecondLevelActivity {

	private static final String ORIGIN = "fromShowroom";
	private static final int PAGE_COUNT = 5;

	public static void start(Context context) {
		Intent intent = new Intent(context, PremiumShowRoomActivity.class);
		// Starting an activity from a context that is not an activity, such as the application or
		// a service, requires FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VelverexMessengerApp app = VelverexMessengerApp.getInstance();
		setTitle(app.getTranslation(R.string.tk_premium_teaser_headline));

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		// FragmentPagerAdapter keeps created fragments in the fragment manager, so getItem runs
		// only for pages that do not exist yet.
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				switch (position) {
					case 0: return new PremiumShowRoomFragment1();
					case 1: return new PremiumShowRoomFragment2();
					case 2: return new PremiumShowRoomFragment3();
					case 3: return new PremiumShowRoomFragment4();
					// The default case covers position 4 and anything higher, so PAGE_COUNT must
					// stay in step with the number of cases.
					default: return new PremiumShowRoomFragment5();
				}
			}

			@Override
			public int getCount() {
				return PAGE_COUNT;
			}
		});
		((PageIndicator) findViewById(R.id.indicator)).setViewPager(pager);

		Button button = (Button) findViewById(R.id.button_premium);
		button.setText(app.getTranslation(R.string.tk_premium_banner));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog receives ORIGIN as its origin argument and null as its third
				// argument.
				new PremiumDialogBuilder(getContext(), ORIGIN, null).create().show();
			}
		});
	}

	@Override
	protected int getContentLayoutResId() {
		return R.layout.activity_premium_showroom;
	}

	@Override
	protected int getToolbarId() {
		return R.id.customToolbar;
	}

	@Override
	public int getCustomToolbarTitleResId() {
		return R.id.actionbar_title;
	}

	@Override
	public int getCustomToolbarLogoResId() {
		return R.id.toolbar_logo;
	}
}
