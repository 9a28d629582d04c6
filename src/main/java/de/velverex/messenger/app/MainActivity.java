/*
 * Top-level screen with a two-page ViewPager, contacts and suggestions, fed by
 * VelverexPagerAdapter and headed by a SlidingTabLayout, plus an options menu for settings, about
 * and logout. onCreate wires the pager, the optional depth transformer and the tab strip, then
 * sets an empty title so onTitleChanged switches the toolbar to its logo. Settings and about open
 * their fragments inside PSMFragmentContainerActivity with slide transitions.
 */
package de.velverex.messenger.app;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import de.elvivio.app.FragmentUtil;
import de.elvivio.widget.SlidingTabLayout;
import de.velverex.messenger.R;
import de.velverex.messenger.app.fragments.AboutFragment;
import de.velverex.messenger.app.fragments.ContactsFragment;
import de.velverex.messenger.app.fragments.SettingsFragment;
import de.velverex.messenger.app.fragments.SuggestionsFragment;

public class MainActivity extends PSMFirstLevelActivity {
    private SlidingTabLayout mSlidingTabLayout;
    private ViewPager mViewPager;
    private VelverexPagerAdapter mAdapter;


    @Override
    protected int getContentLayoutResId() {
        return R.layout.activity_main;
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        // The logo state is decided from each new title before the base class handles it; any
        // non-empty title hides the logo.
        showActionBarTitleLogo(TextUtils.isEmpty(title));
        super.onTitleChanged(title, color);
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

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Menu titles come from the app's translations, not the menu resource, so each item is
        // retitled after inflating.
        this.getMenuInflater().inflate(R.menu.main, menu);
        menu.findItem(R.id.item_settings)
                .setTitle(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_menu_nav_settings));

        menu.findItem(R.id.item_about)
                .setTitle(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_menu_about));

        menu.findItem(R.id.item_logout)
                .setTitle(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_menu_logout));

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Home acts as back while fragments sit on this activity's back stack; only with
                // an empty stack does the base class handle it.
                if (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    this.onBackPressed();
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.item_settings:
                // The fragment's title is the menu item's translated title set in
                // onCreateOptionsMenu; overridePendingTransition applies the same slide pair to
                // the activity switch.
                new FragmentUtil(this.getContext(), R.anim.slide_in_right, R.anim.slide_out_left)
                        .startFragmentAsActivity(SettingsFragment.class,
                                PSMFragmentContainerActivity.class, item.getTitle().toString());
                this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case R.id.item_about:
                new FragmentUtil(this.getContext(), R.anim.slide_in_right, R.anim.slide_out_left)
                        .startFragmentAsActivity(AboutFragment.class,
                                PSMFragmentContainerActivity.class, item.getTitle().toString());
                this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case R.id.item_logout:
                this.performLogout();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void performLogout() {
        // Delegated entirely to the app object, which gets this activity and LoginActivity.class.
        VelverexMessengerApp.getInstance().logout(this, LoginActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the ViewPager and set it's PagerAdapter so that it can display items
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // The depth transformer is installed only on API 17 (JELLY_BEAN_MR1) and above; older
        // devices keep the default slide.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mViewPager.setPageTransformer(true, new DepthPageTransformer());

        }

        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);

        mAdapter = new VelverexPagerAdapter(this.getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mSlidingTabLayout.setNoDivider(true);


        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.velverex_text_white));
        mSlidingTabLayout.setSelectedIndicatorThicknessInPixels(
                (int)getResources().getDimension(R.dimen.tab_accent_height));
        mSlidingTabLayout.setCustomTabView(R.layout.pager_header, R.id.tvHeader);
        mSlidingTabLayout.setSameWidthTabs(true);
        mSlidingTabLayout.setViewPager(mViewPager);

        // An empty title shows the toolbar logo instead
        this.setTitle("");
    }


    public  void selectPage(int index) {
        // Jumps straight to the page without a scroll animation; 0 is contacts, 1 is suggestions.
        mViewPager.setCurrentItem(index, false);
    }


    /**
     * Fixed two-page adapter. As a FragmentStatePagerAdapter it may destroy off-screen fragments
     * and call getItem again, and each call builds a new fragment instance.
     */
    class VelverexPagerAdapter extends FragmentStatePagerAdapter {

        public VelverexPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(final int position) {
            return position == 0 ?
                    Fragment.instantiate(MainActivity.this.getContext(), ContactsFragment.class.getName()) :
                    Fragment.instantiate(MainActivity.this.getContext(), SuggestionsFragment.class.getName());
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            // Titles follow the same mapping as getItem: the translated messages label for 0, the
            // translated pvl label for any other position.
            return position == 0 ?
                    VelverexMessengerApp.getInstance().getTranslation(R.string.tk_menu_nav_messages) :
                    VelverexMessengerApp.getInstance().getTranslation(R.string.tk_menu_nav_pvl);
        }


    }





    public class DepthPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                // Resets values a page may still carry from the right-hand branch, since a page
                // moves through positions and keeps its last transform.
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
                // At position 0.5 the page has alpha 0.5, is shifted half its width to the left
                // and is scaled to 0.75 + 0.25 × 0.5 = 0.875; at position 1 it reaches alpha 0 and
                // scale 0.75.
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }
}
