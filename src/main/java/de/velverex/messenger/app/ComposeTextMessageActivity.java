/*
 * Lets the user compose a text message to one contact: a new message, an answer to a stored
 * message, or an edit of a stored draft. onCreate reads the contact and optional message from JSON
 * intent extras, prefills the fields on a delay and tracks user edits in mChangedContent. Sending
 * posts a SentMessage through ApiCalls; on success any draft copy is removed from the contact's
 * locally stored message list and a change is broadcast. Saving, deleting and leaving with back
 * all load, rewrite and store that same per-contact list, while the only-send flag hides save and
 * delete and turns back into a discard warning.
 */
package de.velverex.messenger.app;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.elvivio.app.ActivityStarter;
import de.elvivio.app.AppBaseActivity;
import de.elvivio.graphics.MetricUtils;
import de.elvivio.http.APIResultHandler;
import de.elvivio.http.HttpResult;
import de.elvivio.http.HttpTask;
import de.elvivio.json.JsonUtils;
import de.velverex.messenger.R;
import de.velverex.messenger.api.ApiCalls;
import de.velverex.messenger.messaging.PubnubReceiver;
import de.velverex.messenger.model.ApiError;
import de.velverex.messenger.model.Contact;
import de.velverex.messenger.model.Message;
import de.velverex.messenger.model.MessageHeader;
import de.velverex.messenger.model.NotificationMessage;
import de.velverex.messenger.model.SentMessage;
import de.velverex.messenger.widget.CircularProgressDrawable;

import java.util.List;

public class ComposeTextMessageActivity extends PSMSecondLevelActivity {
	/**
	 * Keys for the intent extras; onCreate calls getDisplayTitle() on the contact read from
	 * EXTRA_CONTACT without a null check, so callers must put it in otherInput.
	 */
	public final static String EXTRA_MESSAGE = "json_message";
	public final static String EXTRA_CONTACT = "json_contact";
	public final static String EXTRA_ONLY_SEND = "bool_only_send";

