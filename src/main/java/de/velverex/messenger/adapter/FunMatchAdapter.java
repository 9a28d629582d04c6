/*
 * Presents a fun-match questionnaire as one flat list: the answer options of every question in
 * order, followed by the incentive options when a new fun match is being composed. Each row is a
 * tappable answer whose list position is mapped back to a question and option by subtracting
 * option counts. Taps record the choice in the answers array or the incentive, and the send button
 * is enabled once every question and the incentive have a choice. The send button either posts a
 * new fun match or puts a reply under the message id, then broadcasts the change and closes the
 * activity on success. A back interceptor asks for confirmation before discarding selections.
 */
package de.velverex.messenger.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import de.elvivio.app.AppBaseActivity;
import de.elvivio.app.FontManager;
import de.elvivio.http.APIResultHandler;
import de.elvivio.http.HttpResult;
import de.elvivio.json.JsonUtils;
import de.elvivio.widget.LinearAdapterLayout;
import de.velverex.messenger.R;
import de.velverex.messenger.api.ApiCalls;
import de.velverex.messenger.app.AlertDialogBuilder;
import de.velverex.messenger.app.VelverexMessengerApp;
import de.velverex.messenger.messaging.PubnubReceiver;
import de.velverex.messenger.model.AnswerOption;
import de.velverex.messenger.model.ApiError;
import de.velverex.messenger.model.Contact;
import de.velverex.messenger.model.FunMatch;
import de.velverex.messenger.model.FunMatchAnswer;
import de.velverex.messenger.model.Gender;
import de.velverex.messenger.model.Incentive;
import de.velverex.messenger.model.IncentiveOption;
import de.velverex.messenger.model.Message;
import de.velverex.messenger.model.NotificationMessage;
import de.velverex.messenger.model.Question;
import de.velverex.messenger.model.QuestionAnswer;

public class FunMatchAdapter extends BaseAdapter implements View.OnClickListener {

	private LayoutInflater inflater;
	/**
	 * One entry per question, in the same order as questions; each holds the question id and the
	 * currently chosen answer id.
	 */
	private QuestionAnswer[] answers;
	private Question[] questions;
	private Context context;
	private View sendButton;
	private LinearAdapterLayout list;
	/**
	 * True when no message was passed, meaning a new fun match is being written rather than one
	 * being viewed or answered.
	 */
	private boolean composeFunMatch;
	/**
	 * True only for an existing message that came from the counterpart; together with
	 * composeFunMatch it decides whether answers can be picked.
	 */
	private boolean isIncoming;
	private FunMatch funMatch;
	private Contact contact;
	private final Incentive incentive;

	public FunMatchAdapter(final Activity activity, View button, @NonNull LinearAdapterLayout listview, @NonNull Contact contact, @NonNull FunMatch funMatch, @Nullable final Message message) {
		this.contact = contact;
		this.funMatch = funMatch;
		questions = funMatch.getQuestions();
		context = activity;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		isIncoming = message != null && message.isIncoming();

		answers = new QuestionAnswer[questions.length];
		list = listview;
		sendButton = button;
		this.contact = contact;

		composeFunMatch = message == null;

		incentive = funMatch.getIncentive();

		// Seeds each answer with the answer id the question already carries, so a previously
		// stored choice shows as selected.
		for (int i = 0; i < answers.length; i++) {
			answers[i] = new QuestionAnswer();
			answers[i].setQuestionId(questions[i].getQuestionId());
			answers[i].setYourAnswerId(questions[i].getYourAnswerId());
		}
		// Stays disabled until onClick finds every question and the incentive answered.
		sendButton.setEnabled(false);
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Compose mode posts a new fun match including the chosen incentive; otherwise the
				// answers are sent as a reply to the existing message.
				if (composeFunMatch) {
					final AppCompatDialog dialog = new AppCompatDialog(context, R.style.AppTheme_CoachMark);
					dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
					//noinspection ConstantConditions
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Integer.MIN_VALUE));
					// The progress dialog cannot be dismissed by an outside touch; only the result
					// handler closes it.
					dialog.setCanceledOnTouchOutside(false);
					dialog.setContentView(R.layout.dialog_progress);
					dialog.show();

