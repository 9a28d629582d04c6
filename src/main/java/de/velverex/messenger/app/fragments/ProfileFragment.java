/*
 * Shows another user's profile for a contact whose JSON comes in the fragment arguments.
 * refreshView binds a Profile to every card: header, characteristics, quote, about-me, interests
 * and matching. It runs first with the serialized profile from the arguments and again with the
 * profile fetched from the server, and each run re-installs click listeners that capture that
 * profile. Scrolling fades a ProfileActivity host's action bar and reports the matching section as
 * visited. Menu items and like buttons go through sendGenericMessage, and the rights from the
 * fetch gate the fun-match entry.
 */
package de.velverex.messenger.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.elvivio.app.ActivityStarter;
import de.elvivio.app.AppBaseActivity;
import de.elvivio.app.BaseFragment;
import de.elvivio.app.FragmentUtil;
import de.elvivio.graphics.MetricUtils;
import de.elvivio.http.APIResultHandler;
import de.elvivio.http.HttpResult;
import de.elvivio.http.HttpTask;
import de.elvivio.json.JsonUtils;
import de.elvivio.widget.ImageViewLoader;
import de.elvivio.widget.LinearAdapterLayout;
import de.velverex.messenger.R;
import de.velverex.messenger.api.ApiCalls;
import de.velverex.messenger.app.AlertDialogBuilder;
import de.velverex.messenger.app.ComposeFunMatchActivity;
import de.velverex.messenger.app.GalleryActivity;
import de.velverex.messenger.app.VelverexMessengerApp;
import de.velverex.messenger.app.ProfileActivity;
import de.velverex.messenger.app.ProfilePagerActivity;
import de.velverex.messenger.messaging.PubnubReceiver;
import de.velverex.messenger.model.AboutMe;
import de.velverex.messenger.model.ApiError;
import de.velverex.messenger.model.Category;
import de.velverex.messenger.model.Contact;
import de.velverex.messenger.model.Gender;
import de.velverex.messenger.model.Interest;
import de.velverex.messenger.model.Message;
import de.velverex.messenger.model.MessageHeader.MessageType;
import de.velverex.messenger.model.NotificationMessage;
import de.velverex.messenger.model.PictureURL;
import de.velverex.messenger.model.Profile;
import de.velverex.messenger.model.ProfileWrapper;
import de.velverex.messenger.model.Rights;
import de.velverex.messenger.model.SentMessage;
import de.velverex.messenger.view.ProgressRing;
import de.velverex.messenger.widget.UrlKeyedMaskedImageViewLoader;

/**
 * Requires ARG_CONTACT in the arguments. ARG_PROFILE and ARG_EXIT_ON_ERROR are optional, and a
 * missing profile only leaves the loading view showing until the fetch succeeds.
 */
public class ProfileFragment extends BaseFragment {

    /**
     * Holds the contact as a JSON string, parsed with JsonUtils. Its chiffre addresses every
     * server call, message and gallery launch in this fragment.
     */
    public static final String ARG_CONTACT = "json_contact";
    /**
     * Holds a Serializable Profile that is shown before the server answers. When it is absent,
     * getSerializable yields null and refreshView does nothing.
     */
    public static final String ARG_PROFILE = "ser_profile";
	/**
	 * When true, a failed profile fetch shows a toast and finishes the host activity. It defaults
	 * to false.
	 */
	public static final String ARG_EXIT_ON_ERROR = "bool_exit_on_error";

	private NestedScrollView svProfile;
	private CardView cardHeader;
	private ImageView ivBackground;
	private ImageView ivUser;
	private TextView tvMatchingPoints;
	private TextView tvName;
	private TextView tvOnline;

	private CardView cardAboutMe;
	private TextView tvAboutMe;
	private LinearAdapterLayout listAboutMe;

	private CardView cardInterests;
	private TextView tvInterests;
	private LinearAdapterLayout listInterests;
	
	private TextView tvProfileHeadline;
	private TextView tvProfileBody;
	private TextView tvProfileEducation;
	private TextView tvProfileLanguages;
	private TextView tvProfileKids;
	private TextView tvProfileLocation;
	private TextView tvProfileMaritialStatus;
	private TextView tvProfilePets;
	private TextView tvProfileSmoker;
	private TextView tvProfileSportivity;

