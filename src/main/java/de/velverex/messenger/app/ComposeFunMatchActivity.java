/*
 * Shows a fun match proposal for one contact and lets the user renew it from the menu. start()
 * opens the screen with an optional message serialized as JSON. onCreate reads the contact, fills
 * the header and button texts, then calls refresh() and showCoachMark(). refresh() covers the
 * screen with a progress dialog and requests a proposal through ApiCalls. On any answer it
 * dismisses the dialog and hands the result, the contact and the reply button to a new
 * FunMatchAdapter, which renders the list, while the coach mark appears only while its stored
 * preference flag is still true.
 */
package de.velverex.messenger.app;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import de.elvivio.app.ActivityStarter;
import de.elvivio.app.AppBaseActivity;
import de.elvivio.app.FontManager;
import de.elvivio.http.APIResultHandler;
import de.elvivio.json.JsonUtils;
import de.elvivio.widget.LinearAdapterLayout;
import de.velverex.messenger.R;
import de.velverex.messenger.adapter.FunMatchAdapter;
import de.velverex.messenger.api.ApiCalls;
import de.velverex.messenger.model.Contact;
import de.velverex.messenger.model.FunMatch;
import de.velverex.messenger.model.Message;
import de.velverex.messenger.model.Rights;

public class ComposeFunMatchActivity extends PSMSecondLevelActivity {

    public static final String EXTRA_MESSAGE = "json_message";

    /**
     * User Defaults key for fun match coach mark state ({@link Boolean})
     */
    private static final String PREFS_BOOL_SHOW_COACH_MARK = "bool_showFunMatchCoachMark";

    /** data */
    private Contact mContact;
    /**
     * Created in onCreate and passed to every FunMatchAdapter built by refresh(), so each adapter
     * works with the same reply button across renewals.
     */
    private Button btnReplyFunmatch;
    private Rights mRights;





    @Override
    public int getCustomToolbarTitleResId() {
        return R.id.actionbar_title;
    }


    /**
     * Null extras are replaced by an empty Bundle, and the message, when given, is added as JSON
     * under EXTRA_MESSAGE. The contact that onCreate requires under "json_contact" must already be
     * in the caller's extras. With a callback the result is routed through
     * startActivityForResultWithCallback, otherwise through plain startActivityForResult, and both
     * use request code 0.
     */
    public static void start(AppBaseActivity activity, Message message, Bundle extras,
            ActivityStarter.OnActivityResultCallback callback) {
        Intent intent = new Intent(activity, ComposeFunMatchActivity.class);

        if (extras == null) {
            extras = new Bundle();
        }

        if (message != null) {
            extras.putString(EXTRA_MESSAGE, JsonUtils.createFrom(message));
        }

        intent.putExtras(extras);

        if (callback != null) {
            activity.startActivityForResultWithCallback(callback, intent, 0);
        } else {
            activity.startActivityForResult(intent, 0);
        }

        // Called right after the start call so the slide animations apply to this transition.
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get intent data
        Intent intent = getIntent();
        String json = intent.getStringExtra("json_contact");
        // The contact is dereferenced at once for the title and icon, so onCreate depends on this
        // extra being present and parseable.
        mContact = JsonUtils.readFromContent(json, Contact.class);

        setTitle(" " + mContact.getDisplayTitle());
        PSMActivityHelper.setContactIcon(this, mContact);




        VelverexMessengerApp app = VelverexMessengerApp.getInstance();
        int icon, title;
        icon = R.drawable.ic_msg_type_funmatch;
        title = R.string.tk_msg_type_funmatch;

        btnReplyFunmatch = (Button) findViewById(R.id.button_replyFunmatch);
        btnReplyFunmatch.setText(app.getTranslation(R.string.tk_button_funmatch_reply));



        TextView tvType = (TextView) findViewById(R.id.textView_messageType);
        tvType.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        tvType.setText(app.getTranslation(title));


        // The first proposal is requested before showCoachMark runs, so on a first visit the coach
        // mark dialog is opened after the progress dialog.
        refresh();



        showCoachMark();
    }




    /**
     * Displays the coach mark containing information about this functionality
     */
    private synchronized void showCoachMark() {

        VelverexMessengerApp app = VelverexMessengerApp.getInstance();

        // The flag defaults to true, so the coach mark shows on the first visit. It is stored as
        // false before the dialog is built, so later calls skip it even if this display is closed
        // at once.
        if (app.<Boolean> loadData(PREFS_BOOL_SHOW_COACH_MARK, Boolean.class, true)) {
            app.storeData(PREFS_BOOL_SHOW_COACH_MARK, false);

            // create dialog
            final AppCompatDialog dialog = new AppCompatDialog(this, R.style.AppTheme_CoachMark);
            dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xdd000000));
            // Touching outside the dialog or tapping the master view set up below both dismiss the
            // coach mark.
            dialog.setCanceledOnTouchOutside(true);

            // get and configure views
            View view = LayoutInflater.from(getContext())
                    .inflate(R.layout.dialog_coachmark_funmatch, null, false);
            ((TextView) view.findViewById(R.id.textView_headline)).setText(app
                    .getTranslation(R.string.tk_funmatch_onboarding_headline));
            ((TextView) view.findViewById(R.id.textView_1)).setText(app
                    .getTranslation(R.string.tk_funmatch_onboarding_1));
            ((TextView) view.findViewById(R.id.textView_2)).setText(app
                    .getTranslation(R.string.tk_funmatch_onboarding_2));
            FontManager.getInstance().overrideFonts(getContext(), view);
            dialog.setContentView(view);

            // setup dismiss action
            View masterView = dialog.findViewById(R.id.coach_mark_master_view);
            // The master view is looked up through the dialog, which works only after
            // setContentView above has attached the inflated layout.
            masterView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // show
            dialog.show();
        }
    }


    /**
     * Loads a new fun match proposal while showing a progress dialog
     */
    private void refresh() {
        // Not cancelable by touching outside, so the screen stays covered until the proposal
        // request answers.
        final AppCompatDialog dialog = new AppCompatDialog(this, R.style.AppTheme_CoachMark);
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x80000000));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_progress);
        dialog.show();


        ApiCalls api = new ApiCalls();

        api.getFunMatchProposal(new APIResultHandler<FunMatch>() {

            @Override
            public void done(int statusCode, FunMatch content, Throwable error) {

                // The dialog is dismissed on every outcome, errors included, before the list is
                // rebuilt.
                dialog.dismiss();

                // create adapter and render items
                LinearAdapterLayout funmatchList = (LinearAdapterLayout) findViewById(R.id.staticList_funmatch);
                // Each refresh installs a new adapter in place of the previous one, so renewing
                // replaces the earlier proposal's items, and the last argument is passed as null.
                funmatchList.setAdapter(new FunMatchAdapter(ComposeFunMatchActivity.this, btnReplyFunmatch, funmatchList, mContact, content, null));


            }
        });

    }


    @Override
    protected int getContentLayoutResId() {
        return R.layout.activity_compose_funmatch;
    }


    @Override
    protected int getToolbarId() {
        return R.id.customToolbar;
    }


    @Override
    public int getCustomToolbarLogoResId() {
        return R.id.toolbar_logo;
    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate menu
        getMenuInflater().inflate(R.menu.compose_funmatch, menu);


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        boolean result = true;

        switch (id) {
            // Renew repeats refresh(), showing a new progress dialog and fetching another
            // proposal.
            case R.id.item_renew:
                refresh();
                break;


            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

}
