/*
 * Composes a goodbye (rejection) message to one contact: the user picks a reason from a spinner,
 * premium members may add a personal text, and sending posts the message after a confirmation
 * dialog. onCreate reads the contact from EXTRA_CONTACT, sets up the spinner with a trailing hint
 * entry, requests the rejection reasons, and configures the subject, premium bar and body. The
 * send item builds a SentMessage of type REJECTION from the selected reason and the body and posts
 * it through ApiCalls. On success it broadcasts the change and finishes with RESULT_OK, and the
 * visible progress bar serves as the running-request marker that blocks a second send.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import de.elvivio.app.ActivityHelper;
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
import de.velverex.messenger.model.RejectionReason;
import de.velverex.messenger.model.SentMessage;
import de.velverex.messenger.widget.CircularProgressDrawable;

public class ComposeRejectionActivity extends PSMSecondLevelActivity {

    /** extras */
    public static final String EXTRA_CONTACT = "json_contact";
    /**
     * Optional; when present, onCreate shows it as the subject behind the translated answer
     * prefix.
     */
    public static final String EXTRA_SUBJECT = "string_subject";

    /** data */
    protected Contact mContact;

    protected TextView mErrorText;

    protected ListView mList;

    protected View mErrorContainer;

    protected SwipeRefreshLayout mSwipeLayout;

    private Spinner spnReasons;
    private ProgressBar progressBar;
    /**
     * Stays null until the reasons request returns a non-empty array; sending is refused while it
     * is null, and spinner positions index straight into it.
     */
    private RejectionReason[] rejectionReasons = null;
    private TextView tvSubject;
    private EditText etBody;


    @SuppressLint("ResourceAsColor")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get intent data
        Intent intent = getIntent();
        String json = intent.getStringExtra(EXTRA_CONTACT);
        // The contact must be present in the extras, since it is dereferenced immediately for the
        // title and icon.
        mContact = JsonUtils.readFromContent(json, Contact.class);


        setTitle(" " + mContact.getDisplayTitle());
        PSMActivityHelper.setContactIcon(this, mContact);

        progressBar = (ProgressBar) this.findViewById(R.id.progressBar);

        CircularProgressDrawable d = new CircularProgressDrawable(Color.RED,
                MetricUtils.dpToPx(3));
        progressBar.setIndeterminateDrawable(d);


        // The adapter always keeps one extra item at its end, the translated "select reason" hint,
        // which getCount hides from the list. For example, with three reasons it holds four
        // strings and getCount returns 3, so positions 0 to 2 are the reasons and position 3 is
        // the hint.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner, android.R.id.text1) {


            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);


                // True only when the spinner shows the hidden hint position; the text is cleared
                // and the hint string is shown in grey as a hint instead.
                if (getCount() == position) {
                    TextView tvSelection = (TextView) v.findViewById(android.R.id.text1);
                    tvSelection.setText("");

                    tvSelection.setHintTextColor(v.getContext().getResources().getColor(R.color.velverex_text_light_gray));
                    tvSelection.setHint(getItem(position)); //"Hint to be displayed"
                }


                return v;
            }

            @Override
            public int getCount() {
                int count = super.getCount();
                // Relies on the hint always being present; with only the hint added, getCount is
                // 0.
                return count - 1; // Don't display last item. It is used as hint.
            }

        };

        adapter.setDropDownViewResource(R.layout.spinner);
        adapter.add(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_spinner_title_select_reason));

        spnReasons = (Spinner) this.findViewById(R.id.spinner_reasons);
        spnReasons.setAdapter(adapter);
        // Selects the position equal to getCount, which is the hidden hint, so the closed spinner
        // shows the hint until reasons arrive.
        spnReasons.setSelection(adapter.getCount()); //display hint
        spnReasons.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                    long id) {

            }


            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }


        });

        ApiCalls api = new ApiCalls();

        HttpTask task = api.getRejectionReasons(new APIResultHandler<RejectionReason[]>() {

            @Override
            public void done(final int statusCode, final RejectionReason[] content, Throwable error) {
                // An empty or failed answer leaves the adapter holding only the hint and
                // rejectionReasons null, so sending stays blocked.
                if (content != null && content.length > 0) {
                    rejectionReasons = content;

                    adapter.clear();
                    for (RejectionReason reason : rejectionReasons) {
                        adapter.add(reason.getRejectionText());
                    }

                    // The hint is added again after the reasons so it stays the last, hidden item,
                    // and adapter positions then equal indices into rejectionReasons.
                    adapter.add(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_spinner_title_select_reason));
                    // Preselects the first reason in place of the hint.
                    spnReasons.setSelection(0);
                }
            }
        });

        observeTask(task);

        tvSubject = (TextView) this.findViewById(R.id.TextView_subject);
        tvSubject.setText(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_headline_say_goodbye));

        View premiumBar = findViewById(R.id.container_premium);
        etBody = (EditText) findViewById(R.id.editText_body);

        // Only premium members get the personal message field; others see a premium bar that opens
        // the premium show room. The hidden body is still read on send, so a non-premium message
        // carries its text, normally empty.
        if (VelverexMessengerApp.getInstance().isPremiumMember()) {

            premiumBar.setVisibility(View.GONE);
            etBody.setVisibility(View.VISIBLE);

        } else {

            TextView text = (TextView) findViewById(R.id.textView_headline_premium);
            TextView message = (TextView) findViewById(R.id.textView_message_premium);

            text.setText(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_goodbye_premium_h1));
            message.setText(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_goodbye_premium_text));
            message.setVisibility(View.VISIBLE);

            premiumBar.setVisibility(View.VISIBLE);
            premiumBar.setEnabled(true);
            premiumBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PremiumShowRoomActivity.start(getContext());
                }
            });

            etBody.setVisibility(View.GONE);
        }


        // Runs 200 ms later on the thread that created the Handler, restyling the body and setting
        // its translated hint after the setup above.
        new Handler().postDelayed(new Runnable() {

            public void run() {

                etBody.setTextAppearance(ComposeRejectionActivity.this, R.style.Text_C4_Copytext);
                etBody.setHint(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_hint_input_goodbye_message));
            }
        }, 200);


        TextWatcher subjectTW = new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }


            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }


            // An empty subject uses the copytext style and any text switches to the headline
            // style; the body watcher below does the same with the C1 copytext style.
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.length() == 0) {
                    tvSubject.setTextAppearance(ComposeRejectionActivity.this, R.style.Text_C4_Copytext);
                } else {
                    tvSubject.setTextAppearance(ComposeRejectionActivity.this, R.style.Text_H4_Headline);
                }
            }
        };

        TextWatcher bodyTW = new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }


            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }


            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    etBody.setTextAppearance(ComposeRejectionActivity.this, R.style.Text_C4_Copytext);
                } else {
                    etBody.setTextAppearance(ComposeRejectionActivity.this, R.style.Text_C1_Copytext);
                }
            }
        };

        tvSubject.addTextChangedListener(subjectTW);
        etBody.addTextChangedListener(bodyTW);

        // set subject when we reply.
        final String subject = getIntent().getStringExtra(EXTRA_SUBJECT);
        if (subject != null) {

            // Posted with the same 200 ms delay after the watchers are attached, so setting the
            // text also fires the subject watcher; the headline style is then set explicitly.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    tvSubject.setText(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_message_answer_subject_prefix) + subject);
                    tvSubject.setTextAppearance(ComposeRejectionActivity.this, R.style.Text_H4_Headline);
                }
            }, 200);

        }

    }


    @Override
    protected int getContentLayoutResId() {
        return R.layout.activity_rejection;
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

    // *************************************************************************
    // MENU
    // *************************************************************************

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate menu
        getMenuInflater().inflate(R.menu.compose, menu);

        // Only the send item stays visible, since save and delete are hidden on this screen.
        MenuItem sendItem = menu.findItem(R.id.item_send);
        sendItem.setTitle(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_menu_send));

        MenuItem saveItem = menu.findItem(R.id.item_save);
        saveItem.setTitle(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_menu_save));
        saveItem.setVisible(false);

        MenuItem deleteItem = menu.findItem(R.id.item_delete);
        deleteItem.setTitle(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_menu_delete));
        deleteItem.setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        boolean result = true;

        switch (id) {
            case R.id.item_send:

                VelverexMessengerApp app = VelverexMessengerApp.getInstance();

                // only send when no request is running and the reasons are loaded
                if (progressBar.getVisibility() != View.VISIBLE && rejectionReasons != null) {
                    AlertDialogBuilder builder = new AlertDialogBuilder(this);
                    builder.setTitle(app.getTranslation(R.string.tk_dialog_header_confirm_goodbye));
                    builder.setMessage(app.getTranslation(R.string.tk_dialog_text_goodbye_impact));
                    builder.setNegativeButton(app.getTranslation(R.string.tk_cancel), null);
                    builder.setPositiveButton(app.getTranslation(R.string.tk_button_send_goodbye),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Shown before posting and hidden again in done on both
                                    // outcomes, which allows sending again.
                                    progressBar.setVisibility(View.VISIBLE);
                                    SentMessage msg = new SentMessage();
                                    msg.setMessageType(MessageHeader.MessageType.REJECTION);
                                    msg.setRecipient(mContact.getChiffre());
                                    // ArrayAdapter uses the position as item id, so the selected
                                    // id is the index into rejectionReasons. Because the hint is
                                    // the last item, every visible position maps to a loaded
                                    // reason.
                                    msg.setRejectionReason(rejectionReasons[(int) spnReasons.getSelectedItemId()].getRejectionReasonId());
                                    msg.setPersonalMessageBody(etBody.getText().toString());

                                    ApiCalls api = new ApiCalls();

                                    HttpTask task = api.postMessage(new APIResultHandler<Message>() {
                                        @Override
                                        public void done(int statusCode, Message content, Throwable error) {
                                            progressBar.setVisibility(View.GONE);
                                            // A null message, any error or a non-OK status counts
                                            // as failure, and the activity stays open so the user
                                            // can send again.
                                            if (content == null || error != null || !HttpResult.isStatusOK(statusCode)) {
                                                // The error message is parsed as ApiError JSON, and
                                                // a dialog appears only when that parse yields an
                                                // object; otherwise only the progress bar is hidden.
                                                ApiError errorObject = error != null
                                                        ? JsonUtils.readFromContent(error.getMessage(), ApiError.class)
                                                        : null;

                                                if (errorObject != null) {
                                                    AlertDialogBuilder builder = new AlertDialogBuilder(ComposeRejectionActivity.this);
                                                    builder.setMessage(errorObject.getMessage());
                                                    builder.setPositiveButton(ComposeRejectionActivity.this.getString(R.string.button_ok), null);

                                                    AlertDialog dlg = builder.create();
                                                    dlg.show();

                                                }
                                            } else {
                                                // Success sets RESULT_OK, notifies listeners through
                                                // PubnubReceiver with a notification built from the
                                                // contact and the returned message, then closes the
                                                // screen.
                                                setResult(RESULT_OK);
                                                PubnubReceiver.broadcastChange(getContext(), NotificationMessage
                                                        .createFromMessage(mContact, content));
                                                ActivityHelper.finish(ComposeRejectionActivity.this, 0);
                                            }
                                        }
                                    }, msg);

                                    observeTask(task);
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

}
