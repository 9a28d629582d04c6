/*
 * Shows one contact's profile inside the PSM container. start serializes the contact into the
 * launch extras, and onCreate reads it back and sets the title. onCreate also sets up a toolbar,
 * status bar and title that all start fully transparent, so scroll code can fade them in. The
 * send-message button stays gray and disabled until onRightsLoaded decides whether a tap composes
 * a message or opens the premium dialog. Subclasses can replace the layout, the chiffre lookup and
 * composeMessage, and they reach the fading views through the three getters.
 */
package de.velverex.messenger.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.elvivio.app.ActivityStarter;
import de.elvivio.app.FragmentUtil;
import de.elvivio.json.JsonUtils;
import de.velverex.messenger.R;
import de.velverex.messenger.app.fragments.ProfileFragment;
import de.velverex.messenger.model.Contact;
import de.velverex.messenger.model.Rights;
import de.velverex.messenger.ui.PremiumDialogBuilder;

public class ProfileActivity extends PSMContainerActivity {

    protected FloatingActionButton mFab;
    protected TextView mTitleView;

    private Drawable mActionBarBackgroundDrawable;
    private Drawable mStatusBarBackgroundDrawable;
    private Contact mContact;

    /**
     * Launches ProfileFragment hosted by this activity. The contact travels as JSON under
     * "json_contact", which onCreate parses into mContact, and FragmentUtil gets the slide-in and
     * slide-out animations.
     */
    public static void start(Context context, Contact contact) {
        Bundle args = new Bundle();
        args.putString("json_contact", JsonUtils.createFrom(contact));
        args.putBoolean("bool_exit_on_error", true);
        new FragmentUtil(context, R.anim.slide_in_right, R.anim.slide_out_left).startFragmentAsActivity(ProfileFragment.class, ProfileActivity.class, args);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View statusbar = findViewById(R.id.statusbar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        mTitleView = (TextView) findViewById(R.id.textView_title);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("");

        // Two drawables are loaded from the same resource, one for the toolbar and one for the
        // status bar view, and both start at alpha 0 so the header looks transparent.
        // ProfilePagerActivity later sets both alphas from the scroll position through the
        // getters.
        mActionBarBackgroundDrawable = getResources().getDrawable(R.drawable.bg_toolbar_gallery_2);
        mActionBarBackgroundDrawable.setAlpha(0);
        mStatusBarBackgroundDrawable = getResources().getDrawable(R.drawable.bg_toolbar_gallery_2);
        mStatusBarBackgroundDrawable.setAlpha(0);

        getSupportActionBar().setBackgroundDrawable(mActionBarBackgroundDrawable);
        statusbar.setBackgroundDrawable(mStatusBarBackgroundDrawable);

        // When no contact can be read, mContact stays null, the title is left unset and
        // getContactChiffre returns null.
        mContact = JsonUtils.readFromContent(getIntent().getStringExtra("json_contact"), Contact.class);
        if (mContact != null) {
            mTitleView.setText(mContact.getDisplayTitle());
        }

        // The title text is filled in but hidden; it shows only once something raises its alpha.
        mTitleView.setAlpha(0);
        mFab = (FloatingActionButton) findViewById(R.id.fab_send_message);
        // The button is gray and disabled until rights arrive, so no tap can act before
        // onRightsLoaded runs.
        mFab.setEnabled(false);
        mFab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.velverex_gray)));
    }

    /**
     * Both branches enable the button; only the tint and the click action depend on whether free
     * text is allowed. Without that right, the gray button opens the premium dialog tagged
     * "fromMessage" with the contact's chiffre.
     */
    public void onRightsLoaded(Fragment fragment, Rights rights) {
        if (rights.isFreetextAllowed()) {
            mFab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.velverex_red)));
            mFab.setEnabled(true);
            mFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    composeMessage();
                }
            });
        }
        else {
            mFab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.velverex_gray)));
            mFab.setEnabled(true);
            mFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Dialog d = new PremiumDialogBuilder(getContext(), "fromMessage", getContactChiffre()).create();
                    d.show();
                }
            });
        }
    }

    /**
     * Overridable so the premium dialog gets the chiffre of whichever contact is on screen;
     * returns null when there is no contact.
     */
    protected String getContactChiffre() {
        return mContact != null ? mContact.getChiffre() : null;
    }

    /**
     * The compose screen opens in send-only mode for mContact, and only a RESULT_OK from it shows
     * the success toast.
     */
    protected void composeMessage() {
        Bundle args = new Bundle();
        args.putString("json_contact", JsonUtils.createFrom(mContact));
        args.putBoolean("bool_only_send", true);

        ComposeTextMessageActivity.start(this, null, args, new ActivityStarter.OnActivityResultCallback() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(getContext(), VelverexMessengerApp.getInstance().getTranslation(R.string.tk_profile_msg_success), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public int getContentLayoutResId() {
        return R.layout.activity_profile;
    }

    public Drawable getActionBarBackgroundDrawable() {
        return mActionBarBackgroundDrawable;
    }

    public Drawable getStatusBarBackgroundDrawable() {
        return mStatusBarBackgroundDrawable;
    }

    public View getTitleView() {
        return mTitleView;
    }
}