					FunMatchAnswer funMatchAnswers = new FunMatchAnswer();
					funMatchAnswers.setQuestionsAnswers(answers);
					funMatchAnswers.setYourIncentiveId(incentive.getSelectedAnswerId());

					APIResultHandler<Void> handler = new APIResultHandler<Void>() {

						@Override
						public void done(final int resultCode, final Void response, final Throwable error) {
							dialog.dismiss();

							// Holds the toast text for every outcome, including the success
							// message.
							String errorMessage = "";
							boolean messageSentToServer = false;
							if(HttpResult.isStatusOK(resultCode)) {
								errorMessage = VelverexMessengerApp.getInstance().getTranslation(R.string.tk_funmatch_send_success);
								messageSentToServer = true;
							} else if (resultCode == 0) {
								errorMessage = VelverexMessengerApp.getInstance().getTranslation(R.string.tk_error_sendfunmatch_offline);
							} else {
								// The server's error text is read as ApiError JSON from the
								// throwable's message; any failure while parsing leaves the text
								// empty, so the generic message below is used.
								try {
									ApiError apiError = JsonUtils.readFromContent(error.getMessage(), ApiError.class);
									errorMessage = apiError.getMessage();
								} catch (Exception ignored) {
								}

								// Server errors always get the generic message, even if the body
								// held its own text.
								if (TextUtils.isEmpty(errorMessage) || HttpResult.isStatusServerError(resultCode)) {
									errorMessage = VelverexMessengerApp.getInstance().getTranslation(R.string.tk_error_sendfunmatch);
								}
							}

							if(messageSentToServer){
								// create a notification message object and send it via broadcast
								NotificationMessage adapterMessage = NotificationMessage.createFromMessage(contact, message);
								PubnubReceiver.broadcastChange(context, adapterMessage);

								try {
									// RESULT_OK lets the calling activity know a new fun match was
									// sent.
									activity.setResult(Activity.RESULT_OK);
									activity.finish();
								} catch (Exception ignored) {
								}
							}

							Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
						}
					};

