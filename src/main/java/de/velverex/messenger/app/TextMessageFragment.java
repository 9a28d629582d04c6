/*
 * Renders one stored message in a read-only screen and offers reply and delete actions. onCreate
 * parses the message, the reader's rights and the contact from JSON arguments; onCreateView
 * depends on these fields being set first. onCreateView picks a type icon and label from the
 * message type and fills a type-specific block: fun-match answers, smile, like or welcome panels,
 * or rejection text. When the message carries picture URLs, fillImageReleaseView shows up to three
 * thumbnails that open a gallery. The options menu's delete action removes drafts from local
 * storage and other messages through the API, broadcasting a change and closing the screen.
 */
package de.velverex.messenger.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.elvivio.app.BaseFragment;
import de.elvivio.app.FragmentUtil;
import de.elvivio.http.APIResultHandler;
import de.elvivio.http.HttpResult;
import de.elvivio.http.HttpTask;
import de.elvivio.json.JsonUtils;
import de.elvivio.widget.ImageViewLoader;
import de.elvivio.widget.LinearAdapterLayout;
import de.velverex.messenger.R;
import de.velverex.messenger.adapter.FunMatchAdapter;
import de.velverex.messenger.api.ApiCalls;
import de.velverex.messenger.app.fragments.GalleryFragment;
import de.velverex.messenger.messaging.PubnubReceiver;
import de.velverex.messenger.model.Contact;
import de.velverex.messenger.model.FunMatch;
import de.velverex.messenger.model.Gender;
import de.velverex.messenger.model.Message;
import de.velverex.messenger.model.NotificationMessage;
import de.velverex.messenger.model.Rights;
import de.velverex.messenger.ui.PremiumDialogBuilder;
import de.velverex.messenger.widget.BlurrableTextView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class TextMessageFragment extends BaseFragment {

	/**
	 * Parsed once in onCreate and read by every view builder and click handler in this fragment.
	 */
	private Message mMessage;
	private Rights mRights;
	private Contact mContact;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Each argument must hold the JSON under these exact keys; the later view code
		// dereferences all three fields without null checks.
		mMessage = JsonUtils.readFromContent(getArguments().getString("json_message"), Message.class);
		mRights = JsonUtils.readFromContent(getArguments().getString("json_rights"), Rights.class);
		mContact = JsonUtils.readFromContent(getArguments().getString("json_contact"), Contact.class);
	}

	/**
	 * Called from onCreateView only when the message has at least one picture URL, so the zero
	 * case of the switch is reached only by other callers.
	 */
	protected void fillImageReleaseView(View root) {
		TextView tvStandard = (TextView) root.findViewById(R.id.textView_standard);
		ImageView[] ivPictures = new ImageView[] { (ImageView) root.findViewById(R.id.imageView1),
			(ImageView) root.findViewById(R.id.imageView2), (ImageView) root.findViewById(R.id.imageView3) };
		Button btn3 = (Button) root.findViewById(R.id.button3);

		tvStandard.setText(mMessage.getStandardMessageBody());
		// Male contacts get the male placeholder in all three slots before any picture loads.
		if (Gender.MALE.equals(mContact.getGender())) {
			for (int i = 0; i < 3; i++) {
				ivPictures[i].setImageResource(R.drawable.placeholder_male);
			}
		}

		root.findViewById(R.id.container_picture).setVisibility(View.VISIBLE);
		String[] urls = mMessage.getPictureReleaseURLs();
		int numPictures = (mMessage.getPictureReleaseURLs() != null) ? mMessage.getPictureReleaseURLs().length : 0;
		// Up to three URLs each get their own thumbnail. With more, two thumbnails plus a counter
		// button are shown; for example, 5 URLs show pictures 0 and 1 and a button reading "+3".
		switch (numPictures) {
		case 0:
			break;

		case 1:
			ivPictures[0].setVisibility(View.VISIBLE);
			break;

		case 2:
			ivPictures[0].setVisibility(View.VISIBLE);
			ivPictures[1].setVisibility(View.VISIBLE);
			break;

		case 3:
			ivPictures[0].setVisibility(View.VISIBLE);
			ivPictures[1].setVisibility(View.VISIBLE);
			ivPictures[2].setVisibility(View.VISIBLE);
			break;

		default:
			ivPictures[0].setVisibility(View.VISIBLE);
			ivPictures[1].setVisibility(View.VISIBLE);
			ivPictures[2].setVisibility(View.GONE);
			btn3.setVisibility(View.VISIBLE);
			btn3.setText("+" + (numPictures - 2));
			break;
		}

		for (int i = 0; i < 3; i++) {
			if (ivPictures[i].getVisibility() == View.VISIBLE) {
			    // Only visible slots load, so only slots with a matching URL index are read. The
			    // fallback picks the female placeholder for female contacts and the male one
			    // otherwise, and the desired ratio of 1 requests a square image.
			    new ImageViewLoader(this, ivPictures[i], urls[i])
			            .setFallback(Gender.FEMALE.equals(mContact.getGender()) ? R.drawable.placeholder_female : R.drawable.placeholder_male)
			            .setDesiredRatio(1f)
			            .load();
			}
			// The stored index tells the shared click logic which picture the gallery should open
			// at.
			ivPictures[i].setTag(R.id.PictureIndex, i);
			ivPictures[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Incoming messages show the sender's gallery, while outgoing ones show the
					// reader's own gallery under the app's own chiffre.
					String chiffre = (mMessage.isIncoming()) ? mContact.getChiffre() : VelverexMessengerApp
					        .getInstance().getMyChiffre();
					Bundle args = new Bundle();
					args.putString("string_chiffre", chiffre);
					args.putInt("int_index", (Integer) v.getTag(R.id.PictureIndex));

					new FragmentUtil(getContext(), R.anim.slide_in_right, R.anim.slide_out_left).startFragmentAsActivity(GalleryFragment.class,
							GalleryActivity.class, args);
				}
			});
		}

    	// The counter button takes the third slot, so it opens the gallery at index 2, the first
    	// picture not shown as a thumbnail.
    	btn3.setTag(R.id.PictureIndex, 2);
    	btn3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String chiffre = (mMessage.isIncoming()) ? mContact.getChiffre() :
                    VelverexMessengerApp.getInstance().getMyChiffre();
                Bundle args = new Bundle();
                args.putString("string_chiffre", chiffre);
                args.putInt("int_index", (Integer) v.getTag(R.id.PictureIndex));

                new FragmentUtil(getContext(), R.anim.slide_in_right, R.anim.slide_out_left).startFragmentAsActivity(GalleryFragment.class,
                        GalleryActivity.class, args);
            }
        });
	}

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		VelverexMessengerApp app = VelverexMessengerApp.getInstance();

		// Inflated without a parent, which is why the InflateParams lint warning is suppressed.
		View root = inflater.inflate(R.layout.fragment_readmessage, null);
		TextView tvType = (TextView)   root.findViewById(R.id.textView_messageType);
		TextView tvDate = (TextView)   root.findViewById(R.id.textView_date);
		TextView tvSubject = (TextView) root.findViewById(R.id.textView_subject);
		BlurrableTextView tvBody = (BlurrableTextView) root.findViewById(R.id.textView_body);
		TextView tvSmile = (TextView)  root.findViewById(R.id.textView_smile);
		Button btnProfile = (Button)   root.findViewById(R.id.button_profile);
		FloatingActionButton btnReply = (FloatingActionButton) root.findViewById(R.id.button_reply);
		ImageView ivSmile = (ImageView) root.findViewById(R.id.imageView_smile);
		TextView tvResult = (TextView) root.findViewById(R.id.textView_result);

		View funmatchContainer = root.findViewById(R.id.container_funmatch);
		LinearAdapterLayout funmatchList = (LinearAdapterLayout) root.findViewById(R.id.staticList_funmatch);
		Button btnReplyFunmatch = (Button) root.findViewById(R.id.button_replyFunmatch);
		TextView tvIncentiveTitle = (TextView) root.findViewById(R.id.textView_incentiveTitle);
		TextView tvIncentivePromise = (TextView) root.findViewById(R.id.textView_incentivePromise);
		TextView tvIncentive = (TextView) root.findViewById(R.id.textView_incentive);

		int typeText;
		String standardMessage = mMessage.getStandardMessageBody();
		String personalMessage = mMessage.getPersonalMessageBody();
		// Stays 0 for REJECTION and unknown types, which leaves the type label without a leading
		// icon.
		int typeDrawableId = 0;
		String buttonProfile = app.getTranslation(R.string.tk_button_to_profile);
		// Every case sets typeText. The cases also decide which optional containers (smile panel,
		// divider, fun-match list) become visible; the shared header, date, body and reply logic
		// follows after the switch.
		switch (mMessage.getMessageHeader().getMessageType()) {
		case APPLET:
			typeDrawableId = R.drawable.ic_msg_type_funmatch;
			typeText = R.string.tk_msg_type_funmatch;

			root.findViewById(R.id.message_divider).setVisibility(View.VISIBLE);
			funmatchContainer.setVisibility(View.VISIBLE);
			btnReplyFunmatch.setText(app.getTranslation(R.string.tk_button_funmatch_reply));

			FunMatch funMatch = mMessage.getFunMatch();
			// The adapter receives the reply button and the list so it can drive answering itself.
			FunMatchAdapter adapter = new FunMatchAdapter(getActivity(), btnReplyFunmatch, funmatchList, mContact,
			        mMessage.getFunMatch(), mMessage);
			funmatchList.setAdapter(adapter);

			ivSmile.setImageResource(R.drawable.ic_funmatch);

			tvIncentiveTitle.setText(app.getTranslation(R.string.tk_funmatch_result_title));
			tvIncentivePromise.setText(app.getTranslation(R.string.tk_funmatch_result_promise));
			tvIncentive.setText(funMatch.getIncentive().getSelectedAnswerText());
			root.findViewById(R.id.container_smile).setVisibility(View.VISIBLE);

			// The reply button is offered only for an unanswered fun match that was received,
			// never one that was sent.
			btnReplyFunmatch.setVisibility(!funMatch.isAnswered() && mMessage.isIncoming() ? View.VISIBLE : View.GONE);

			boolean isFemale = Gender.FEMALE.equals(mContact.getGender());

			if (funMatch.isAnswered()) {
				tvSmile.setText(app.getTranslation(R.string.tk_msg_text_funmatch_result));
				// For example, 2 matches out of 3 questions show the match text filled with 2 and
				// 3, while 0 matches show the no-match text.
				if (funMatch.getMatchingCount() > 0) {
					tvResult.setText(app.getTranslation(R.string.tk_msg_text_funmatch_result_match,
							funMatch.getMatchingCount(), funMatch.getQuestions().length));
				} else {
					tvResult.setText(app.getTranslation(R.string.tk_msg_text_funmatch_result_no_match));
				}
				// Only a full match, such as 3 of 3, turns the incentive text green with the match
				// icon; any lower count keeps the default color with the miss icon.
				if( funMatch.getMatchingCount() == funMatch.getQuestions().length ) {
					tvIncentive.setTextColor(getResources().getColor(R.color.velverex_text_green));
					tvIncentive.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_funmatch_incentive_match, 0);
				} else {
					tvIncentive.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_funmatch_incentive_miss, 0);
				}
				tvResult.setVisibility(View.VISIBLE);
			}
			else {
				// Before an answer exists, the panel text depends on direction and on the
				// contact's gender.
				if (mMessage.isIncoming()) {
					tvSmile.setText(app.getTranslation((isFemale) ? R.string.tk_msg_text_funmatch_from_her : R.string.tk_msg_text_funmatch_from_him));
				}
				else {
					tvSmile.setText(app.getTranslation((isFemale) ? R.string.tk_msg_text_funmatch_to_her : R.string.tk_msg_text_funmatch_to_him));
				}
			}

			// Fun-match messages show the question list instead of the free-text body.
			tvBody.setVisibility(View.GONE);

			break;

		case COMMENT:
			typeDrawableId = R.drawable.ic_msg_type_text;
			typeText = R.string.tk_msg_type_message;

			break;

		case IMAGE_RELEASE:
			typeDrawableId = R.drawable.ic_msg_type_picture;
			typeText = R.string.tk_msg_type_pic_release;
			break;

		case LIKE:
			typeDrawableId = R.drawable.ic_msg_type_like;
			typeText = R.string.tk_msg_type_like;
			ivSmile.setImageResource(R.drawable.ic_like);
			tvSmile.setText(standardMessage);
			// The profile shortcut appears only on received messages; the active check further
			// down can still hide it.
			btnProfile.setVisibility((mMessage.isIncoming() ? View.VISIBLE : View.GONE));
			btnProfile.setText(buttonProfile + " " + mContact.getDisplayName());
			root.findViewById(R.id.container_smile).setVisibility(View.VISIBLE);
			// The divider separates the standard panel from a personal text and is shown only when
			// such a text exists.
			if (!personalMessage.isEmpty()) {
				root.findViewById(R.id.message_divider).setVisibility(View.VISIBLE);
			}
			break;

		case REJECTION:
			typeText = R.string.tk_msg_type_goodbye;
			// A rejection shows its standard text only when it is non-empty, and the divider only
			// when a personal text follows it.
			if (!standardMessage.isEmpty()) {
				TextView tvRejection = (TextView) root.findViewById(R.id.textView_rejection);
				tvRejection.setText(standardMessage);
				tvRejection.setVisibility(View.VISIBLE);
				if (!personalMessage.isEmpty()) {
					root.findViewById(R.id.message_divider).setVisibility(View.VISIBLE);
				}
			}
			break;

		case SMILE:
		case SMILE_BACK:
			typeDrawableId = R.drawable.ic_msg_type_smile;
			typeText = R.string.tk_msg_type_smile;
			ivSmile.setImageResource(R.drawable.ic_smile);
			tvSmile.setText(standardMessage);
			btnProfile.setVisibility((mMessage.isIncoming() ? View.VISIBLE : View.GONE));
			btnProfile.setText(buttonProfile + " " + mContact.getDisplayName());
			root.findViewById(R.id.container_smile).setVisibility(View.VISIBLE);
			if (!personalMessage.isEmpty()) {
				root.findViewById(R.id.message_divider).setVisibility(View.VISIBLE);
			}
			break;

		case TEXT:
			typeDrawableId = R.drawable.ic_msg_type_text;
			typeText = R.string.tk_msg_type_message;

			break;

		case WELCOME:
			typeDrawableId = R.drawable.ic_msg_type_welcome;
			typeText = R.string.tk_msg_type_welcome_greeting;

			ivSmile.setImageResource(R.drawable.ic_welcome);
			tvSmile.setText(standardMessage);
			btnProfile.setVisibility((mMessage.isIncoming() ? View.VISIBLE : View.GONE));
			btnProfile.setText(buttonProfile + " " + mContact.getDisplayName());
			root.findViewById(R.id.container_smile).setVisibility(View.VISIBLE);
			if (!personalMessage.isEmpty()) {
				root.findViewById(R.id.message_divider).setVisibility(View.VISIBLE);
			}
			break;

		default:
			typeText = R.string.tk_msg_type_message;
			break;
		}

		// Picture thumbnails are added for any message type that carries URLs, not only
		// IMAGE_RELEASE.
		if (mMessage.getPictureReleaseURLs() != null && mMessage.getPictureReleaseURLs().length > 0) {
			fillImageReleaseView(root);
		}

		tvType.setCompoundDrawablesWithIntrinsicBounds(typeDrawableId, 0, 0, 0);
		tvType.setText(app.getTranslation(typeText));

		// Shows the sent time as day.month.year and 24-hour time, using the device's default
		// locale.
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault());
		String date = sdf.format(mMessage.getMessageHeader().getSent());
		tvDate.setText(date);
		tvSubject.setText(mMessage.getMessageHeader().getSubject());
		tvBody.setText(personalMessage);

		View premiumBar = root.findViewById(R.id.container_premium);
		// When the header flag checked here is set, the body text is blurred and a premium bar
		// opening the premium showroom is shown; otherwise blur is turned off and the bar hidden.
		if (mMessage.getMessageHeader().isBodyObfuscated()) {
            TextView tvPremiumHeadline = (TextView) root.findViewById(R.id.textView_headline_premium);
            TextView tvPremiumMessage = (TextView) root.findViewById(R.id.textView_message_premium);
            tvPremiumHeadline.setText(app.getTranslation(R.string.tk_readmessage_premium_h1));
            tvPremiumMessage.setText(app.getTranslation(R.string.tk_readmessage_premium_text));
            tvPremiumMessage.setVisibility(View.VISIBLE);

			tvBody.setBlurEnabled(true);
			premiumBar.setVisibility(View.VISIBLE);
			premiumBar.setEnabled(true);
			premiumBar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
                    PremiumShowRoomActivity.start(getContext());
				}
			});
		}
		else {
            tvBody.setBlurEnabled(false);
			premiumBar.setVisibility(View.GONE);
		}

		// An inactive contact has no reachable profile, so this overrides any visibility chosen in
		// the switch.
		if( ! mContact.isActive() ) {
		    btnProfile.setVisibility(View.GONE);
		}

		btnProfile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ProfileActivity.start(getContext(), mContact);
			}
		});

		// Replying is hidden for inactive contacts, for sent messages and for fun-match messages,
		// which are answered inside the fun-match list instead.
		if( !mContact.isActive() || ! mMessage.isIncoming() || mMessage.getFunMatch() != null ) {
		    btnReply.setVisibility(View.GONE);
		}

		// The button's color and action are set even when it is hidden. With free-text rights it
		// is red and opens the compose screen; without them it is gray but still enabled, and a
		// tap opens the premium dialog.
		if (mRights.isFreetextAllowed()) {
			btnReply.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.velverex_red)));
			btnReply.setEnabled(true);
			btnReply.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The click may arrive after the fragment is detached, in which case there is
					// no activity to start from or animate.
					Activity activity = getActivity();
					if( activity == null )
					    return;
					
					Intent intent = new Intent(getActivity(), ComposeTextMessageActivity.class);
					// The compose screen receives the contact and this message as JSON, under the
					// same keys this fragment reads.
					intent.putExtra("json_contact", JsonUtils.createFrom(mContact));
					intent.putExtra("json_message", JsonUtils.createFrom(mMessage));
					startActivity(intent);
					activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			});
		}
		else {
			btnReply.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.velverex_gray)));
			btnReply.setEnabled(true);
			btnReply.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new PremiumDialogBuilder(getContext(), "fromMessage", mContact.getChiffre()).create().show();
				}
			});
		}

		return root;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.readmessage, menu);
		// The title comes from the app's translation lookup rather than from the menu resource
		// text.
		MenuItem item = menu.findItem(R.id.item_delete);
		item.setTitle(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_menu_delete));
		item.setVisible(true);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * After the user confirms, asks the API to delete the message by its ID and reacts once the
	 * result arrives.
	 */
	private void onDeleteLiveMessage() {
		AlertDialogBuilder builder = new AlertDialogBuilder(getContext());
		builder.setMessage(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_dialog_text_delete_message));
		builder.setNegativeButton(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_button_cancel), null);
		builder.setPositiveButton(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_button_delete), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ApiCalls api = new ApiCalls();
				HttpTask task = api.deleteMessage(new APIResultHandler<Void>() {

					@Override
					public void done(int statusCode, Void result, Throwable error) {
						String text;
						boolean exit;

						// A status code of 0 is treated as no connection. Only that case keeps the
						// screen open; any other failure still broadcasts the change and closes
						// the screen, with an error toast.
						if (HttpResult.isStatusOK(statusCode)) {
							text = VelverexMessengerApp.getInstance().getTranslation(R.string.tk_toast_message_deleted);
							exit = true;
						} else if (statusCode == 0) {
							text = VelverexMessengerApp.getInstance().getTranslation(R.string.tk_error_deletemessage_offline);
							exit = false;
						} else {
							text = VelverexMessengerApp.getInstance().getTranslation(R.string.tk_error_deletemessage);
							exit = true;
						}

						if (exit) {
							// broadcast a change notification so the old message is no longer displayed
							NotificationMessage nm = NotificationMessage.createFromMessage(mContact, mMessage);
							// Passes a notification built from this contact and message, so other
							// parts of the app can stop showing it.
							PubnubReceiver.broadcastChange(getContext(), nm);
                            // Exceptions from finishing, such as a null activity when the fragment
                            // is already detached, are swallowed.
                            try {
                                getActivity().finish();
                            }
                            catch (Exception ex) {
                                // noop
                            }
						}
						// The toast is shown in every outcome, after the screen may have started
						// finishing.
						Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
					}
				}, mMessage.getMessageHeader().getMessageId());

				// The running request is handed to the base fragment's observeTask.
				observeTask(task);
			}
		});
		builder.create().show();
	}

	/**
	 * Drafts exist only in local storage, so deletion rewrites the contact's stored message list
	 * instead of calling the API.
	 */
	private void onDeleteDraftMessage() {
		AlertDialogBuilder builder = new AlertDialogBuilder(getContext());
		builder.setMessage(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_dialog_text_delete_message));
		builder.setNegativeButton(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_button_cancel), null);
		builder.setPositiveButton(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_button_delete), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String chiffre = mContact.getChiffre();
				// Relies on Message equality to find the draft inside the freshly loaded list.
				List<Message> list = VelverexMessengerApp.getInstance().loadMessages(chiffre);
				// List.remove(Object) removes only the first matching instance
				boolean success = list.remove(mMessage);
				while( list.remove(mMessage) );
				// The list is stored back even when nothing matched.
				VelverexMessengerApp.getInstance().storeMessages(chiffre, list);
				// The broadcast and toast happen only when at least one copy was removed, but the
				// screen closes in either case.
				if (success) {
					// since the message has been deleted, we will broadcast a change notification to avoid displaying the old one
					NotificationMessage nm = NotificationMessage.createFromMessage(mContact, mMessage);
					PubnubReceiver.broadcastChange(getContext(), nm);

					String text = VelverexMessengerApp.getInstance().getTranslation(R.string.tk_toast_message_deleted);
					Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
				}
                try {
                    getActivity().finish();
                }
                catch (Exception ex) {
                    // noop
                }
			}
		});
		builder.create().show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.item_delete:
			// Chooses local or server-side deletion based on the message's draft flag.
			if (mMessage.isDraft()) {
				onDeleteDraftMessage();
			} else {
				onDeleteLiveMessage();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