	private CardView cardCite;
	private TextView tvCiteHeadline;
	private TextView tvCite;
	
	private CardView cardMatching;
	private TextView tvMatchingHeadline;
	private ImageView ivMatchingContact;
	private ImageView ivMatchingMe;
	private ProgressBar pbPersonality;
	private ProgressBar pbHabits;
	private ProgressBar pbInterests;
	private TextView tvMatchingPersonality;
	private TextView tvMatchingHabits;
	private TextView tvMatchingInterests;

	private ProgressRing pbMatching;
	private TextView tvRingMatchingPoints;
	private TextView tvRingMatchingText;

	/**
	 * Loading overlay, hidden once the first non-null profile is bound.
	 */
	private View vLoading;
	
	private Profile mProfile;

	/**
	 * Assigned in onCreateView, so onViewCreated, the listeners and the gallery launch all rely on
	 * that having run first.
	 */
	private Contact contact;

	private Button btnGallery;

	private View btnStatement;

	private View btnLikePhoto;

	/**
	 * Starts as a default Rights so the fun-match menu check has an object before the fetch
	 * returns. A successful fetch replaces it with the server's rights.
	 */
	private Rights mRights = new Rights();

	/**
	 * Guards the visited report so it is sent once per view creation. It is cleared again when the
	 * view is rebuilt or when the report call fails.
	 */
	private boolean mProfileMatchingTabVisited;

