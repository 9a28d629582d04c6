/*
 * Shows the message thread with one contact in a paged list drawn from the bottom up, and offers a
 * compose button and a menu of canned actions. onCreate reads the contact from a JSON intent
 * extra, builds the list and adapter, and registers a broadcast receiver that reloads the thread
 * on matching notifications. onPostCreate starts the first load. The adapter reports back through
 * onReload, which stores the returned rights that gate composing and fun-match sending. onStart
 * fetches the profile, which enables renaming. refresh and onReload share two flags so the refresh
 * indicator stays up for at least 750 ms once it appears.
 */
package de.velverex.messenger.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.elvivio.app.FragmentUtil;
import de.elvivio.http.APIResultHandler;
import de.elvivio.http.HttpResult;
import de.elvivio.http.HttpTask;
import de.elvivio.json.JsonUtils;
import de.velverex.messenger.R;
import de.velverex.messenger.adapter.BasePagedRecyclerAdapter;
import de.elvivio.adapter.BaseViewHolder;
import de.velverex.messenger.adapter.EmptyAdapterTextProvider;
import de.velverex.messenger.adapter.MessagesListAdapter;
import de.velverex.messenger.api.ApiCalls;
import de.velverex.messenger.messaging.PubnubReceiver;
import de.velverex.messenger.model.ApiError;
import de.velverex.messenger.model.Contact;
import de.velverex.messenger.model.Message;
import de.velverex.messenger.model.MessageHeader;
import de.velverex.messenger.model.NotificationMessage;
import de.velverex.messenger.model.Profile;
import de.velverex.messenger.model.ProfileWrapper;
import de.velverex.messenger.model.Rights;
import de.velverex.messenger.model.SentMessage;
import de.velverex.messenger.ui.PremiumDialogBuilder;

public class ConversationActivity extends PSMSecondLevelActivity implements View.OnClickListener, BasePagedRecyclerAdapter.OnReloadListener {

	/**
	 * A single animator instance is shared by the message list of every instance of this activity,
	 * because it is static.
	 */
	private static final RecyclerView.ItemAnimator ANIMATOR = new DefaultItemAnimator();

	/**
	 * Key of the contact serialized as JSON; onCreate parses it and dereferences the result right
	 * away, so callers must always supply it.
	 */
	public static final String EXTRA_CONTACT = "json_contact";
	/**
	 * When true, the first onReload sends one change broadcast.
	 */
	public static final String EXTRA_BROADCAST_READ = "boolean_broadcastRead";
	protected Contact mContact;
	protected Profile mProfile;
	/**
	 * Cleared inside onReload after its first use, so the change broadcast happens at most once
	 * per activity instance.
	 */
	protected boolean shouldBroadcastRead = false;

	protected ImageView mBackground;

	/** Whether the minimum refresh animation duration has passed */
	private boolean refreshTimeHasPassed = false;
	/**
	 * Set false when each refresh starts and true in onReload. Whichever of this flag and
	 * refreshTimeHasPassed becomes true second is the point where the indicator is hidden.
	 */
	private boolean refreshComplete = false;
	
	protected RecyclerView mList;
	private LinearLayoutManager mLayoutManager;
	private FloatingActionButton mComposeView;
	private EmptyAdapterTextProvider mAdapterObserver;
	
	protected TextView mErrorText;
	protected View mErrorContainer;
	protected SwipeRefreshLayout mSwipeLayout;
	
	/**
	 * Holds default rights until the first onReload replaces it. Free-text composing, fun-match
	 * sending and the read screen's arguments all take it from here.
	 */
	private Rights mRights = new Rights();
	
	private BroadcastReceiver mReceiver;
	
	private static final int COMPOSE_MESSAGE_REQUEST = 9001;
	/**
	 * Only this code is checked in onActivityResult; a successful goodbye closes the conversation.
	 */
	private static final int COMPOSE_REJECT_REQUEST = 9002;
	
	private static final int REFRESH_ANIMATION_DELAY = 400;
	/** Refresh animation is displayed for a minimum time */
	private static final int MIN_REFRESH_ANIMATION_DURATION = 750;
	
	/**
	 * Carries both the delayed start of the indicator and the minimum-duration timer, so onReload
	 * can cancel the pending start through it.
	 */
	private Handler mRefreshAnimationHandler = new Handler();

	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBackground = (ImageView) findViewById(R.id.imageView_background);

		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		// Swiping is disabled, so the layout serves only as an indicator that refresh and onReload
		// switch on and off.
		mSwipeLayout.setEnabled(false);
		mSwipeLayout.setColorSchemeColors(
				Color.RED,
				Color.RED,
				Color.RED,
				Color.RED);
		mSwipeLayout.setSize(SwipeRefreshLayout.LARGE);

