/*
 * Lists contacts in a swipe-to-refresh RecyclerView and reloads them through
 * ContactsListAdapter.reload, which reports back to onReload as this fragment's OnReloadListener.
 * A refresh starts when the view is first created, on a swipe, and on every broadcast matching
 * PubnubReceiver.MESSAGE_FILTER. That receiver is registered in onCreateView and unregistered when
 * the view is rebuilt or in onDestroy. The spinner is driven by two flags that refresh and
 * onReload share, so once shown it stays up for at least the minimum duration. Tapping a contact
 * opens ConversationActivity with the contact as JSON and a shared-element transition on its
 * image.
 */
package de.velverex.messenger.app.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import de.elvivio.app.BaseFragment;
import de.elvivio.graphics.MetricUtils;
import de.elvivio.http.HttpResult;
import de.elvivio.json.JsonUtils;
import de.velverex.messenger.R;
import de.velverex.messenger.adapter.BasePagedRecyclerAdapter;
import de.elvivio.adapter.BaseViewHolder;
import de.velverex.messenger.adapter.ContactsListAdapter;
import de.velverex.messenger.adapter.EmptyAdapterTextProvider;
import de.velverex.messenger.app.ConversationActivity;
import de.velverex.messenger.app.VelverexMessengerApp;
import de.velverex.messenger.gcm.GcmHelper;
import de.velverex.messenger.messaging.PubnubReceiver;
import de.velverex.messenger.model.Contact;
import de.velverex.messenger.model.MessageHeader;
import de.velverex.messenger.model.NotificationMessage;
import de.velverex.messenger.model.Rights;

public class ContactsFragment extends BaseFragment implements BasePagedRecyclerAdapter.OnReloadListener {

    /**
     * Delay in ms that a swipe refresh passes to refresh before the spinner is forced on, when it
     * is not already showing.
     */
    private static final int REFRESH_ANIMATION_DELAY = 400;
    /**
     * Minimum ms per refresh round; the spinner is hidden only once both this time has passed and
     * the reload has finished.
     */
    private static final int MIN_REFRESH_ANIMATION_DURATION = 750;