					ApiCalls apiCalls = new ApiCalls();
					apiCalls.postFunMatch(handler, contact, funMatchAnswers);
				} else {
					// Reply mode sends no incentive id, only the question answers.
					FunMatchAnswer funMatchAnswers = new FunMatchAnswer();
					funMatchAnswers.setQuestionsAnswers(answers);

					APIResultHandler<Void> handler = new APIResultHandler<Void>() {
						@Override
						public void done(final int resultCode, final Void response, final Throwable error) {
							String toastErrorMsg = "";

							boolean messageSentToServer = false;
							if(HttpResult.isStatusOK(resultCode)) {
								toastErrorMsg = VelverexMessengerApp.getInstance().getTranslation(R.string.tk_success_sendfunmatch);
								messageSentToServer = true;
							} else if (resultCode == 0) {
								toastErrorMsg = VelverexMessengerApp.getInstance().getTranslation(R.string.tk_error_sendfunmatch_offline);
							} else {

								try {
									ApiError apiError = JsonUtils.readFromContent(error.getMessage(), ApiError.class);
									toastErrorMsg = apiError.getMessage();
								} catch (Exception ignored) {
								}
								if (TextUtils.isEmpty(toastErrorMsg) || HttpResult.isStatusServerError(resultCode)) {
									toastErrorMsg = VelverexMessengerApp.getInstance().getTranslation(R.string.tk_error_sendfunmatch);
								}
							}

							if(messageSentToServer) {
								// create a notification message object and send it via broadcast
								NotificationMessage adapterMessage = NotificationMessage.createFromMessage(contact, message);
								PubnubReceiver.broadcastChange(context, adapterMessage);

								try {
									activity.finish();
								} catch (Exception ignored) {
								}
							}
							Toast.makeText(FunMatchAdapter.this.context, toastErrorMsg, Toast.LENGTH_SHORT).show();
						}
					};

					ApiCalls apiCalls = new ApiCalls();
					// In this branch message is non-null, because composeFunMatch is false only
					// when a message was passed.
					apiCalls.putFunMatch(handler, message.getMessageHeader().getMessageId(), funMatchAnswers);
				}
			}
		});

		if (activity instanceof AppBaseActivity) {
			((AppBaseActivity) activity).setBackInterceptor(new AppBaseActivity.BackInterceptor() {

				@Override
				public boolean onBackPressed() {
					// Returning true consumes the back press and shows a confirmation; returning
					// false lets the activity handle back normally.
					boolean isQuestionAnswered = isAtLeastOneQuestionSelected();
					if (isQuestionAnswered) {
						AlertDialogBuilder builder = new AlertDialogBuilder(context);
						builder.setMessage(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_profile_msg_change));

						builder.setNegativeButton(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_button_cancel), null);
						builder.setPositiveButton(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_button_ok),
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										// Confirming finishes the activity and drops the unsent
										// selections.
										activity.finish();
									}
								});

						AlertDialog dialog = builder.create();
						dialog.show();
						return true;
					} else {
						return false;
					}
				}
			});

		}
	}

	@Override
	public int getCount() {
		// Sums the option counts of all questions, plus the incentive options in compose mode;
		// e.g. questions with 3 and 2 options and 4 incentive options give 9 rows. Any missing
		// array makes the count 0.
		int res = 0;
		try {
			for (Question question: questions) {
				AnswerOption[] answerOption = question.getAnswerOptions();
				res += answerOption.length;
			}
			if (composeFunMatch) {
				res += incentive.getIncentiveOptions().length;
			}
		} catch (NullPointerException e) {
			res = 0;
		}
		return res;
	}

	/**
	 * Walks the questions subtracting each option count until the position falls inside one; e.g.
	 * with 3 and 2 options, position 4 becomes 1 inside the second question. Positions past all
	 * questions are offsets into the incentive options, and -1 means out of range.
	 */
	public int getAnswerIndex(int position) {
		for (Question question: questions) {
			AnswerOption[] answerOption = question.getAnswerOptions();

			if (position < answerOption.length) {
				return position;
			}
			position -= answerOption.length;
		}

		if (position < incentive.getIncentiveOptions().length) {
			return position;
		}

		return -1;
	}

	/**
	 * Uses the same subtraction as getAnswerIndex but returns which question's options contain the
	 * position; position 4 with 3 and 2 options gives question 1.
	 */
	public int getQuestionIndex(int position) {
		for (int i = 0; i < questions.length; i++) {
			Question question = questions[i];
			AnswerOption[] answerOption = question.getAnswerOptions();

			if (position < answerOption.length) {
				return i;
			}
			position -= answerOption.length;
		}

		if (position < incentive.getIncentiveOptions().length) {
			return position;
		}

		return -1;
	}

	@Override
	public Object getItem(int position) {
		// Same walk as getAnswerIndex, returning the option object itself; positions past every
		// list give null.
		try {
			for (Question question: questions) {
				AnswerOption[] answerOption = question.getAnswerOptions();

				if (position < answerOption.length) {
					return answerOption[position];
				}
				position -= answerOption.length;
			}

			if (position < incentive.getIncentiveOptions().length) {
				return incentive.getIncentiveOptions()[position];
			}
		} catch (Exception e) {
			// ignore
		}

		return null;
	}

	@Override
	public long getItemId(int position) {
		// Uses the option's answer id; a null item fails the cast path and yields 0.
		Object item = getItem(position);
		try {
			return (item instanceof AnswerOption) ? ((AnswerOption) item).getAnswerId() : ((IncentiveOption) item).getAnswerId();
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows for question options and incentive options use different layouts and selection
		// state, so the item type picks the builder.
		Object item = getItem(position);
		return (item instanceof AnswerOption) ? getAnswerOptionView(position, convertView, parent) : getIncentiveOptionView(position, convertView, parent);
	}

	private View getIncentiveOptionView(int position, View convertView, ViewGroup parent) {
		IncentiveOption answer = (IncentiveOption) getItem(position);
		int answerIndex = getAnswerIndex(position);

		if (convertView == null) {
			// The first incentive option is inflated with the header layout that carries the
			// incentive title and promise texts.
			convertView = inflater.inflate(answerIndex == 0 ? R.layout.listitem_incentive : R.layout.listitem_answer, parent, false);
		}

		if (getAnswerIndex(position) == 0) {
			TextView tvIncentiveTitle = (TextView) convertView.findViewById(R.id.textView_incentiveTitle);
			TextView tvIncentivePromise = (TextView) convertView.findViewById(R.id.textView_incentivePromise);
			tvIncentiveTitle.setText(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_funmatch_result_title));
			tvIncentivePromise.setText(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_funmatch_result_promise));
		}

		TextView tvAnswer = (TextView) convertView.findViewById(R.id.button_answer);

		tvAnswer.setText(answer.getAnswerText());
		tvAnswer.setOnClickListener(this);
		tvAnswer.setTag(new Integer(position));
		// The option is highlighted when its id equals the incentive's selected id, which onClick
		// sets.
		boolean selected = incentive.getSelectedAnswerId() == incentive.getIncentiveOptions()[answerIndex].getAnswerId();
		if (selected) {
			tvAnswer.setBackgroundResource(R.drawable.btn_funmatch_match);
			tvAnswer.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
			tvAnswer.setTextColor(context.getResources().getColor(android.R.color.white));
		} else {
			tvAnswer.setBackgroundResource(R.drawable.btn_funmatch);
			tvAnswer.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
			tvAnswer.setTextColor(context.getResources().getColor(R.color.velverex_text_dark_gray));
		}

		FontManager.getInstance().overrideFonts(context, convertView);
		return convertView;
	}

	@NonNull
	private View getAnswerOptionView(int position, View convertView, ViewGroup parent) {
		AnswerOption answer = (AnswerOption) getItem(position);
		int answerIndex = getAnswerIndex(position);
		int questionIndex = getQuestionIndex(position);
		Question question = questions[questionIndex];

		if (convertView == null) {
			// The first option of each question uses a layout that also shows the question number
			// and text.
			convertView = inflater.inflate(answerIndex == 0 ? R.layout.listitem_question_answer : R.layout.listitem_answer, parent, false);
		}

		if (getAnswerIndex(position) == 0) {
			TextView tvQuestion = (TextView) convertView.findViewById(R.id.textView_question);
			TextView tvNumber = (TextView) convertView.findViewById(R.id.textView_number);

			// Question numbers shown to the user start at 1.
			tvNumber.setText("" + (getQuestionIndex(position) + 1));
			tvQuestion.setText(question.getQuestion());
		}

		TextView tvAnswer = (TextView) convertView.findViewById(R.id.button_answer);

		tvAnswer.setText(answer.getAnswerText());

		TextView tvOrigin = (TextView) convertView.findViewById(R.id.textView_origin);

		// Answers are tappable while composing, or for an incoming fun match that is not yet
		// answered.
		boolean enabled = (!funMatch.isAnswered() && isIncoming) || composeFunMatch;

		tvAnswer.setEnabled(enabled);

		// Once answered, each option shows one of four states: chosen by both sides (match with
		// check icon), only by me, only by the counterpart, or by nobody.
		if (funMatch.isAnswered()) {
			// Completed
			if (question.getYourAnswerId() == answer.getAnswerId() && question.getCounterpartAnswerId() == answer.getAnswerId()) {
				tvAnswer.setBackgroundResource(R.drawable.btn_funmatch_match);
				tvAnswer.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_funmatch_check_white,0);
				tvAnswer.setTextColor(context.getResources().getColor(android.R.color.white));
				tvOrigin.setVisibility(View.GONE);
			} else if (question.getYourAnswerId() == answer.getAnswerId()) {
				tvAnswer.setBackgroundResource(R.drawable.btn_funmatch_me);
				tvAnswer.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
				tvAnswer.setTextColor(context.getResources().getColor(R.color.velverex_text_dark_gray));
				tvOrigin.setVisibility(View.VISIBLE);
				tvOrigin.setText(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_msg_text_i));
				tvOrigin.setBackgroundResource(R.drawable.bg_funmatch_me);
			} else if (question.getCounterpartAnswerId() == answer.getAnswerId()) {
				tvAnswer.setBackgroundResource(R.drawable.btn_funmatch_other);
				tvAnswer.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
				tvAnswer.setTextColor(context.getResources().getColor(R.color.velverex_text_dark_gray));
				tvOrigin.setVisibility(View.VISIBLE);
				// The counterpart label uses the male text only when the contact's gender is male,
				// the female text otherwise.
				tvOrigin.setText(VelverexMessengerApp.getInstance().getTranslation(Gender.MALE.equals(contact.getGender())? R.string.tk_msg_text_he:R.string.tk_msg_text_she));
				tvOrigin.setBackgroundResource(R.drawable.bg_funmatch_other);
			} else {
				tvAnswer.setBackgroundResource(R.drawable.btn_funmatch);
				tvAnswer.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
				tvAnswer.setTextColor(context.getResources().getColor(R.color.velverex_text_dark_gray));
				tvOrigin.setVisibility(View.GONE);
			}
		} else {
			// Not yet completed
			if (isIncoming || composeFunMatch) {
				// While the user is still choosing, selection comes from the local answers array,
				// which onClick updates.
				boolean selected = answers[questionIndex].getYourAnswerId() == questions[questionIndex].getAnswerOptions()[answerIndex].getAnswerId();
				if (selected) {
					tvAnswer.setBackgroundResource(R.drawable.btn_funmatch_match);
					tvAnswer.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
					tvAnswer.setTextColor(context.getResources().getColor(android.R.color.white));
					tvOrigin.setVisibility(View.GONE);
				} else {
					tvAnswer.setBackgroundResource(R.drawable.btn_funmatch);
					tvAnswer.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
					tvAnswer.setTextColor(context.getResources().getColor(R.color.velverex_text_dark_gray));
					tvOrigin.setVisibility(View.GONE);
				}
			} else {
				// An outgoing fun match awaiting reply shows the user's own stored answer from the
				// question.
				if (question.getYourAnswerId() == answer.getAnswerId()) {
					tvAnswer.setBackgroundResource(R.drawable.btn_funmatch_match);
					tvAnswer.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
					tvAnswer.setTextColor(context.getResources().getColor(android.R.color.white));
					tvOrigin.setVisibility(View.GONE);
				} else {
					tvAnswer.setBackgroundResource(R.drawable.btn_funmatch);
					tvAnswer.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
					tvAnswer.setTextColor(context.getResources().getColor(R.color.velverex_text_dark_gray));
					tvOrigin.setVisibility(View.GONE);
				}
			}
		}

		tvAnswer.setOnClickListener(FunMatchAdapter.this);
		// The tag carries the flat position so onClick can map the tapped view back to its
		// question and option.
		tvAnswer.setTag(new Integer(position));

		FontManager.getInstance().overrideFonts(context, convertView);
		return convertView;
	}

	private boolean isAtLeastOneQuestionSelected() {
		// Selections only count while the send button is visible; otherwise back is never
		// intercepted.
		if (sendButton.getVisibility() == View.VISIBLE) {
			// Any selected id above 0 counts as a choice; 0 or below means nothing chosen.
			if (incentive.getSelectedAnswerId() > 0) {
				return true;
			}
			for (int i = 0; i < answers.length; i++) {
				if (answers[i].getYourAnswerId() > 0) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean areAllQuestionsAnswered() {
		// Requires an incentive choice first, then stops at the first question whose answer id is
		// not above 0.
		boolean res = incentive.getSelectedAnswerId() > 0;
		for (int i = 0; res && i < answers.length; i++) {
			res = answers[i].getYourAnswerId() > 0;
		}

		return res;
	}

	@Override
	public void onClick(View v) {
		if (v instanceof TextView) {
			TextView tvAnswer = (TextView) v;
			// The position stored by the view builders in the tag.
			Integer position = (Integer) tvAnswer.getTag();
			Object item = getItem(position);
			if (item instanceof AnswerOption) {
				int questionIndex = getQuestionIndex(position);
				int answerIndex = getAnswerIndex(position);
				answers[questionIndex].setYourAnswerId(questions[questionIndex].getAnswerOptions()[answerIndex].getAnswerId());
			} else if (item instanceof IncentiveOption) {
				int answerIndex = getAnswerIndex(position);
				incentive.setSelectedAnswerId(incentive.getIncentiveOptions()[answerIndex].getAnswerId());
			}
			sendButton.setEnabled(areAllQuestionsAnswered());
			// Sets this adapter on the list again so every row is rebuilt with the changed
			// selection.
			list.setAdapter(FunMatchAdapter.this);
		}
	}

}