	public ProfileFragment() {
		// Tells the host to call onCreateOptionsMenu and onOptionsItemSelected for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		// Parsed when the view is created rather than once per fragment, so a rebuilt view reads
		// the contact from the arguments again.
		this.contact = JsonUtils.readFromContent( getArguments().getString( ARG_CONTACT ), Contact.class );

		// Reset so that a recreated view reports the matching section again.
		mProfileMatchingTabVisited = false;

		View root = inflater.inflate( R.layout.fragment_profile, container, false );
		ivBackground = (ImageView) root.findViewById( R.id.imageView_profileBackground );
		ivUser = (ImageView) root.findViewById( R.id.imageView_user );
		tvMatchingPoints = (TextView) root.findViewById( R.id.textView_matchingPoints );
		tvName = (TextView) root.findViewById( R.id.textView_name );
		tvOnline = (TextView) root.findViewById( R.id.textView_online );

		tvProfileHeadline = (TextView) root.findViewById( R.id.textView_profile_headline );
		tvProfileBody = (TextView) root.findViewById( R.id.textView_profile_body );
		tvProfileEducation = (TextView) root.findViewById( R.id.textView_profile_education );
		tvProfileLanguages = (TextView) root.findViewById( R.id.textView_profile_languages );
		tvProfileKids = (TextView) root.findViewById( R.id.textView_profile_kids );
		tvProfileLocation = (TextView) root.findViewById( R.id.textView_profile_location );
		tvProfileMaritialStatus = (TextView) root.findViewById( R.id.textView_profile_maritialStatus );
		tvProfilePets = (TextView) root.findViewById( R.id.textView_profile_pets );
		tvProfileSmoker = (TextView) root.findViewById( R.id.textView_profile_smoker );
		tvProfileSportivity = (TextView) root.findViewById( R.id.textView_profile_sportivity );

		btnGallery = (Button) root.findViewById( R.id.button_gallery );
		btnStatement = root.findViewById( R.id.button_statement );
		btnLikePhoto = root.findViewById( R.id.button_like_photo );

		cardCite = (CardView) root.findViewById( R.id.card_cite );
		tvCiteHeadline = (TextView) root.findViewById( R.id.textView_cite_headline );
		tvCite = (TextView) root.findViewById( R.id.textView_cite );

		cardAboutMe = (CardView) root.findViewById( R.id.card_aboutMe );
		tvAboutMe = (TextView) root.findViewById( R.id.textView_aboutMe );
		listAboutMe = (LinearAdapterLayout) root.findViewById( R.id.list_aboutMe );

		cardInterests = (CardView) root.findViewById( R.id.card_interests );
		tvInterests = (TextView) root.findViewById( R.id.textView_interests );
		listInterests = (LinearAdapterLayout) root.findViewById( R.id.list_interests );

		cardMatching = (CardView) root.findViewById( R.id.card_matching );
		tvMatchingHeadline = (TextView) root.findViewById( R.id.textView_matching_headline );
		ivMatchingContact = (ImageView) root.findViewById( R.id.imageView_contact );
		ivMatchingMe = (ImageView) root.findViewById( R.id.imageView_me );
		pbPersonality = (ProgressBar) root.findViewById( R.id.progressBar_personality );
		pbHabits = (ProgressBar) root.findViewById( R.id.progressBar_habits );
		pbInterests = (ProgressBar) root.findViewById( R.id.progressBar_interests );
		pbMatching = (ProgressRing) root.findViewById( R.id.progressBar_matching );
		tvMatchingPersonality = (TextView) root.findViewById( R.id.textView_matchingPersonality );
		tvMatchingHabits = (TextView) root.findViewById( R.id.textView_matchingHabits );
		tvMatchingInterests = (TextView) root.findViewById( R.id.textView_matchingInterests );
		tvRingMatchingPoints = (TextView) root.findViewById( R.id.textView_ring_matchingPoints );
		tvRingMatchingText = (TextView) root.findViewById( R.id.textView_ring_matchingText );

		cardHeader = (CardView) root.findViewById( R.id.card_header );

		vLoading = root.findViewById( R.id.container_loading );

		TextView tvLoading = (TextView) vLoading.findViewById( R.id.textView_loading );
		// Text comes from the app's translation lookup by key rather than straight from the string
		// resource, like every user-facing text here.
		tvLoading.setText( VelverexMessengerApp.getInstance().getTranslation( R.string.tk_info_profile_loading ) );

		svProfile = (NestedScrollView) root.findViewById( R.id.scrollView_profile );

		svProfile.setOnScrollChangeListener( new NestedScrollView.OnScrollChangeListener() {
			@Override
			public void onScrollChange( NestedScrollView who, int l, int t, int oldl, int oldt ) {
				FragmentActivity fragActivity = getActivity();

				if ( fragActivity instanceof ProfileActivity ) {
					ProfileActivity activity = (ProfileActivity) getActivity();
					// Fade distance: header card height minus action bar height minus 25dp. For
					// example, a 600px header, a 150px bar and 25dp = 75px at 3x density give
					// 375px.
					int headerHeight = cardHeader.getHeight() - activity.getSupportActionBar().getHeight() - MetricUtils.dpToPx( 25 );
					// Clamps the scroll offset t into [0, headerHeight] and divides. With
					// headerHeight 375, t = 150 gives 0.4 and an alpha of 102, while any t of 375
					// or more gives 1.0 and an alpha of 255.
					float ratio = (float) Math.min( Math.max( t, 0 ), headerHeight ) / headerHeight;

					int newAlpha = (int) (255 * ratio);

					// Drawables take an int alpha from 0 to 255, while the title view takes a
					// float from 0 to 1, so both forms are applied.
					activity.getActionBarBackgroundDrawable().setAlpha( newAlpha );
					activity.getStatusBarBackgroundDrawable().setAlpha( newAlpha );
					activity.getTitleView().setAlpha( ratio );
				}

				// Report the matching section as visited once; allow a retry if the call fails
				if ( t >= cardInterests.getY() ) {
					if (!mProfileMatchingTabVisited) {
						// Set before the request so the many scroll events that arrive while it is
						// in flight do not send duplicates.
						mProfileMatchingTabVisited = true;

						new ApiCalls().setProfileVisitedAt( new APIResultHandler<Void>() {
							@Override
							public void done( int statusCode, Void type, Throwable error ) {

								if (!HttpResult.isStatusOK( statusCode )) {
									// Only a non-OK status clears the flag, so the next scroll
									// past the interests card sends the report again.
									mProfileMatchingTabVisited = false;
								}
							}
						}, contact.getChiffre(), "MATCHING_TAB" );
					}
				}
			}
		} );

		return root;
	}