    /**
     * Set by the timer runnable posted in refresh, while refreshComplete is set by onReload;
     * whichever of the two arrives second hides the spinner.
     */
    private boolean refreshTimeHasPassed = false;
    private boolean refreshComplete = false;
    protected TextView mErrorText;
    protected SwipeRefreshLayout mSwipeLayout;
    protected View mErrorContainer;
    protected RecyclerView mList;
    private LinearLayoutManager mLayoutManager;
    private BroadcastReceiver mReceiver;
    private EmptyAdapterTextProvider mAdapterObserver;
    private Handler mRefreshAnimationHandler = new Handler();
    /**
     * Posted with a delay to show the spinner; onReload removes it, so a reload that finishes
     * first cancels it before it appears.
     */
    private Runnable mStartRefreshAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            mSwipeLayout.setRefreshing(true);
        }
    };

    public ContactsFragment() {
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contacts, parent, false);

        mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refresh(REFRESH_ANIMATION_DELAY);
            }
        });
        mSwipeLayout.setColorSchemeColors(Color.RED, Color.RED, Color.RED, Color.RED);
        mSwipeLayout.setSize(SwipeRefreshLayout.LARGE);

        mList = (RecyclerView) rootView.findViewById(R.id.list_contacts);
        mLayoutManager = new LinearLayoutManager(getContext());
        mList.setLayoutManager(mLayoutManager);
        ContactsListAdapter adapter = new ContactsListAdapter(getContext(), mList);
        mList.setAdapter(adapter);
        mList.setBackgroundColor(getResources().getColor(android.R.color.white));
        adapter.setOnItemClickListener(new BaseViewHolder.OnItemClickListener<Contact>() {
            @Override
            public void onItemClick(BaseViewHolder<Contact> holder) {
                Intent i = new Intent(getContext(), ConversationActivity.class);
                Contact contact = holder.getItem();

                // Any null in the contact, message or header chain means no read flag is added;
                // the activity still opens.
                try {
                    if (MessageHeader.Status.RECEIVED.equals(contact.getMessage().getMessageHeader().getStatus())) {
                        i.putExtra("boolean_broadcastRead", true);
                    }
                } catch (NullPointerException e) {
                }

                i.putExtra("json_contact", JsonUtils.createFrom(contact));
                // The contact's image view is paired with the next screen's "toolbar_logo" name
                // for the scene transition.
                ActivityCompat.startActivity(getActivity(), i, ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), new Pair<View, String>(holder.itemView.findViewById(R.id.image_contact), "toolbar_logo")).toBundle());
            }
        });

        // Shows the "empty" view when the adapter has no items; onReload sets its text.
        mAdapterObserver = new EmptyAdapterTextProvider(adapter, rootView.findViewById(R.id.empty));

        // A view made again after the back stack replaces the earlier receiver.
        if (mReceiver != null) {
            getContext().unregisterReceiver(mReceiver);
        }
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                NotificationMessage data = JsonUtils.readFromContent(intent.getStringExtra(PubnubReceiver.MESSAGE_EXTRA), NotificationMessage.class);

                // A null result or any other notification type skips the toast, but every
                // broadcast still leads to a quiet refresh.
                if (data != null && NotificationMessage.USER_BECAME_PREMIUM.equals(data.getMessengerAppNotificationTypeName())) {
                    Toast.makeText(getContext(), VelverexMessengerApp.getInstance().getTranslation(R.string.tk_premium_success), Toast.LENGTH_LONG).show();
                }

                refresh(-1);
            }
        };
        getContext().registerReceiver(mReceiver, PubnubReceiver.MESSAGE_FILTER);

        // Once GCM returns a registration id, the app's channel is subscribed for push through
        // PubnubReceiver.
        GcmHelper.getInstance(getContext()).registerForGcm(VelverexMessengerApp.getSenderId(), new GcmHelper.RegisterCallback() {

            @Override
            public void onRegister(String registrationId) {
                // Register for GCM channel as well
                String channel = VelverexMessengerApp.getInstance().getChannel();
                PubnubReceiver.subscribeForGcm(channel, registrationId);
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first load passes -1, so the spinner is forced on only while the list is still
        // empty.
        refresh(-1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Nulling the field marks the receiver as unregistered, so it is not unregistered a second
        // time.
        if (mReceiver != null) {
            getContext().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * A delay of zero or more shows the spinner after that many ms. A negative delay shows it only
     * when the list is empty, and then at once, because Handler treats negative delays as zero.
     * For example, refresh(-1) with 5 rows shows no spinner, while with 0 rows the spinner appears
     * immediately.
     */
    protected void refresh(int animationDelay) {
        ContactsListAdapter adapter = (ContactsListAdapter) mList.getAdapter();

        if (!mSwipeLayout.isRefreshing() && (animationDelay >= 0 || adapter.getItemCount() == 0)) {
            mRefreshAnimationHandler.postDelayed(mStartRefreshAnimationRunnable, animationDelay);
        }

        // Both flags are reset before the timer and reload start, so this round waits for its own
        // reload and its own 750 ms.
        refreshComplete = false;
        refreshTimeHasPassed = false;
        mRefreshAnimationHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                refreshTimeHasPassed = true;

                if (refreshComplete) {
                    mSwipeLayout.setRefreshing(false);
                }
            }
        }, MIN_REFRESH_ANIMATION_DURATION);
        // The result arrives in onReload; the last visible row index is handed to the adapter
        // along with the callback.
        adapter.reload(this, mLayoutManager.findLastVisibleItemPosition());
    }

    @Override
    public void onReload(int statusCode, Rights rights) {
        // Empty-list text tells a failed HTTP status apart from a successful load that returned no
        // contacts.
        if (mList.getAdapter().getItemCount() == 0) {
            if (HttpResult.isStatusError(statusCode)) {
                mAdapterObserver.setEmptyText(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_generic_loading_error));
            } else {
                mAdapterObserver.setEmptyText(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_error_no_contacts));
            }
        }

        refreshComplete = true;
        // Cancels a spinner start still waiting on its delay, so a swipe-free reload that ends
        // within 400 ms never shows it.
        mRefreshAnimationHandler.removeCallbacks(mStartRefreshAnimationRunnable);

        // If 750 ms have not yet passed, the timer runnable hides the spinner instead. For
        // example, a reload that ends at 300 ms keeps the spinner up until 750 ms.
        if (refreshTimeHasPassed) {
            mSwipeLayout.setRefreshing(false);
        }
    }

    /**
     * Draws the given divider drawable under each visible child. It spans from the left padding
     * plus a side margin (64 dp by default) to the width minus the right padding.
     */
    private class ItemDecoration extends RecyclerView.ItemDecoration {

        private Drawable mDivider;
        private float mSideMargin = 0.0f;

        public ItemDecoration(Drawable drawable) {
            mDivider = drawable;
            mSideMargin = MetricUtils.dpToPx(64);
        }

        public void setSideMargin(float sideMargin) {
            this.mSideMargin = sideMargin;
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            // A margin of zero or less starts the divider at the padding edge.
            if (mSideMargin > 0) {
                left += mSideMargin;
            }

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The divider starts below the child's bottom margin and is as tall as the
                // drawable's intrinsic height.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + mDivider.getIntrinsicHeight();
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }
}