		mContact = JsonUtils.readFromContent(getIntent().getStringExtra(EXTRA_CONTACT), Contact.class);
		setTitle(" " + mContact.getDisplayTitle());
		mComposeView = (FloatingActionButton) findViewById(R.id.button_compose);
		mComposeView.setOnClickListener(this);
		// Inactive contacts get no compose button, no clickable toolbar and no options menu,
		// because onCreateOptionsMenu checks the same flag.
		mComposeView.setVisibility(mContact.isActive() ? View.VISIBLE : View.GONE);

		if(mContact.isActive()) {
			// Make action bar and its icon both clickable (to open profile)
			getToolbar().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ProfileActivity.start(getContext(), mContact);
				}
			});
		}
		PSMActivityHelper.setContactIcon(this, mContact);
		
		mList = (RecyclerView) findViewById(R.id.list_messages);
		mLayoutManager = new LinearLayoutManager(this);
    	// With reverse layout, position 0 is drawn at the bottom and the list opens scrolled
    	// there.
    	mLayoutManager.setReverseLayout(true);
		mList.setLayoutManager(mLayoutManager);
		mList.setItemAnimator(ANIMATOR);

		MessagesListAdapter adapter = new MessagesListAdapter(this, mContact, mList);
		adapter.setOnItemClickListener(new BaseViewHolder.OnItemClickListener<Message>() {
			@Override
			public void onItemClick(BaseViewHolder<Message> holder) {
				Message message = holder.getItem();
				// Date separator rows ignore clicks. Drafts of an active contact reopen in the
				// compose screen. Every other message opens the read screen with the message and
				// the current rights passed as JSON.
				if (!MessageHeader.MessageType.DATE_SEPARATOR.equals(message.getMessageHeader().getMessageType())) {
					if(message.isDraft() && mContact.isActive()) {
						Bundle args = getIntent().getExtras();
						ComposeTextMessageActivity.start(ConversationActivity.this, message, args, null);
					} else {
						Bundle args = getIntent().getExtras();
						args.putString("json_message", JsonUtils.createFrom(message));
						args.putString("json_rights", JsonUtils.createFrom(mRights));
						FragmentUtil fragmentUtil = new FragmentUtil(getContext(), R.anim.slide_in_right, R.anim.slide_out_left);
						fragmentUtil.startFragmentAsActivity(TextMessageFragment.class, ReadMessageActivity.class, getTitle().toString(), args);
					}
				}
			}
		});
		mList.setAdapter(adapter);
		// The empty view's text is filled in later by onReload, once a load has finished with no
		// items.
		mAdapterObserver = new EmptyAdapterTextProvider(adapter, findViewById(R.id.empty));

		shouldBroadcastRead = getIntent().getBooleanExtra(EXTRA_BROADCAST_READ, false);

		// Any notification that parses invalidates the menu. A premium upgrade shows a toast and
		// always reloads. Any other type reloads only when its chiffre equals this contact's.
		mReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				NotificationMessage data = JsonUtils.readFromContent(intent.getStringExtra(PubnubReceiver.MESSAGE_EXTRA), NotificationMessage.class);
				if(data != null) {
					supportInvalidateOptionsMenu();
					if(NotificationMessage.USER_BECAME_PREMIUM.equals(data.getMessengerAppNotificationTypeName())) {
						Toast.makeText(getContext(), VelverexMessengerApp.getInstance().getTranslation(R.string.tk_premium_success), Toast.LENGTH_LONG).show();
						refresh(-1);
					} else {
						if(mContact.getChiffre().equals(data.getChiffre())) {
							refresh(-1);
						}
					}
				}
			}
		};
        // Registered here and unregistered in onDestroy, so notifications trigger reloads for the
        // whole life of the activity, not only while it is visible.
        registerReceiver(mReceiver, PubnubReceiver.MESSAGE_FILTER);

	}
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The first load runs after onCreate has set up the list. Passing -1 shows the indicator
		// only when the list is empty.
		refresh(-1);
	}

	@Override
	protected int getContentLayoutResId() {
		return R.layout.activity_conversation;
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
	protected void onDestroy() {
		super.onDestroy();
		// The null check and reset keep a second call from unregistering the receiver twice.
		if(mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start. On success the profile is stored and the menu invalidated, so
		// onPrepareOptionsMenu can enable renaming. A failed call keeps the previous profile.
		new ApiCalls().getProfile(new APIResultHandler<ProfileWrapper>() {

			@Override
			public void done(int statusCode, ProfileWrapper wrapper, Throwable error) {
				if(HttpResult.isStatusOK(statusCode) && wrapper != null && wrapper.getProfile() != null) {
					mProfile = wrapper.getProfile();
					invalidateOptionsMenu();
				}
			}
		}, mContact.getChiffre());

	}

	
	/**
	 * Refreshes content immediately and displays a refresh indicator
	 */
	protected void refresh(int animationDelay) {
		// Example: refresh(0) with the indicator hidden posts the start at once, while refresh(-1)
		// with five items shows nothing. If the reload finishes at 300 ms, onReload waits and the
		// 750 ms runnable hides the indicator. If it finishes at 1000 ms, onReload hides it
		// itself.
		MessagesListAdapter adapter = (MessagesListAdapter) mList.getAdapter();
		// Only display the refresh indicator if it isn't already showing and a delay was given or the list is empty
		if(!mSwipeLayout.isRefreshing() && (animationDelay >= 0 || adapter.getItemCount() == 0)) {
			mRefreshAnimationHandler.postDelayed(startRefreshAnimation, animationDelay);
		}
		refreshComplete = false;
		refreshTimeHasPassed = false;
		mRefreshAnimationHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshTimeHasPassed = true;
				if(refreshComplete) {
					mSwipeLayout.setRefreshing(false);
				}
			}
		}, MIN_REFRESH_ANIMATION_DURATION);
		// The adapter receives the last visible position and reports back through onReload, since
		// this activity is the listener.
		adapter.reload(this, mLayoutManager.findLastVisibleItemPosition());
	}
	
	@Override
	public void onReload(int statusCode, Rights rights) {
		if(shouldBroadcastRead) {
			shouldBroadcastRead = false;
			PubnubReceiver.broadcastChange(getContext(), null);
		}
		
		// The empty text is set only when nothing is shown: an error status gives the
		// loading-error text, and any other status gives the no-messages text.
		if(mList.getAdapter().getItemCount() == 0) {
			if(HttpResult.isStatusError(statusCode)) {
				mAdapterObserver.setEmptyText(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_generic_loading_error));
			} else {
				mAdapterObserver.setEmptyText(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_error_no_messages_in_conversation));
			}
		}
		
		refreshComplete = true;
		// Cancelling the pending start keeps the indicator from appearing after loading has
		// already finished, for example when the delay is longer than the request took.
		mRefreshAnimationHandler.removeCallbacks(startRefreshAnimation);
		if(refreshTimeHasPassed) {
			mSwipeLayout.setRefreshing(false);
		}
		
		mRights = rights;
		// Only the tint changes. The button stays clickable, and onClick shows the premium dialog
		// when free text is not allowed.
		if(mRights.isFreetextAllowed()) {
			mComposeView.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.velverex_red)));
		} else {
			mComposeView.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.velverex_gray)));
		}
	}

	/**
	 * Posted by refresh after its delay and removed in onReload.
	 */
	private Runnable startRefreshAnimation = new Runnable() {
		@Override
		public void run() {
			mSwipeLayout.setRefreshing(true);
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is inflated only for active contacts. Its titles are then replaced with the
		// app's translations.
		if(mContact.isActive()) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.conversation, menu);
			menu.findItem(R.id.item_send_smile).setTitle(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_menu_send_smile));
			menu.findItem(R.id.item_send_pic_release).setTitle(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_menu_send_pic_release));
			menu.findItem(R.id.item_send_funmatch).setTitle(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_menu_send_funmatch));
			menu.findItem(R.id.item_send_goodbye).setTitle(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_menu_send_goodbye));

			menu.findItem(R.id.item_open_profile).setTitle(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_menu_open_profile));
			menu.findItem(R.id.item_assign_name).setTitle(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_menu_assignname));
			menu.findItem(R.id.item_refresh).setTitle(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_menu_refresh));
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The item is absent when no menu was inflated, hence the null check. It stays disabled
		// until onStart has loaded a profile, and the rename dialog reads that profile.
		MenuItem item = menu.findItem(R.id.item_assign_name);
		if(item != null) {
			item.setEnabled(mProfile != null);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.item_send_smile:
			sendGenericMessage(MessageHeader.MessageType.SMILE);
			return true;
		case R.id.item_send_pic_release:
			sendGenericMessage(MessageHeader.MessageType.IMAGE_RELEASE);
			return true;
		case R.id.item_send_funmatch:
			// Without the fun-match right, a dialog explains the refusal instead of opening the
			// compose screen.
			if(mRights.isFunMatchAllowed()) {
				ComposeFunMatchActivity.start(this, null, getIntent().getExtras(), null);
			} else {
				AlertDialogBuilder builder = new AlertDialogBuilder(getContext());
				builder.setMessage(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_error_funmatch_not_allowed));
				builder.setPositiveButton(getString(R.string.button_ok), null);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
			return true;
		case R.id.item_send_goodbye:
			// Started for a result, so that onActivityResult can close this screen once the
			// goodbye has been sent.
			Intent i = new Intent(this, ComposeRejectionActivity.class);
			i.putExtra(EXTRA_CONTACT, JsonUtils.createFrom(this.mContact));
			startActivityForResult(i, COMPOSE_REJECT_REQUEST);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			return true;
		case R.id.item_open_profile:
			ProfileActivity.start(getContext(), mContact);
			return true;
		case R.id.item_assign_name:
			AlertDialogBuilder builder = new AlertDialogBuilder(getContext());
			View custom = getLayoutInflater().inflate(R.layout.dialog_assign_name, null, false);
			
			// Display current displayname
			final EditText edName = (EditText) custom.findViewById(R.id.editText_name);
			// Safe to dereference here only because onPrepareOptionsMenu disables this item while
			// the profile is null.
			edName.setText(mProfile.getDisplayName());
			edName.setSelection(edName.getText().length());
			
			builder.setTitle(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_dialog_assignname_title));
			builder.setMessage(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_dialog_assignname_text));
			builder.setNegativeButton(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_button_cancel), null);
			builder.setPositiveButton(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_button_ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, int which) {
					final String alias = edName.getText().toString();
					HttpTask task = new ApiCalls().assignName(new APIResultHandler<Void>() {

						@Override
						public void done(int statusCode, Void result, Throwable error) {
							boolean refresh = false;
							String message;
							if(HttpResult.isStatusOK(statusCode)) {
								// On success the new alias goes into both the profile and the
								// contact, the title is rebuilt, and a change broadcast is sent.
								mProfile.setDisplayName(alias);
								mContact.setDisplayName(alias);
								setTitle(" " + mContact.getDisplayTitle());
								message = VelverexMessengerApp.getInstance().getTranslation(R.string.tk_success_assignname);
								refresh = true;
							} else {
								// A status of 0 selects the offline message; any other failure
								// gets the generic rename error.
								if(statusCode == 0) {
									message = VelverexMessengerApp.getInstance().getTranslation(R.string.tk_error_assignname_offline);
								} else {
									message = VelverexMessengerApp.getInstance().getTranslation(R.string.tk_error_assignname);
								}
							}
							if(refresh) {
								PubnubReceiver.broadcastChange(getContext(), null);
							}
							Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
						}
						
					}, mContact.getChiffre(), alias);
					observeTask(task);
				}
			});
			builder.setView(custom);

			AlertDialog dialog = builder.create();
			dialog.show();
			
			// Fokus auf Namenseingabe setzen
			edName.postDelayed(new Runnable() {
				@Override
				public void run() {
					edName.requestFocus();
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(edName, 0);					
				}
			}, 250);
			
			return true;
		case R.id.item_refresh:
			// A delay of 0 shows the indicator right away, unless it is already showing, even when
			// the list has items.
			refresh(0);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Sends a content-free message of the given type to this contact. On failure, a dialog appears
	 * only if the error text parses as an ApiError, so other failures pass silently. On success, a
	 * change built from the contact and the response is broadcast.
	 */
	private void sendGenericMessage(MessageHeader.MessageType type) {
		SentMessage message = new SentMessage();
		message.setRecipient(mContact.getChiffre());
		message.setMessageType(type);
		HttpTask task = new ApiCalls().postMessage(new APIResultHandler<Message>() {
			
			@Override
			public void done(int statusCode, Message response, Throwable error) {
				 if (response == null || error != null || !HttpResult.isStatusOK(statusCode)) {
                     ApiError errorObject = error != null ? JsonUtils.readFromContent(error.getMessage(), ApiError.class) : null;
                     if (errorObject != null) {
                         AlertDialogBuilder builder = new AlertDialogBuilder(ConversationActivity.this);
                         builder.setMessage(errorObject.getMessage());
                         builder.setPositiveButton(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_button_ok), null);
                         AlertDialog dialog = builder.create();
                         dialog.show();
                     }
                 } else {
                     PubnubReceiver.broadcastChange(getContext(), NotificationMessage.createFromMessage(mContact, response));
                 }
			}
		}, message);
		observeTask(task);
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.button_compose:
			if(mRights.isFreetextAllowed()) {
				Bundle args = getIntent().getExtras();
				ComposeTextMessageActivity.start(this, null, args, null);
			} else {
				new PremiumDialogBuilder(getContext(), "fromMessage", mContact.getChiffre()).create().show();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful goodbye ends the conversation screen. Every other result just goes on
		// to the superclass.
		if(COMPOSE_REJECT_REQUEST == requestCode && Activity.RESULT_OK == resultCode) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