	@Override
	public void onViewCreated( View root, Bundle savedInstanceState ) {
		super.onViewCreated( root, savedInstanceState );

		Profile profile = (Profile) getArguments().getSerializable( ARG_PROFILE );
		// Binds the argument profile at once so the page fills before the network answers; null
		// keeps the loading view.
		refreshView( profile );

		// Fetches the current profile together with the viewer's rights for this contact.
		HttpTask task = new ApiCalls().getProfile( new APIResultHandler<ProfileWrapper>() {
            @Override
            public void done( int statusCode, ProfileWrapper wrapper, Throwable error ) {
                if ( HttpResult.isStatusOK( statusCode ) && wrapper != null ) {
	                // Stored so that the fun-match menu and getRights use the server's values from
	                // now on.
	                mRights = wrapper.getRights();

	                FragmentActivity fragActivity = getActivity();

	                // Only a ProfileActivity host is told about the loaded rights; other hosts are
	                // not notified.
	                if ( fragActivity instanceof ProfileActivity ) {
		                ProfileActivity activity = (ProfileActivity) getActivity();
						activity.onRightsLoaded( ProfileFragment.this, wrapper.getRights() );
	                }



                    // The second bind overwrites every view and replaces each click listener with
                    // one capturing the fresh profile.
                    refreshView( wrapper.getProfile() );
                } else if (getArguments().getBoolean( ARG_EXIT_ON_ERROR, false )) {
                    Toast.makeText( getContext(), VelverexMessengerApp.getInstance().getTranslation( R.string.tk_error_profile_could_not_load ), Toast.LENGTH_SHORT ).show();
                    getActivity().finish();
                }
            }
        }, this.contact.getChiffre() );

        observeTask( task );
	}

	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
		// Inflates the menu, then overrides each title with its translated text.
		inflater.inflate( R.menu.profile, menu );

		menu.findItem( R.id.item_send_smile ).setTitle( VelverexMessengerApp.getInstance().getTranslation( R.string.tk_menu_send_smile ) );
		menu.findItem( R.id.item_send_pic_release ).setTitle( VelverexMessengerApp.getInstance().getTranslation( R.string.tk_menu_send_pic_release ) );
		menu.findItem( R.id.item_send_funmatch ).setTitle( VelverexMessengerApp.getInstance().getTranslation( R.string.tk_menu_send_funmatch ) );

		super.onCreateOptionsMenu( menu, inflater );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		switch ( item.getItemId() ) {
            case R.id.item_send_smile:
                // Smiles and picture releases carry neither a category nor an about-me id.
                sendGenericMessage( MessageType.SMILE, null, null );
                return true;

			case R.id.item_send_pic_release:
				sendGenericMessage( MessageType.IMAGE_RELEASE, null, null );
				return true;

			case R.id.item_send_funmatch:
				// Uses mRights, which holds the default until the profile fetch succeeds.
				if ( mRights.isFunMatchAllowed() ) {
					// Passes this fragment's own arguments on, so the compose screen receives the
					// same contact keys. The callback runs when that activity returns.
					ComposeFunMatchActivity.start( (AppBaseActivity) getActivity(), null, getArguments(), new ActivityStarter.OnActivityResultCallback() {
						@Override
						public void onActivityResult( int requestCode, int resultCode, Intent data ) {
							FragmentActivity activity = getActivity();
							// Only a pager host closes after a successful compose.
							if ( Activity.RESULT_OK == resultCode && activity instanceof ProfilePagerActivity ) {
								Toast.makeText( getContext(), VelverexMessengerApp.getInstance().getTranslation( R.string.tk_profile_add_success ), Toast.LENGTH_LONG ).show();

								activity.setResult( Activity.RESULT_OK );
								activity.finish();
							}
						}
					} );
				} else {
					// When fun-match is not allowed, a dialog with an OK button explains why
					// instead of opening the compose screen.
					AlertDialogBuilder builder = new AlertDialogBuilder( getContext() );
					builder.setMessage( VelverexMessengerApp.getInstance().getTranslation( R.string.tk_error_funmatch_not_allowed ) );
					builder.setPositiveButton( getString( R.string.button_ok ), null );
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				// The item counts as handled in both branches.
				return true;
		}

		return super.onOptionsItemSelected( item );
	}

	/**
	 * Returns the default Rights until the profile fetch succeeds, and the server's rights after
	 * that.
	 */
	public Rights getRights() {
		return mRights;
	}