	/**
	 * Only the message is serialized here; the contact and the only-send flag must already be in
	 * otherInput, which is created empty when null. Both launch paths use request code 0 and the
	 * same slide-in transition.
	 */
	public static void start(AppBaseActivity caller, Message message, Bundle otherInput, final ActivityStarter.OnActivityResultCallback callback) {
		Intent intent = new Intent(caller, ComposeTextMessageActivity.class);

		if (otherInput == null) {
			otherInput = new Bundle();
		}

		if (message != null) {
			otherInput.putString(EXTRA_MESSAGE, JsonUtils.createFrom(message));
		}

		intent.putExtras(otherInput);

		if (callback != null) {
			caller.startActivityForResultWithCallback(callback, intent, 0);
		}
		else {
			caller.startActivityForResult(intent, 0);
		}

		caller.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	protected SwipeRefreshLayout mSwipeLayout;
	protected TextView mErrorText;
	protected ListView mList;
	protected View mErrorContainer;

	protected Contact mContact;
	protected Message mMessage;

	/**
	 * Set true by either text watcher after any change, and reset after each delayed prefill and
	 * when a draft save starts, so only later edits make back trigger a save.
	 */
	private boolean mChangedContent;
	/**
	 * When true, save and delete are hidden and back warns about discarding instead of saving a
	 * draft.
	 */
	private boolean mOnlySend;

	private EditText etSubject;
	private EditText etBody;
	private ProgressBar progressBar;

	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContact = JsonUtils.readFromContent(getIntent().getStringExtra(EXTRA_CONTACT), Contact.class);
		setTitle(" " + mContact.getDisplayTitle());
		// The message extra is optional; a null mMessage means a fresh message, and saving will
		// then create a new draft.
		mMessage = JsonUtils.readFromContent(getIntent().getStringExtra(EXTRA_MESSAGE), Message.class);
		mChangedContent = false;
		mOnlySend = getIntent().getBooleanExtra(EXTRA_ONLY_SEND, false);

		PSMActivityHelper.setContactIcon(this, mContact);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		CircularProgressDrawable drawable = new CircularProgressDrawable(Color.RED, MetricUtils.dpToPx(3));
		progressBar.setIndeterminateDrawable(drawable);

		etSubject = (EditText) findViewById(R.id.editText_subject);
		etBody = (EditText) findViewById(R.id.editText_body);

		// All runnables below use this handler with the same 200 ms delay and are queued in order,
		// so the style and hint setup runs before the subject and body prefills.
		Handler handler = new Handler();

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				etSubject.setTextAppearance(ComposeTextMessageActivity.this, R.style.Text_C4_Copytext);
				etBody.setTextAppearance(ComposeTextMessageActivity.this, R.style.Text_C4_Copytext);

				etSubject.setHint(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_hint_input_subject));
				etBody.setHint(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_hint_input_message));
			}
		}, 200);

		// An empty subject uses the copy-text style that the hint is shown in; any typed text
		// switches it to the headline style.
		TextWatcher subjectTW = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() == 0) {
					etSubject.setTextAppearance(ComposeTextMessageActivity.this, R.style.Text_C4_Copytext);
				}
				else {
					etSubject.setTextAppearance(ComposeTextMessageActivity.this, R.style.Text_H4_Headline);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				mChangedContent = true;
			}
		};

		TextWatcher bodyTW = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() == 0) {
					etBody.setTextAppearance(ComposeTextMessageActivity.this, R.style.Text_C4_Copytext);
				}
				else {
					etBody.setTextAppearance(ComposeTextMessageActivity.this, R.style.Text_C1_Copytext);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				mChangedContent = true;
			}
		};

		etSubject.addTextChangedListener(subjectTW);
		etBody.addTextChangedListener(bodyTW);

		// The subject and body returned here are used without null checks, so the message must
		// carry non-null strings.
		if (mMessage != null) {
			final String subject = mMessage.getMessageHeader().getSubject();

			if (!subject.isEmpty()) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Drafts keep their subject unchanged; any other message gets the
						// translated answer prefix, e.g. subject "Hello" becomes that prefix
						// followed by "Hello".
						String prefix = mMessage.isDraft() ? "" : VelverexMessengerApp.getInstance().getTranslation(R.string.tk_message_answer_subject_prefix);

						etSubject.setText(prefix + subject);
						etSubject.setTextAppearance(ComposeTextMessageActivity.this, R.style.Text_H4_Headline);
						// setText fires the subject watcher, which sets mChangedContent to true;
						// clearing it here keeps the prefilled text from counting as a user edit.
						mChangedContent = false;
					}
				}, 200);
			}

			final String body = mMessage.getPersonalMessageBody();

			// The body is prefilled only for drafts, so answering a received message starts with
			// an empty body.
			if (!body.isEmpty() && mMessage.isDraft()) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						etBody.setText(body);
						etBody.setTextAppearance(ComposeTextMessageActivity.this, R.style.Text_C1_Copytext);
						mChangedContent = false;
					}
				}, 200);
			}
		}
	}

	@Override
	protected int getContentLayoutResId () {
		return R.layout.activity_compose;
	}

	@Override
	protected int getToolbarId () {
		return R.id.customToolbar;
	}

	@Override
	public int getCustomToolbarTitleResId () {
		return R.id.actionbar_title;
	}

	@Override
	public int getCustomToolbarLogoResId () {
		return R.id.toolbar_logo;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.compose, menu);

		menu.findItem(R.id.item_send).setTitle(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_menu_send));
		menu.findItem(R.id.item_save).setTitle(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_menu_save));
		menu.findItem(R.id.item_delete).setTitle(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_menu_delete));

		// Save and delete are shown only outside only-send mode; send is always available.
		menu.findItem(R.id.item_save).setVisible(!mOnlySend);
		menu.findItem(R.id.item_delete).setVisible(!mOnlySend);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch (item.getItemId()) {
			case R.id.item_send: {
				// Validation stops at the first problem: a missing subject is reported before a
				// missing body, and neither case sends anything.
				if (etSubject.getText().toString().isEmpty()) {
					AlertDialogBuilder builder = new AlertDialogBuilder(this);
					builder.setMessage(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_dialog_text_no_subject));
					builder.setPositiveButton(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_button_ok), null);

					AlertDialog dialog = builder.create();
					dialog.show();
				}
				else if (etBody.getText().toString().isEmpty()) {
					AlertDialogBuilder builder = new AlertDialogBuilder(this);
					builder.setMessage(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_dialog_text_no_message));
					builder.setPositiveButton(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_button_ok), null);

					AlertDialog dialog = builder.create();
					dialog.show();
				}
				else if (progressBar.getVisibility() != View.VISIBLE) {
					progressBar.setVisibility(View.VISIBLE);
					SentMessage sentMessage = new SentMessage();
					sentMessage.setMessageType(MessageHeader.MessageType.TEXT);
					sentMessage.setRecipient(mContact.getChiffre());
					sentMessage.setRejectionReason(0);
					sentMessage.setSubject(etSubject.getText().toString());
					sentMessage.setPersonalMessageBody(etBody.getText().toString());

					ApiCalls apiCalls = new ApiCalls();
					HttpTask task = apiCalls.postMessage(new APIResultHandler<Message>() {
						@Override
						public void done(int statusCode, Message result, Throwable exception) {
							// Hiding the bar first reopens the send guard whatever the outcome.
							progressBar.setVisibility(View.GONE);

							// A failure is a null result, an exception or a non-OK status. The
							// exception message is parsed as an ApiError; if that yields one its
							// message is shown, otherwise only-send mode shows a connection error,
							// and normal mode calls onBackPressed, which goes through draft saving
							// before leaving.
							if (result == null || exception != null || !HttpResult.isStatusOK(statusCode)) {
								ApiError error = exception != null ? JsonUtils.readFromContent(exception.getMessage(), ApiError.class) : null;
								if (error != null) {
									AlertDialogBuilder builder = new AlertDialogBuilder(ComposeTextMessageActivity.this);
									builder.setMessage(error.getMessage());
									builder.setPositiveButton(getString(R.string.button_ok), null);

									AlertDialog dialog = builder.create();
									dialog.show();
								}
								else if (mOnlySend) {
									AlertDialogBuilder builder = new AlertDialogBuilder(ComposeTextMessageActivity.this);
									builder.setMessage(R.string.tk_message_connection_error);
									builder.setPositiveButton(getString(R.string.button_ok), null);

									AlertDialog dialog = builder.create();
									dialog.show();
								}
								else {
									onBackPressed();
								}
								return;
							}

							// Sending a draft removes every stored entry equal to it, since remove
							// is repeated until it returns false, and writes the list back.
							if (mMessage != null && mMessage.isDraft()) {
								String chiffre = mContact.getChiffre();
								List<Message> messages = VelverexMessengerApp.getInstance().loadMessages(chiffre);
								while (messages.remove(mMessage));
								VelverexMessengerApp.getInstance().storeMessages(chiffre, messages);
							}

							// Listeners are told about the message returned by the server, not the
							// local draft, before the result is set and the screen closes.
							PubnubReceiver.broadcastChange(getContext(), NotificationMessage.createFromMessage(mContact, result));
							setResult(RESULT_OK);
							finish();
						}
					}, sentMessage);
					observeTask(task);
				}
				break;
			}
			case R.id.item_save: {
				// Passing true saves even when nothing changed since the last save.
				saveMessageAsDraft(true);
				break;
			}
			case R.id.item_delete: {
				AlertDialogBuilder builder = new AlertDialogBuilder(this);
				builder.setMessage(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_dialog_text_delete_message));
				builder.setPositiveButton(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_button_delete), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removal repeats until remove returns false, so duplicate equal entries
						// all go; the list is stored back even when nothing matched.
						String chiffre = mContact.getChiffre();
						List<Message> messages = VelverexMessengerApp.getInstance().loadMessages(chiffre);
						boolean removedFromList = false;
						while (true) {
							if (messages.remove(mMessage)) {
								removedFromList = true;
							}
							else {
								break;
							}
						}
						VelverexMessengerApp.getInstance().storeMessages(chiffre, messages);

						// The broadcast and toast happen only if at least one entry was removed;
						// the screen finishes either way without setting a result.
						if (removedFromList) {
							PubnubReceiver.broadcastChange(getContext(), NotificationMessage.createFromMessage(mContact, mMessage));

							Toast.makeText(ComposeTextMessageActivity.this, VelverexMessengerApp.getInstance().getTranslation(R.string.tk_toast_message_deleted), Toast.LENGTH_SHORT).show();
						}

						finish();
					}
				});
				builder.setNegativeButton(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_button_cancel), null);

				AlertDialog dialog = builder.create();
				dialog.show();
				break;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
		return true;
	}

	@Override
	public void onBackPressed () {
		// In normal mode the screen stays open when saveMessageAsDraft returns false, which
		// happens only when a validation dialog was shown.
		if (!mOnlySend) {
			if (saveMessageAsDraft(false)) {
				super.onBackPressed();
			}
		}
		else {
			warnDataDismissAndFinish();
		}
	}

	/**
	 * Closes at once when both fields are empty; otherwise asks for confirmation, where OK
	 * discards the text and finishes and cancel keeps the screen open.
	 */
	private void warnDataDismissAndFinish () {
		final String subject = etSubject.getText().toString();
		final String body = etBody.getText().toString();

		if (subject.isEmpty() && body.isEmpty()) {
			finish();
		}
		else {
			AlertDialogBuilder builder = new AlertDialogBuilder(this);
			builder.setMessage(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_profile_msg_change));

			builder.setNegativeButton(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_button_cancel), null);
			builder.setPositiveButton(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_button_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialogInterface, final int i) {
					dialogInterface.dismiss();
					finish();
				}
			});

			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Returns whether the caller may leave: true without saving when nothing changed and saving is
	 * not forced, true without saving when both fields are empty, false after showing a dialog
	 * when exactly one field is empty, and true after storing the draft otherwise. mChangedContent
	 * is cleared before the fields are checked.
	 */
	private boolean saveMessageAsDraft (boolean forceSaving) {
		boolean shouldFinish = true;
		if (mChangedContent || forceSaving) {
			mChangedContent = false;
			String subject = etSubject.getText().toString();
			String body = etBody.getText().toString();

			if (subject.isEmpty() && body.isEmpty()) {
				return true;
			}

			if (subject.isEmpty()) {
				shouldFinish = false;

				AlertDialogBuilder builder = new AlertDialogBuilder(this);
				builder.setMessage(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_dialog_text_no_subject));
				builder.setPositiveButton(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_button_ok), null);

				AlertDialog dialog = builder.create();
				dialog.show();
			}
			else if (body.isEmpty()) {
				shouldFinish = false;

				AlertDialogBuilder builder = new AlertDialogBuilder(this);
				builder.setMessage(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_dialog_text_no_message));
				builder.setPositiveButton(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_button_ok), null);

				AlertDialog dialog = builder.create();
				dialog.show();
			}
			else {
				String chiffre = mContact.getChiffre();
				// An existing draft is updated in place; anything else, including an answered
				// message, is replaced by a new draft, so later saves and a later send in this
				// session act on that draft.
				if (mMessage != null && mMessage.isDraft()) {
					mMessage.updateAsDraft(subject, body);
				}
				else {
					mMessage = Message.createDraftTextMessage(subject, body);
				}

				List<Message> messages = VelverexMessengerApp.getInstance().loadMessages(chiffre);

				// Finding the draft relies on Message equality: a match is replaced at its
				// position, otherwise the draft is appended to the end of the contact's list.
				int location = messages.indexOf(mMessage);

				if (location >= 0) {
					messages.set(location, mMessage);
				}
				else {
					messages.add(mMessage);
				}
				VelverexMessengerApp.getInstance().storeMessages(chiffre, messages);
				Toast.makeText(this, VelverexMessengerApp.getInstance().getTranslation(R.string.tk_toast_saved_draft), Toast.LENGTH_LONG).show();
				// The broadcast follows storeMessages, so listeners that reload the list see the
				// saved draft.
				PubnubReceiver.broadcastChange(getContext(), NotificationMessage.createFromMessage(mContact, mMessage));
			}
		}
		return shouldFinish;
	}

}
