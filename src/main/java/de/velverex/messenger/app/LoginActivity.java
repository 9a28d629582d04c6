/*
 * Login screen: after a short splash animation reveals the form, the user enters a user name and
 * password, and the login button is enabled only while both fields hold text. performLogin sends
 * the credentials to the app's authenticator. Its callback then shows an error or version dialog,
 * asks the user to approve a value compensation, or opens MainActivity and closes this screen. The
 * dot animation and the login button are shared state: performLogin hides the label and disables
 * the button, and a runnable posted at the end of every callback restores both. The user name of
 * the last successful login is stored and filled in on the next start.
 */
package de.velverex.messenger.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.elvivio.animation.AnimationFinishListener;
import de.elvivio.app.ActivityHelper;
import de.elvivio.app.AppBaseActivity;
import de.elvivio.http.APIResultHandler;
import de.elvivio.http.HttpResult;
import de.elvivio.json.JsonUtils;
import de.velverex.messenger.R;
import de.velverex.messenger.api.ApiCalls;
import de.velverex.messenger.model.ApiError;
import de.velverex.messenger.model.VersionNotSupportedApiError;
import de.velverex.messenger.oauth.OAuthAuthenticator;
import de.velverex.messenger.oauth.OAuthResponse;
import de.velverex.messenger.widget.DotAnimationView;

import java.net.HttpURLConnection;
import java.util.List;

public class LoginActivity extends AppBaseActivity {

    private Button btnLogin;
    private EditText etUsername, etPassword;
    /**
     * Storage key for the last successful user name, built from the class name, so it reads
     * "de.velverex.messenger.app.LoginActivity#string_lastUserName"; written on success in
     * performLogin and read in onCreate.
     */
    private static final String PROPERTY_LAST_USERNAME = LoginActivity.class.getName() + "#string_lastUserName";
    public static final String EXTRA_ERROR_DIALOG_MESSAGE = "string_errorDialogMessage";
    private static final int ANIMATION_MOVE_TIME = 1000; // in ms, Speed of Animation!!

    private DotAnimationView dotAnimationView;
    /**
     * When this holds any text at creation, the version dialog is shown with it; the empty default
     * shows nothing.
     */
    public static String ERROR_MESSAGE = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        if (!ERROR_MESSAGE.isEmpty()) {
            showVersionNotSupportedDialog(ERROR_MESSAGE);
        }

        btnLogin = (Button) findViewById(R.id.button_login);
        etUsername = (EditText) findViewById(R.id.editText_username);
        etPassword = (EditText) findViewById(R.id.editText_password);
        dotAnimationView = (DotAnimationView)findViewById(R.id.dotAnimationView);


        // Starts disabled because both fields are empty; only the text watchers or the final
        // runnable of performLogin enable it.
        btnLogin.setEnabled(false);