	/**
	 * Posts a SentMessage to the contact. Likes set a category: PERSONALSTATEMENT from the quote
	 * card, PHOTOS from the photo button, and ABOUTME with the row's id from about-me rows. Smiles
	 * and picture releases pass nulls.
	 */
	private void sendGenericMessage( @NonNull MessageType type, @Nullable Category category, @Nullable Integer aboutMeId ) {
		SentMessage message = new SentMessage();

		message.setRecipient(contact.getChiffre());
		message.setMessageType(type);
		message.setCategory(category);
		message.setAboutMeId(aboutMeId);

		final String successText;
		String offlineText;

		// Picks the toast texts for each type. The offline text is shown only when the call ends
		// with status 0.
		switch (type) {
			case LIKE:
				successText = VelverexMessengerApp.getInstance().getTranslation( R.string.tk_profile_like_success );
				offlineText = VelverexMessengerApp.getInstance().getTranslation( R.string.tk_error_like_offline );
				break;
            case SMILE:
                successText = VelverexMessengerApp.getInstance().getTranslation( R.string.tk_profile_smile_success );
				offlineText = VelverexMessengerApp.getInstance().getTranslation( R.string.tk_message_connection_error );
                break;
			case IMAGE_RELEASE:
				successText = VelverexMessengerApp.getInstance().getTranslation( R.string.tk_profile_picrelease_success );
				offlineText = VelverexMessengerApp.getInstance().getTranslation( R.string.tk_message_connection_error );
				break;
			default:
				// An empty success text suppresses the success toast through the isEmpty check in
				// the handler.
				successText = "";
				offlineText = VelverexMessengerApp.getInstance().getTranslation( R.string.tk_message_connection_error );
		}

		// A final copy, so the anonymous handler can capture it.
		final String messageText = offlineText;

		HttpTask task = new ApiCalls().postMessage( new APIResultHandler<Message>() {

			@Override
			public void done( int statusCode, Message response, Throwable error ) {
				// Success needs a response body, no error and an OK status together.
				if ( response != null && error == null && HttpResult.isStatusOK( statusCode ) ) {
					// Broadcasts a notification built from the contact and the returned message,
					// so other listeners in the app see the new message.
					PubnubReceiver.broadcastChange( getContext(), NotificationMessage.createFromMessage( contact, response ) );

					if ( ! TextUtils.isEmpty( successText ) ) {
						Toast.makeText( getContext(), successText, Toast.LENGTH_LONG ).show();
					}

					FragmentActivity activity = getActivity();

					// A pager host is closed with RESULT_OK after any successful send; other hosts
					// stay open.
					if ( activity instanceof ProfilePagerActivity) {
						activity.setResult( Activity.RESULT_OK );
						activity.finish();

						Toast.makeText( getContext(), VelverexMessengerApp.getInstance().getTranslation( R.string.tk_profile_add_success ), Toast.LENGTH_LONG ).show();
					}
				} else {
					// The error's message is read as a JSON ApiError. When that yields an object,
					// the server's own message is shown in a dialog.
					ApiError apiError = error != null ? JsonUtils.readFromContent( error.getMessage(), ApiError.class ) : null;

					if ( null != apiError ) {
						AlertDialogBuilder builder = new AlertDialogBuilder( getContext() );
						builder.setMessage( apiError.getMessage() );
						builder.setPositiveButton( VelverexMessengerApp.getInstance().getTranslation( R.string.tk_button_ok ), null );
						AlertDialog dialog = builder.create();
						dialog.show();
					} else {
						String errorMessage;

						// Status 0 is treated as the offline case. For example, a LIKE with status
						// 0 shows the like-offline text, while status 500 shows the generic
						// loading error.
						if ( statusCode == 0 ) {
							errorMessage = messageText;
						} else {
							errorMessage = VelverexMessengerApp.getInstance().getTranslation( R.string.tk_generic_loading_error );
						}

                        Toast.makeText( getContext(), errorMessage, Toast.LENGTH_LONG ).show();
					}
				}
			}

		}, message );

		observeTask( task );
	}

