/*
 * Lets the user swipe through the shared suggestion list, one ProfileFragment per suggestion, with
 * an optional trailing loading page that fetches the next batch when it is built. The adapter
 * attaches itself to SuggestionListAdapter.sharedDataSet, and onDestroy detaches it again.
 * Selecting a page, by swiping or once from onPostCreate, does several things: it records the
 * index as the activity result, updates the title and reports the visit to the server. It also
 * matches the toolbar and status bar alpha to that fragment's scroll position and feeds the
 * fragment's rights to the send button. Rights from other fragments are dropped, and
 * composeMessage writes to the suggestion on the current page.
 */
package de.velverex.messenger.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import de.elvivio.adapter.AdapterDataSet;
import de.elvivio.app.ActivityStarter;
import de.elvivio.graphics.MetricUtils;
import de.elvivio.http.APIResultHandler;
import de.elvivio.http.HttpResult;
import de.elvivio.http.HttpTask;
import de.elvivio.json.JsonUtils;
import de.velverex.messenger.R;
import de.velverex.messenger.adapter.DoubleAdapterDataSet;
import de.velverex.messenger.adapter.SuggestionListAdapter;
import de.velverex.messenger.api.ApiCalls;
import de.velverex.messenger.app.fragments.LoadingFragment;
import de.velverex.messenger.app.fragments.ProfileFragment;
import de.velverex.messenger.model.Rights;
import de.velverex.messenger.model.Suggestion;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfilePagerActivity extends ProfileActivity {

    /**
     * Page to open first, read in onPostCreate; it defaults to 0.
     */
    public static final String EXTRA_PVL_INDEX = "int_index";
    public static final String EXTRA_PVL_SER = "ser_PVL";

    /**
     * Whether the pager starts with a trailing loading page; each later batch response updates
     * this inside the adapter.
     */
    public static final String EXTRA_PVL_LOAD_MORE = "bool_loadMore";

    /**
     * Preference key for the one-time coach mark; showCoachMark reads it with a default of true.
     */
    private static final String PREFS_BOOL_SHOW_COACH_MARK = "bool_showProfilePagerCoachMark";

    private ProfilePagerAdapter mAdapter;
    private Fragment mCurrentFragment;
    private ViewPager mViewPager;

    @Override
    public int getContentLayoutResId() {
        return R.layout.activity_profile_pager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showCoachMark();

        mTitleView = (TextView) findViewById(R.id.textView_title);
        mFab = (FloatingActionButton) findViewById(R.id.fab_send_message);
        mFab.setEnabled(false);
        mFab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.velverex_gray)));
        // Pages index straight into SuggestionListAdapter.sharedDataSet, the same list that
        // selectPage, composeMessage and getContactChiffre read by position.
        mAdapter = new ProfilePagerAdapter(getSupportFragmentManager(), SuggestionListAdapter.sharedDataSet, getIntent().getBooleanExtra(EXTRA_PVL_LOAD_MORE, false));
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // Two pages on each side are built ahead, so the loading page, and with it the next fetch,
        // is created once the user is within two pages of the end. With 20 suggestions, reaching
        // page 18 builds page 20.
        mViewPager.setOffscreenPageLimit(2);
        // Passing true reverses the drawing order of pages; ZoomOutPageTransformer shrinks pages
        // as they slide.
        mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                selectPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mViewPager.setAdapter(mAdapter);
    }

    @Override
    protected void composeMessage() {
        // Same send-only compose flow as the base class, but for the suggestion on the current
        // page. On success the screen ends with RESULT_OK, which is -1 and so cannot be confused
        // with the page indexes that selectPage stores as result codes.
        final Bundle args = new Bundle();
        int position = mViewPager.getCurrentItem();
        // The trailing loading page has no contact to write to.
        if (position >= SuggestionListAdapter.sharedDataSet.size()) {
            return;
        }
        args.putString("json_contact", JsonUtils.createFrom(SuggestionListAdapter.sharedDataSet.get(position)));
        args.putBoolean("bool_only_send", true);

        ComposeTextMessageActivity.start(this, null, args, new ActivityStarter.OnActivityResultCallback() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (Activity.RESULT_OK == resultCode) {
                    Toast.makeText(getContext(), VelverexMessengerApp.getInstance().getTranslation(R.string.tk_profile_msg_success), Toast.LENGTH_LONG).show();
                    Toast.makeText(getContext(), VelverexMessengerApp.getInstance().getTranslation(R.string.tk_profile_add_success), Toast.LENGTH_LONG).show();
                    setResult(RESULT_OK);
                    finish(); // close profile screen if message was sent
                }
            }
        });
    }

    @Override
    protected String getContactChiffre() {
        // Any failure, such as the current item being the loading page past the end of the list,
        // leaves the chiffre null for the premium dialog.
        String chiffre = null;
        try {
            chiffre = SuggestionListAdapter.sharedDataSet.get(mViewPager.getCurrentItem()).getChiffre();
        }
        catch (Exception e) {
        }
        return chiffre;
    }

    private synchronized void showCoachMark() {
        VelverexMessengerApp app = VelverexMessengerApp.getInstance();
        if (app.loadData(PREFS_BOOL_SHOW_COACH_MARK, Boolean.class, true)) {
            // The flag is written false before the dialog is shown, so the dialog appears only
            // while the stored flag is still true, however it gets closed.
            app.storeData(PREFS_BOOL_SHOW_COACH_MARK, false);

            final AppCompatDialog dialog = new AppCompatDialog(this, R.style.AppTheme_CoachMark);
            dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xcc000000));
            dialog.setContentView(R.layout.dialog_coachmark_profile);
            // Touching outside the dialog or tapping the full-screen master view both dismiss it.
            dialog.setCanceledOnTouchOutside(true);

            View masterView = dialog.findViewById(R.id.coach_mark_master_view);
            masterView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the adapter attached in the ProfilePagerAdapter constructor, so the shared static
        // list no longer reaches this destroyed pager.
        SuggestionListAdapter.sharedDataSet.attach(null);
    }

    private void selectPage(final int position) {
        // Positions at or past the list size are the loading page, which has no profile, title or
        // rights, so nothing changes for it.
        if (position < SuggestionListAdapter.sharedDataSet.size()) {
            // The result code becomes the index of the last profile page selected, until a
            // successful send replaces it with RESULT_OK.
            setResult(position);
            mTitleView.setText(mAdapter.getPageTitle(position));
            mFab.show();
            String chiffre = SuggestionListAdapter.sharedDataSet.get(position).getChiffre();

            // The visit is reported only for unvisited suggestions, and the local flag is set only
            // after an OK status, so a failed call is tried again on the next selection.
            // modify(position) tells the list that this entry changed.
            if (!SuggestionListAdapter.sharedDataSet.get(position).isVisited()) {
                observeTask(new ApiCalls().setProfileVisitedAt(new APIResultHandler<Void>() {

                    @Override
                    public void done(int httpStatusCode, Void result, Throwable e) {
                        if (HttpResult.isStatusOK(httpStatusCode)) {
                            SuggestionListAdapter.sharedDataSet.get(position).setVisited(true);
                            SuggestionListAdapter.sharedDataSet.modify(position);
                        }
                    }
                }, chiffre, "PROFILE_TAB"));
            }

            // findItem returns null for the loading page and for pages not built or already
            // destroyed, so the instanceof check skips those too.
            Fragment frag = mAdapter.findItem(position);
            if (frag instanceof ProfileFragment) {
                mCurrentFragment = frag;
                CardView cardHeader = (CardView) frag.getView().findViewById(R.id.card_header);
                NestedScrollView sv = (NestedScrollView) frag.getView().findViewById(R.id.scrollView_profile);
                int t = sv.getScrollY();

                // The fade runs over the header's height minus the toolbar height and 25 dp. For
                // example, a 600 px card, a 150 px toolbar and 50 px for 25 dp give a headerHeight
                // of 400, and a scrollY of 100 then gives ratio 0.25 and alpha 63.
                int headerHeight = cardHeader.getHeight() - getSupportActionBar().getHeight() - MetricUtils.dpToPx(25);
                t = Math.min(Math.max(t, 0), headerHeight);

                float ratio = (float) t / headerHeight;
                int newAlpha = (int) (255 * ratio);

                getActionBarBackgroundDrawable().setAlpha(newAlpha);
                getStatusBarBackgroundDrawable().setAlpha(newAlpha);
                getTitleView().setAlpha(ratio);

                // Re-applies this page's stored rights, so the button matches the new page even
                // when its rights were loaded while it was off-screen.
                onRightsLoaded(frag, ((ProfileFragment) frag).getRights());
            }
        }
    }

    @Override
    public void onRightsLoaded(Fragment fragment, Rights rights) {
        // Rights can arrive before the first selectPage, or after a data change has rebuilt the
        // pages, so the current fragment is looked up here.
        if (mCurrentFragment == null || !mCurrentFragment.isAdded()) {
            int currentItem = mViewPager.getCurrentItem();
            mCurrentFragment = mAdapter.findItem(currentItem);
        }
        // Only rights from the fragment on screen reach the button; neighbors built off-screen
        // load their rights too and would otherwise overwrite its state.
        if (fragment.equals(mCurrentFragment)) {
            super.onRightsLoaded(fragment, rights);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        int pageIndex = this.getIntent().getIntExtra(EXTRA_PVL_INDEX, 0);

        // setCurrentItem reports no page change for the page already shown, such as index 0, so
        // selectPage is called directly to set up the first page.
        mViewPager.setCurrentItem(pageIndex);
        selectPage(pageIndex);
    }

    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

        /**
         * Smallest scale; since scaleFactor is 1 minus the offset, pages reach it at an offset of
         * 0.15 page and stay at it beyond that.
         */
        private static final float MIN_SCALE = 0.85f;

        @Override
        public void transformPage(View view, float position) {

            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
            }
            else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as
                // well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // The margins are the space that shrinking frees on each side. For a 1000 by 1600
                // page at scale 0.85 they are 75 and 120, so a page left of center moves 75 - 60 =
                // 15 px right and a page right of center moves 15 px left.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                }
                else if (position > 0) {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }
                else {
                    view.setTranslationX(0);
                }
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            }
            // else (1,+Infinity]
            // This page is way off-screen to the right.
        }
    }

    /**
     * Builds one ProfileFragment per suggestion and, while mLoadMore is set, one extra loading
     * page at index size that fetches the next batch.
     */
    class ProfilePagerAdapter extends FragmentStatePagerAdapter {

        FragmentManager fm;
        private AdapterDataSet<Suggestion> suggestions;
        private boolean mLoadMore;
        /**
         * Dataset size at which the pending fetch started, or -1 when no fetch is pending; it
         * keeps a rebuilt loading page from starting a second fetch for the same offset.
         */
        private int mLoadingOffset = -1;
        /**
         * Maps each position to the ProfileFragment currently built there; getItem fills it and
         * destroyItem clears it, and loading pages are never stored.
         */
        private Map<Integer, Fragment> fragments;

        public ProfilePagerAdapter(FragmentManager fm, DoubleAdapterDataSet<Suggestion> suggestions, boolean loadMore) {
            super(fm);
            this.fm = fm;
            this.suggestions = suggestions;
            this.mLoadMore = loadMore;
            fragments = new HashMap<Integer, Fragment>();
            // Attaching lets the dataset reach this adapter until onDestroy clears it. Without a
            // dataset the screen finishes, and getCount reports 0 pages.
            if (suggestions != null) {
                suggestions.attach(this);
            }
            else {
                finish();
            }
        }

        @Override
        public int getCount() {
            int size = suggestions != null ? suggestions.size() : 0;
            // With 20 suggestions and mLoadMore set there are 21 pages, and index 20 is the
            // loading page.
            return mLoadMore ? size + 1 : size;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged destroy and rebuild all pages. That
            // is how a loading page turns into profiles once a batch arrives, and why the fragment
            // map is refilled through getItem.
            return POSITION_NONE;
        }

        public Fragment findItem(int pos) {
            return fragments.get(pos);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // An IllegalStateException from the superclass is swallowed, so the map entry is
            // cleared either way.
            try {
                super.destroyItem(container, position, object);
            }
            catch (IllegalStateException e) {
            }
            fragments.put(position, null);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment frag;
            if (position >= suggestions.size() && suggestions.size() == mLoadingOffset) {
                // A rebuilt loading page while its batch is still being fetched fetches nothing.
                frag = new LoadingFragment();
            }
            else if (position >= suggestions.size()) {
                // The batch starts at the current size: with 20 suggestions it asks for offset 20,
                // and setting mLoadingOffset to 20 marks that fetch as pending.
                final int offset = suggestions.size();
                mLoadingOffset = offset;
                final int amount = getContext().getResources().getInteger(R.integer.PVL_PAGE_SIZE);
                HttpTask task = new ApiCalls().getPartnerSuggestions(new APIResultHandler<Suggestion[]>() {
                    public void done(int httpStatusCode, Suggestion[] result, Throwable e) {
                        // Cleared on every response, so after a response with no result the
                        // loading page that is still present starts a new fetch the next time it
                        // is built.
                        mLoadingOffset = -1;
                        if (result != null) {
                            List<Suggestion> page = Arrays.asList(result);
                            // A short batch ends paging: fewer results than amount clear
                            // mLoadMore, so the rebuilt pager drops the trailing loading page. A
                            // null result leaves mLoadMore as it was.
                            mLoadMore = result.length >= amount;
                            suggestions.addAll(page);
                            // An empty batch adds nothing that would notify, yet the loading page
                            // goes.
                            if (page.isEmpty()) {
                                notifyDataSetChanged();
                            }
                        }
                    }
                }, offset, amount, VelverexMessengerApp.getInstance().getSuggestionsSort());
                observeTask(task);
                frag = new LoadingFragment();
            }
            else {
                Bundle args = new Bundle();
                args.putString("json_contact", JsonUtils.createFrom(suggestions.get(position)));
                // The suggestion goes in twice, once as contact JSON and once as the serialized
                // object, for the fragment to read.
                args.putSerializable("ser_profile", suggestions.get(position));
                frag = new ProfileFragment();
                frag.setArguments(args);
                fragments.put(position, frag);
            }
            return frag;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Only valid for indexes below the list size; selectPage checks that before calling
            // it.
            return suggestions.get(position).getCalculatedDisplayName() + ", " + suggestions.get(position).getAge();
        }
    }
}
