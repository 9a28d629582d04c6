/*
 * Shows a paged, pull-to-refresh list of suggestions, with options to change the sort order and to
 * open search settings. Every reload goes through refresh, which schedules the spinner, starts a
 * minimum-duration timer and asks the adapter to load; the adapter reports back through onReload.
 * The flags refreshTimeHasPassed and refreshComplete make the spinner stop only once both the load
 * has finished and the minimum time has elapsed. A sort change and a result from search settings
 * both turn off load-more and clear the adapter's data before refreshing.
 */
package de.velverex.messenger.app.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import de.elvivio.adapter.BaseViewHolder;
import de.elvivio.app.ActivityStarter;
import de.elvivio.app.BaseFragment;
import de.elvivio.app.FragmentUtil;
import de.elvivio.http.HttpResult;
import de.elvivio.task.SafeRunnable;
import de.velverex.messenger.R;
import de.velverex.messenger.adapter.EmptyAdapterTextProvider;
import de.velverex.messenger.adapter.PagedRecyclerAdapter;
import de.velverex.messenger.adapter.SuggestionListAdapter;
import de.velverex.messenger.api.BaseApi;
import de.velverex.messenger.app.MainActivity;
import de.velverex.messenger.app.PSMFragmentContainerActivity;
import de.velverex.messenger.app.VelverexMessengerApp;
import de.velverex.messenger.app.ProfilePagerActivity;
import de.velverex.messenger.model.Suggestion;
import de.velverex.messenger.ui.PremiumDialogBuilder;

public class SuggestionsFragment extends BaseFragment implements PagedRecyclerAdapter.OnReloadListener {

    private SwipeRefreshLayout mSwipeLayout;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView mList;
    private EmptyAdapterTextProvider mAdapterObserver;
    /**
     * Runs both the delayed spinner start and the minimum-duration timer, so onReload can cancel a
     * pending start with removeCallbacks on this same handler.
     */
    private Handler mRefreshAnimationHandler = new Handler();
    /**
     * Set when MIN_REFRESH_ANIMATION_DURATION has elapsed since the last refresh; whichever of
     * this flag and refreshComplete becomes true second stops the spinner.
     */
    private boolean refreshTimeHasPassed = false;
    /**
     * Set by onReload when the adapter's load has finished; reset by every refresh.
     */
    private boolean refreshComplete = false;

    /**
     * Posted with a delay by refresh, so a load that finishes before the delay never shows the
     * spinner; onReload removes it if it has not run yet.
     */
    private Runnable mStartRefreshAnimationRunnable = new Runnable() {

        @Override
        public void run() {
            mSwipeLayout.setRefreshing(true);
        }
    };

    /**
     * The minimum time the refresh animation should be shown in milliseconds.
     */
    private static final int MIN_REFRESH_ANIMATION_DURATION = 750;

    /**
     * Delay passed by the swipe listener; refresh posts the spinner start only when the layout is
     * not already refreshing.
     */
    private static final int REFRESH_ANIMATION_DELAY = 400;
    /**
     * Request codes for the search settings screen and the profile pager; onActivityResult acts
     * only on REQUEST_SEARCH_SETTINGS.
     */
    private static final int REQUEST_SEARCH_SETTINGS = 9000;
    private static final int REQUEST_PROFILES = 9001;