	/**
	 * Binds every view from the profile and does nothing for null. It dereferences getHowWeMatch,
	 * getPersonalCite and getStatus directly, so the profile must supply them. It may run more
	 * than once, and each run resets visibility and listeners.
	 */
	private void refreshView(Profile profile) {
		if ( profile != null ) {
			this.vLoading.setVisibility( View.GONE );

			new ImageViewLoader(this, ivBackground, profile.getBackgroundImage()).load();

			// Concatenating with "" turns the int into text, so setText(CharSequence) is called
			// instead of the setText(int) resource-id overload.
			tvMatchingPoints.setText("" + profile.getHowWeMatch().getMatchingPoints());
			tvMatchingPoints.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					// Scrolls to the midpoint of the matching card's top and bottom. A card from
					// 1200 to 1800 scrolls to 1500.
					svProfile.smoothScrollTo( 0, (cardMatching.getTop() + cardMatching.getBottom() ) / 2 );
				}
			} );

			{
				String name = profile.getOccupation();
				String age =  ", " + profile.getAge();
				// Builds occupation followed by ", age". For "Pilot" and 34, combined is "Pilot,
				// 34".
				String combined = name + age;

				SpannableStringBuilder ssb = new SpannableStringBuilder( combined );

				// Colours the span from the end of the first part to the end, so only ", 34"
				// (characters 5 to 9) turns light gray.
				ssb.setSpan( new ForegroundColorSpan( getResources().getColor( R.color.velverex_text_light_gray ) ), name.length(), combined.length(), 0 );

				this.tvName.setText(ssb);
			}

			tvOnline.setText( VelverexMessengerApp.getInstance().getTranslation( R.string.tk_profile_currently_online ) );
			// The text stays the same; only the right-hand drawable switches between green and red
			// with the online flag.
			tvOnline.setCompoundDrawablesWithIntrinsicBounds( 0, 0, profile.getOnline() ? R.drawable.online_green : R.drawable.online_red, 0);

			setNonEmptyText( tvProfileHeadline, VelverexMessengerApp.getInstance().getTranslation( R.string.tk_profile_headline_characteristics ) );
			// Each characteristic collapses when it is empty, so missing fields take no space.
			setNonEmptyText( tvProfileBody, profile.getBody() );
			setNonEmptyText( tvProfileEducation, profile.getEducation() );
			setNonEmptyText( tvProfileLanguages, profile.getLanguages() );
			setNonEmptyText( tvProfileKids, profile.getKids() );
			setNonEmptyText( tvProfileLocation, profile.getLocation() );
			setNonEmptyText( tvProfileMaritialStatus, profile.getMaritialStatus() );
			setNonEmptyText( tvProfilePets, profile.getPets() );
			setNonEmptyText( tvProfileSmoker, profile.getSmoker() );
			setNonEmptyText( tvProfileSportivity, profile.getSportivity() );

			// Hides the quote card when the quote is empty. The text is still set so a later bind
			// can show it.
			cardCite.setVisibility(profile.getPersonalCite().isEmpty() ? View.GONE : View.VISIBLE);
			tvCiteHeadline.setText( VelverexMessengerApp.getInstance().getTranslation( R.string.tk_profile_headline_personalquote ) );
			tvCite.setText(profile.getPersonalCite());

			// The quote card's like button sends a LIKE in the PERSONALSTATEMENT category.
			cardCite.findViewById( R.id.button_like ).setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					sendGenericMessage(MessageType.LIKE, Category.PERSONALSTATEMENT, null);
				}
			} );

			AboutMe[] aboutMes = profile.getAboutMe();

			// Shown only with at least one entry. The adapter is replaced only in that case, so a
			// later empty bind hides the card but leaves the old adapter attached.
			cardAboutMe.setVisibility( aboutMes != null && aboutMes.length != 0 ? View.VISIBLE : View.GONE );

			if ( aboutMes != null && aboutMes.length != 0 ) {
				// Any gender other than FEMALE gets the male title variant.
				int titleRes = Gender.FEMALE.equals( this.contact.getGender() ) ? R.string.tk_profile_aboutme_w : R.string.tk_profile_aboutme_m;
				this.tvAboutMe.setText( VelverexMessengerApp.getInstance().getTranslation( titleRes ) );
				this.listAboutMe.setAdapter( new AboutMeAdapter( getContext(), profile.getAboutMe() ) );
			}

			// Hidden for incomplete profiles, but the bars and ring below are still filled.
			cardMatching.setVisibility(profile.isComplete() ? View.VISIBLE : View.GONE);
			tvMatchingHeadline.setText( VelverexMessengerApp.getInstance().getTranslation(Gender.FEMALE.equals( this.contact.getGender() ) ? R.string.tk_profile_headline_matching_w : R.string.tk_profile_headline_matching_m) );

			// Values above 100 are clamped, so 130 shows as 100.
			pbPersonality.setProgress(Math.min(100, profile.getHowWeMatch().getPersonality()));
			tvMatchingPersonality.setText( VelverexMessengerApp.getInstance().getTranslation( R.string.tk_profile_matching_personality ) );
			pbHabits.setProgress(Math.min(100, profile.getHowWeMatch().getHabits()));
			tvMatchingHabits.setText( VelverexMessengerApp.getInstance().getTranslation( R.string.tk_profile_matching_habits ) );
			pbInterests.setProgress(Math.min(100, profile.getHowWeMatch().getInterests()));
			tvMatchingInterests.setText( VelverexMessengerApp.getInstance().getTranslation( R.string.tk_profile_matching_interests ) );

			// The ring receives the raw matching points, with its maximum set to 100.
			pbMatching.setProgress(profile.getHowWeMatch().getMatchingPoints());
			pbMatching.setMaxProgress(100);
			tvRingMatchingPoints.setText("" + profile.getHowWeMatch().getMatchingPoints() );

			String sMatchingPoints = VelverexMessengerApp.getInstance().getTranslation( R.string.tk_profile_matchingpoints );
			tvRingMatchingText.setText( sMatchingPoints );

			Interest[] interests = profile.getInterests();

			cardInterests.setVisibility( interests != null && interests.length != 0 ? View.VISIBLE : View.GONE );

			if ( interests != null && interests.length != 0 ) {
				this.tvInterests.setText( VelverexMessengerApp.getInstance().getTranslation( R.string.tk_profile_headline_interests ) );
				// Interests reuse AboutMeAdapter: an Interest[] passes as AboutMe[] through array
				// covariance, and the adapter hides the like button for Interest rows.
				this.listInterests.setAdapter( new AboutMeAdapter( getContext(), profile.getInterests() ) );
			}

			// The first picture is the main one. With no pictures, the URL stays empty and the
			// loaders are given the placeholder as a fallback.
			String pictureURL = "";
			PictureURL[] pictures = profile.getPictureURLs();

			if (pictures != null && pictures.length > 0) {
				pictureURL = pictures[0].getUrl();
			}

			// The placeholder follows the profile's gender, whereas the titles above follow the
			// contact's gender.
			int idFallback = Gender.FEMALE.equals( profile.getGender() ) ? R.drawable.placeholder_female_opaque : R.drawable.placeholder_male_opaque;

			// Scales from 0 to 1 around the view's centre over 500 ms. The same Animation is
			// passed for both animation slots.
			Animation anim = new ScaleAnimation( 0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, 0.5f );
			anim.setDuration( 500 );
			new UrlKeyedMaskedImageViewLoader( this, ivUser, pictureURL ).setIgnoreCache( true ).setFallback( idFallback ).setAnimated( false ).setAnimation( anim, anim ).load();

			ivUser.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					// The avatar opens the gallery at index 0; the "+n" button opens it at index
					// 1, the first additional picture.
					launchGallery( 0 );
				}
			} );

			// Counts the pictures beyond the first. Four pictures give "+3", while zero or one
			// make the button INVISIBLE, which keeps its layout space unlike GONE.
			int additionalCount = 0;

			if ( pictures != null && pictures.length > 1 ) {
				additionalCount = pictures.length - 1;
			}

			btnGallery.setText( "+" + additionalCount );
			btnGallery.setVisibility( additionalCount > 0 ? View.VISIBLE : View.INVISIBLE );

			btnGallery.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					launchGallery( 1 );
				}
			} );

			// Shown only when the status is non-empty. A tap opens a dialog with the full status
			// text in the long-message layout.
			btnStatement.setVisibility( profile.getStatus().isEmpty() ? View.INVISIBLE : View.VISIBLE );
			btnStatement.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					AlertDialogBuilder builder = new AlertDialogBuilder( getContext() );
					builder.setTitle( VelverexMessengerApp.getInstance().getTranslation( R.string.tk_profile_status ) );

					// Inflated without a parent because the dialog supplies its own container.
					View custom = getActivity().getLayoutInflater().inflate( R.layout.dialog_long_message, null, false );
					TextView tvMessage = (TextView) custom.findViewById( R.id.textView_message );
					tvMessage.setText(profile.getStatus());
					builder.setView( custom );
					builder.setPositiveButton( VelverexMessengerApp.getInstance().getTranslation( R.string.tk_button_close ), null );
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			} );

			btnLikePhoto.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View view ) {
					// The photo like sends a LIKE in the PHOTOS category without an about-me id.
					sendGenericMessage( MessageType.LIKE, Category.PHOTOS, null );
				}
			} );

			// Both matching avatars are requested square, with ratio 1. The contact uses the main
			// picture and the viewer uses their own picture URL from the profile.
			new ImageViewLoader(this, ivMatchingContact, pictureURL).setDesiredRatio(1).setIgnoreCache( true ).setFallback( idFallback ).load();
			new ImageViewLoader(this, ivMatchingMe, profile.getMyProfilePictureUrl()).setDesiredRatio(1).setIgnoreCache( true ).setFallback( idFallback ).load();
		}
	}

	/**
	 * Null or an empty string sets GONE, which removes the view from layout; otherwise the view is
	 * shown with the text.
	 */
	private void setNonEmptyText(TextView tv, String text) {
 		if ( text != null && ! text.isEmpty()) {
			tv.setVisibility(View.VISIBLE);
			tv.setText(text);
		} else {
			tv.setVisibility(View.GONE);
		}
	}

	/**
	 * Supplies the rows of a LinearAdapterLayout for both the about-me and the interest lists.
	 * Each row shows a topic and an answer, and only non-Interest items get a like button.
	 */
	private class AboutMeAdapter extends BaseAdapter {
		private AboutMe[] aboutMes;
		private LayoutInflater inflater;

		public AboutMeAdapter( Context context, AboutMe[] aboutMes) {
			this.aboutMes = aboutMes;
			inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		}

		@Override
		public int getCount() {
			int count = 0;

			try {
				// A null array yields a count of 0.
				count = aboutMes.length;
			} catch ( NullPointerException e ) { }

			return count;
		}

		@Override
		public Object getItem( int position ) {
			AboutMe me = null;

			try {
				// A null array or an out-of-range position yields null.
				me = aboutMes[ position ];
			} catch ( Exception e ) { }

			return me;
		}

		@Override
		public long getItemId( int position ) {
			// The position doubles as the id, since items carry no stable id here.
			return position;
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {
			// Final so that the row's click listener captures this item.
			final AboutMe aboutMe = (AboutMe) getItem( position );

			// A reused row is rebound fully: the texts, the button visibility and the listener are
			// all set again, so no state from an earlier item remains.
			if ( convertView == null ) {
				convertView = inflater.inflate( R.layout.listitem_aboutme, parent, false );
			}

			TextView tvAnswer = (TextView) convertView.findViewById( R.id.textView_answer );
			TextView tvTopic = (TextView) convertView.findViewById( R.id.textView_topic );
			tvAnswer.setText(aboutMe.getAnswer());
			tvTopic.setText(aboutMe.getTopic());

			View btnLike = convertView.findViewById( R.id.button_like );

			if ( aboutMe instanceof Interest ) {
				btnLike.setVisibility( View.GONE );
			} else {
				btnLike.setVisibility( View.VISIBLE );
				btnLike.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View view ) {
						// Sends a LIKE in the ABOUTME category with this item's id.
						sendGenericMessage( MessageType.LIKE, Category.ABOUTME, aboutMe.getId() );
					}
				} );
			}

			return convertView;
		}
	}

	/**
	 * Opens GalleryFragment inside GalleryActivity, passing the contact's chiffre and the start
	 * index under the keys "string_chiffre" and "int_index", with slide-in and slide-out
	 * animations.
	 */
	private void launchGallery( int startIndex ) {
		String chiffre = contact.getChiffre();
		Bundle args = new Bundle();
		args.putString( "string_chiffre", chiffre );
		args.putInt( "int_index", startIndex );
		FragmentUtil fragmentUtil = new FragmentUtil( getContext(), R.anim.slide_in_right, R.anim.slide_out_left );
		fragmentUtil.startFragmentAsActivity( GalleryFragment.class, GalleryActivity.class, args );
	}

}