        // Both watchers restyle their own field and recompute the button state from both fields,
        // so typing in either can enable or disable it. Example: user name "anna" with an empty
        // password leaves it disabled, and one password character enables it.
        TextWatcher usernameTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    etUsername.setTextAppearance(LoginActivity.this, R.style.Text_C3_Copytext);
                } else {
                    etUsername.setTextAppearance(LoginActivity.this, R.style.Text_C1_Copytext);
                }

                btnLogin.setEnabled(
                        !etUsername.getText().toString().isEmpty()
                                && !etPassword.getText().toString().isEmpty());
            }
            @Override
            public void afterTextChanged(Editable s) {}
        };

        TextWatcher passwordTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}            

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    etPassword.setTextAppearance(LoginActivity.this, R.style.Text_C3_Copytext);
                } else {
                    etPassword.setTextAppearance(LoginActivity.this, R.style.Text_C1_Copytext);
                }

                btnLogin.setEnabled(
                        !etUsername.getText().toString().isEmpty()
                                && !etPassword.getText().toString().isEmpty());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        };

        etUsername.addTextChangedListener(usernameTextWatcher);
        etPassword.addTextChangedListener(passwordTextWatcher);

        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Logs in on Enter or the Done action, but only while the button is enabled.
                // performLogin disables the button at once, so a second Enter event for the same
                // press does nothing. Returning false leaves the event to the default handling
                // too.
                if (btnLogin.isEnabled()
                        && (((event != null) && ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))
                        || (actionId == EditorInfo.IME_ACTION_DONE))) {

                    performLogin();
                }
                return false;
            }
        });


        // Both fields get the empty style before the saved name is filled in, so the setText below
        // fires the username watcher and gives a prefilled field the non-empty style; in the other
        // order a prefilled name would keep the empty style.
        etUsername.setTextAppearance(LoginActivity.this, R.style.Text_C3_Copytext);
        etPassword.setTextAppearance(LoginActivity.this, R.style.Text_C3_Copytext);

        String lastUserName = VelverexMessengerApp.getInstance().loadData(
                PROPERTY_LAST_USERNAME, String.class);

        // A null result is treated like an empty name, and only a non-empty name is filled in; the
        // password stays empty, so the button stays disabled.
        if (lastUserName == null) {
            lastUserName = "";
        }

        if (!lastUserName.isEmpty()) {
            etUsername.setText(lastUserName);
        }

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performLogin();
            }
        });

        // Both info links open a URL from a string resource (forgot_password_link,
        // become_member_link) through an ACTION_VIEW intent.
        findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(getString(R.string.forgot_password_link)));
                startActivity(i);
            }
        });

        findViewById(R.id.become_member).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(getString(R.string.become_member_link)));
                startActivity(i);
            }
        });

        //Start the splash screen animation after 500ms
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run(){
                // The delay also lets the layout pass finish, so the heights that
                // startNextAnimation reads are measured rather than zero.
                startNextAnimation();
            }
        },500);
    }

    /**
     * Reads both fields, puts the UI into a busy state and starts authentication; whatever the
     * outcome, the callback ends by posting a runnable that restores the dots and the button after
     * delay milliseconds.
     */
    private void performLogin() {

        final String username = etUsername.getText().toString();
        String password = etPassword.getText().toString();

        dotAnimationView.setVisibility(View.VISIBLE);

        dotAnimationView.setAnimating(true);
        // Focus moves off the password field, and disabling the button blocks further taps and
        // keyboard logins until the final runnable; the label is blanked while the dots animate.
        btnLogin.requestFocus();
        btnLogin.setEnabled(false);
        btnLogin.setText("");

        VelverexMessengerApp.getInstance().getAuthenticator().authenticate(
                username, password, new OAuthAuthenticator.OAuthCallback() {

                    @Override
                    public void onAuthenticationReceived(final int statusCode, final Throwable error, final OAuthResponse oAuthResponse) {
                        final VelverexMessengerApp app = VelverexMessengerApp.getInstance();

                        int delay = 0;
                        if ((oAuthResponse == null) || (error != null) || (!HttpResult.isStatusOK(statusCode))) {

                            // HTTP 403 is treated as an unsupported version: the error text is
                            // parsed as JSON into VersionNotSupportedApiError. If the error or the
                            // parse result is null, the dialog gets a null message.
                            if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                                final VersionNotSupportedApiError errorObject = error != null ? JsonUtils.readFromContent(error.getMessage(), VersionNotSupportedApiError.class) : null;
                                showVersionNotSupportedDialog(errorObject != null ? errorObject.getMessage() : null);
                            } else {
                                // Other failures parse the error text as an ApiError; without one,
                                // no dialog appears and the final runnable restores the UI with
                                // delay 0.
                                final ApiError errorObject = error != null ? JsonUtils.readFromContent(error.getMessage(), ApiError.class) : null;

                                if (errorObject != null) {
                                    AlertDialogBuilder builder = new AlertDialogBuilder(LoginActivity.this);
                                    builder.setMessage(errorObject.getMessage());
                                    builder.setPositiveButton(getString(R.string.button_ok), null);
                                    builder.create().show();

                                    //Reactivate the login button after the given delay is over
                                    delay = errorObject.getDelay();

                                    // Dots and label are restored right away, but the button stays
                                    // disabled until the runnable fires after the server's delay,
                                    // which postDelayed reads as milliseconds; a delay of 3000
                                    // keeps it disabled for three seconds.
                                    dotAnimationView.setAnimating(false);
                                    dotAnimationView.setVisibility(View.GONE);
                                    btnLogin.setText(getString(R.string.button_login));
                                }
                            }

                        } else {

                            // Stored only after a successful response, so onCreate later fills in
                            // the user name that last logged in.
                            app.storeData(PROPERTY_LAST_USERNAME, username);

                            // When the response needs approval, MainActivity opens only after the
                            // user accepts. Delay stays 0 here, so the button is enabled again
                            // while the dialog is showing, and cancel just closes the dialog.
                            if (oAuthResponse.needsApproval()) {
                                AlertDialogBuilder alertBuilder = new AlertDialogBuilder(LoginActivity.this);
                                alertBuilder.setTitle(app.getTranslation(R.string.tk_dialog_compensationOfLostValue_h1));
                                alertBuilder.setMessage(app.getTranslation(R.string.tk_dialog_compensationOfLostValue_text));
                                alertBuilder.setNegativeButton(app.getTranslation(R.string.tk_button_cancel), null);
                                alertBuilder.setPositiveButton(app.getTranslation(R.string.tk_dialog_compensationOfLostValue_accept), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        // The acceptance task is handed to observeTask. On an OK
                                        // status a success toast shows, MainActivity starts and
                                        // this activity finishes after 500 ms; otherwise an error
                                        // toast shows. The dialog is dismissed in both cases.
                                        observeTask(new ApiCalls().acceptValueCompensation(new APIResultHandler<Void>() {
                                            @Override
                                            public void done(final int statusCode, final Void result, final Throwable error) {

                                                if (HttpResult.isStatusOK(statusCode)) {
                                                    Toast.makeText(getContext(), app.getTranslation(R.string.tk_premium_success), Toast.LENGTH_LONG).show();

                                                    final Intent myIntent = new Intent(LoginActivity.this, MainActivity.class);
                                                    startActivity(myIntent);

                                                    ActivityHelper.finish(LoginActivity.this, 500L);

                                                } else{
                                                    Toast.makeText(getContext(), app.getTranslation(R.string.tk_generic_loading_error), Toast.LENGTH_LONG).show();
                                                }

                                                dialog.dismiss();
                                            }
                                        }));
                                    }
                                });
                                alertBuilder.create().show();
                            }
                            else{
                                // Direct success: delay is set to the same 500 ms as the finish,
                                // so the busy state lasts until the activity closes.
                                final Intent myIntent = new Intent(LoginActivity.this, MainActivity.class);

                                startActivity(myIntent);
                                ActivityHelper.finish(LoginActivity.this, 500L);
                                delay = 500;
                            }
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dotAnimationView.setAnimating(false);
                                dotAnimationView.setVisibility(View.GONE);

                                btnLogin.setEnabled(true);
                                btnLogin.setText(getString(R.string.button_login));
                            }
                        }, delay);
                    }
                });
    }

    private void showVersionNotSupportedDialog(String message) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog);
        dialog.setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.velverex.android");
                if(launchIntent == null) {
                    launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.velverex.android"));
                }

                List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(launchIntent, 0);

                if (resolveInfos.size() > 0) {
                    startActivity(launchIntent);
                }

            }
        }).show();
    }

    /**
     * Animation which scales down the logo and moves it into place;
     * after the animation the content of the activity gets visible
     */
    protected synchronized void startNextAnimation(){
        final View animationView = findViewById(R.id.container_logo);
        final View splashscreenView = findViewById(R.id.container_splashscreen);

        final float scale = 1.4285715f;

        // The logo shrinks from 1.4285715 times its size to 1.0 around its own center while rising
        // from half the height difference below its laid-out place; with a 1600 px splash
        // container and a 400 px logo it starts 600 px lower and ends at offset 0.
        final float translationY = (splashscreenView.getHeight() - animationView.getHeight()) / 2.0f;
        final Animation animationScale = new ScaleAnimation(scale, 1.0f, scale,
                1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        final Animation animationTranslate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, translationY, Animation.RELATIVE_TO_SELF, 0.0f);

        final AnimationSet animation = new AnimationSet(true);

        animation.addAnimation(animationScale);
        animation.addAnimation(animationTranslate);
        animation.setDuration(ANIMATION_MOVE_TIME);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        // Fill before applies the starting scale and offset before the first frame, so the logo
        // does not flash at its final place. No fill after is needed because the end values (scale
        // 1.0, offset 0) match the laid-out position.
        animation.setFillEnabled(true);
        animation.setFillBefore(true);
        animation.setFillAfter(false);

        animation.setAnimationListener(new AnimationFinishListener() {
            @Override
            public void onAnimationEnd(final Animation animation) {

                setContentVisibility(View.VISIBLE);
            }
        });

        animationView.setVisibility(View.VISIBLE);

        animationView.startAnimation(animation);
    }

    /**
     * Shows or hides the centered form container and the info buttons together; the splash
     * animation's end calls it with VISIBLE.
     */
    private void setContentVisibility(final int visibility) {

        findViewById(R.id.container_centered).setVisibility(visibility);
        findViewById(R.id.container_info_buttons).setVisibility(visibility);
    }
}