    public SuggestionsFragment() {
        // Enabling the options menu here is what makes onCreateOptionsMenu add the sort and
        // search-settings items.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_suggestions, container, false);

        mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(REFRESH_ANIMATION_DELAY);
            }
        });

        // Force red as the refresh indicator color
        int colorRed = Color.RED;
        // All four scheme slots get the same color, so the spinner does not cycle through colors.
        mSwipeLayout.setColorSchemeColors(colorRed, colorRed, colorRed, colorRed);
        mSwipeLayout.setSize(SwipeRefreshLayout.LARGE);

        // Set up the listview
        mList = (RecyclerView) rootView.findViewById(R.id.list_contacts);

        mLayoutManager = new LinearLayoutManager(getContext());
        mList.setLayoutManager(mLayoutManager);

        // The adapter holds the data set and the paging state that refresh, onActivityResult and
        // the sort dialog reset.
        final SuggestionListAdapter adapter = new SuggestionListAdapter(getContext(), mList);
        mList.setAdapter(adapter);
        mList.setBackgroundColor(getResources().getColor(android.R.color.white));

        adapter.setOnItemClickListener(new BaseViewHolder.OnItemClickListener<Suggestion>() {

            @Override
            public void onItemClick(BaseViewHolder<Suggestion> holder) {
                Intent intent = new Intent(getContext(), ProfilePagerActivity.class);
				// Passes whether more pages remain and the tapped row's adapter position as extras
				// to the pager.
				intent.putExtra("bool_loadMore", adapter.hasMoreToLoad());
				intent.putExtra("int_index", holder.getAdapterPosition());

                startActivityForResultWithCallback(new ActivityStarter.OnActivityResultCallback() {

                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                        // The pager's result code carries data: a non-negative value is a list
                        // position to scroll to, e.g. 5 scrolls to row 5, while a negative value
                        // reloads the list and, inside MainActivity, switches to page 0.
                        if(resultCode >= 0) {
                            mList.smoothScrollToPosition(resultCode);
                        }
                        else {
                            refresh(0);
                            Activity activity = getActivity();
                            if (activity instanceof MainActivity) {
                                MainActivity main = (MainActivity) activity;
                                main.selectPage(0);
                            }
                        }
                    }
                }, intent, REQUEST_PROFILES);
                // Called right after the activity is started, so its transition uses the slide
                // animations.
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        // show appropriate empty text if no contacts are available
        mAdapterObserver = new EmptyAdapterTextProvider(adapter, rootView.findViewById(R.id.empty));

        // load initial items
        refresh(0);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.suggestions, menu);
        // Menu titles come from the app's translations rather than from the menu resource.
        menu.findItem(R.id.item_search_settings).setTitle(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_menu_nav_searchsettings));
        menu.findItem(R.id.item_sort).setTitle(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_pvl_sortby_dialog));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.item_sort:
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme_AlertDialog);
                builder.setTitle(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_pvl_sortby_dialog));
                View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_sort_suggestions,null, false);
                builder.setView(view);
                final Dialog dialog = builder.create();
                dialog.show();
                //Fill the radiobuttons depending on the strings from the enum
                RadioGroup group = (RadioGroup) view.findViewById(R.id.radioGroup);
                // Radio buttons map to SuggestionsSort by position: child i gets the label of
                // values()[i], so the layout's child order must match the enum order and the group
                // must not have more children than the enum has values.
                for (int i = 0; i < group.getChildCount(); i++) {
                    ((RadioButton) group.getChildAt(i)).setText(BaseApi.SuggestionsSort.values()[i].toString());
                }
                //radiobuttons for premium users
                group.getChildAt(BaseApi.SuggestionsSort.BY_DISTANCE.ordinal()).setVisibility(VelverexMessengerApp.getInstance().isPremiumMember() ? View.VISIBLE : View.GONE);
                //the dummy shows the distance sort option text
                RadioButton dummy = ((RadioButton) view.findViewById(R.id.radioButtonDummy));
                // Users who are not premium members see the distance label on a separate dummy
                // button inside the premium container, which is shown exactly when the real
                // distance option is hidden.
                dummy.setText(BaseApi.SuggestionsSort.BY_DISTANCE.toString());
                ViewGroup premiumContainer =  (ViewGroup) view.findViewById(R.id.container_premium);
                premiumContainer.setVisibility(VelverexMessengerApp.getInstance().isPremiumMember() ? View.GONE : View.VISIBLE);

                Button premiumButton = ((Button) view.findViewById(R.id.button_premium));
                premiumButton.setText(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_premium_banner));
                premiumButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The sort dialog is dismissed before the premium dialog is shown, so only
                        // one dialog is on screen.
                        new PremiumDialogBuilder(getContext(),"fromDistance",null).create().show();
                    }
                });

                // The stored sort's ordinal selects the matching radio child through the same
                // position mapping as the labels; checking it before the listener is attached
                // avoids a reload.
                BaseApi.SuggestionsSort sort = VelverexMessengerApp.getInstance().getSuggestionsSort();
                final int sortIndex = sort.ordinal();
                ((RadioButton) group.getChildAt(sortIndex)).setChecked(true);
                group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // The checked id is turned back into a child index and then into the enum
                        // value at that index, e.g. the third child stores values()[2].
                        int index = group.indexOfChild(group.findViewById(checkedId));
                        VelverexMessengerApp.getInstance().storeSuggestionsSort(BaseApi.SuggestionsSort.values()[index]);
                        ((SuggestionListAdapter)mList.getAdapter()).setLoadMore(false);
                        ((SuggestionListAdapter)mList.getAdapter()).getDataSet().clear();
                        // Load-more is turned off and the data set cleared just before this, so
                        // the load starts from an empty list in the new order.
                        refresh(0);
                        // The dialog is dismissed 250 ms after the choice, so the new selection
                        // stays visible for a moment.
                        new Handler().postDelayed(new SafeRunnable() {
                            @Override
                            public void safeRun() {
                                dialog.dismiss();
                            }
                        }, 250);
                    }
                });

                result = true;
                break;
            case R.id.item_search_settings:
                Bundle args = new Bundle();
                // The tapped item's title is passed on as the title of the hosted
                // SearchSettingsFragment.
                args.putString("fragment_title", item.getTitle().toString());
                // The settings fragment runs inside PSMFragmentContainerActivity under
                // REQUEST_SEARCH_SETTINGS, and its result comes back to onActivityResult.
                new FragmentUtil(getContext(), R.anim.slide_in_right, R.anim.slide_out_left).startFragmentAsActivityForResult(
                        this, SearchSettingsFragment.class, PSMFragmentContainerActivity.class, REQUEST_SEARCH_SETTINGS, args);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result from search settings, whatever its resultCode, resets paging and clears the
        // list before reloading.
        if (REQUEST_SEARCH_SETTINGS == requestCode) {
            ((SuggestionListAdapter)mList.getAdapter()).setLoadMore(false);
            ((SuggestionListAdapter)mList.getAdapter()).getDataSet().clear();
            refresh(0);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts a load and manages the spinner. The start is posted only if the layout is not already
     * refreshing and either the delay is non-negative or the list is empty; e.g. refresh(400) on
     * an idle layout shows the spinner at 400 ms unless onReload removes the pending start first.
     */
    protected void refresh(int animationDelay) {
        SuggestionListAdapter adapter = ((SuggestionListAdapter) mList.getAdapter());
        if (!mSwipeLayout.isRefreshing() && (animationDelay >= 0 || adapter.getItemCount() == 0)) {
            mRefreshAnimationHandler.postDelayed(mStartRefreshAnimationRunnable, animationDelay);
        }
        refreshComplete = false;
        // Both flags are reset so the spinner waits for this load and for a new
        // MIN_REFRESH_ANIMATION_DURATION timer.
        refreshTimeHasPassed = false;
        mRefreshAnimationHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                refreshTimeHasPassed = true;
                // If the load has already finished, this timer is the last condition to clear, so
                // it stops the spinner; e.g. a load done at 300 ms keeps the spinner until 750 ms.
                if (refreshComplete) mSwipeLayout.setRefreshing(false);

            }
        }, MIN_REFRESH_ANIMATION_DURATION);
        // The adapter loads with this fragment as its reload listener and receives the last
        // visible position; the true flag is passed straight to the adapter's onLoadMore.
        adapter.onLoadMore(true, this, mLayoutManager.findLastVisibleItemPosition());
    }

    @Override
    public void onReload(int statusCode) {
        // The empty text changes only when the list has no rows: a successful status means no
        // matches, and any other status means a loading error.
        if (mList.getAdapter().getItemCount() == 0) {
            if (HttpResult.isStatusOK(statusCode)) {
                mAdapterObserver.setEmptyText(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_pvl_no_matches_found));
            } else {
                mAdapterObserver
                        .setEmptyText(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_generic_loading_error));
            }
        }
        refreshComplete = true;
        // Cancels a spinner start that has not fired yet, so a load that finishes within the delay
        // shows no spinner.
        mRefreshAnimationHandler.removeCallbacks(mStartRefreshAnimationRunnable);
        // Stops the spinner here only once the minimum time has passed; otherwise the timer posted
        // by refresh stops it.
        if (refreshTimeHasPassed) mSwipeLayout.setRefreshing(false);
    }

}
