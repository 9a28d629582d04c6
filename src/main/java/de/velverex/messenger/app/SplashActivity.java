/*
 * Splash screen that moves on only after two independent jobs finish: the zoom-in animation plus a
 * pause, and the download of translations. Each job sets its own flag and calls startNextActivity,
 * which proceeds only once both flags are set, the user has not pressed back and it has not
 * already run. It then opens the main screen when stored OAuth tokens exist, subscribing to their
 * push channel, or the login screen otherwise.
 */
package de.velverex.messenger.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import de.elvivio.animation.AnimationFinishListener;
import de.elvivio.app.ActivityHelper;
import de.elvivio.http.APIResultHandler;
import de.velverex.messenger.R;
import de.velverex.messenger.api.ApiCalls;
import de.velverex.messenger.messaging.PubnubReceiver;
import de.velverex.messenger.model.Translation;
import de.velverex.messenger.oauth.OAuthAuthenticator;
import de.velverex.messenger.oauth.OAuthResponse;

import java.net.HttpURLConnection;

public class SplashActivity extends FragmentActivity {

    /**
     * The splash stays up for at least ANIMATION_ZOOM_TIME plus ANIMATION_PAUSE, 1500 + 500 = 2000
     * ms, since mTimeElapsed is set only after both have passed.
     */
    private static final int ANIMATION_PAUSE = 500;
    private static final int ANIMATION_ZOOM_TIME = 1500;

    private boolean mCanceled = false;
    private boolean mLoadingDone = false;
    private boolean mTimeElapsed = false;
    private boolean mImmersive = true;

    /**
     * Set once the next screen has been started, so whichever job calls startNextActivity second
     * does nothing.
     */
    private boolean executed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        final ImageView splash = (ImageView) findViewById(R.id.image_splashscreen);

        // The image grows from zero to full size around its center while fading in, and fill-after
        // keeps the final frame on screen during the pause.
        ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
        AnimationSet animset = new AnimationSet(true);
        animset.addAnimation(scale);
        animset.addAnimation(alpha);
        animset.setDuration(ANIMATION_ZOOM_TIME);
        animset.setFillAfter(true);
        animset.setAnimationListener(new AnimationFinishListener() {

            @Override
            public void onAnimationEnd(Animation anim) {
                // small pause until startNextActivity().
                new Handler().postDelayed(new Runnable() {

                    public void run() {
                        mTimeElapsed = true;
                        startNextActivity();
                    }
                }, ANIMATION_PAUSE);
            }
        });
        splash.startAnimation(animset);

        // make container invisible
        findViewById(R.id.container_host).setVisibility(View.GONE);

        // The download runs alongside the animation, so a fast response still waits for the timer
        // and a slow one delays the move to the next screen.
        proceed();
    }

    private void proceed() {
        new ApiCalls().getTranslations(new APIResultHandler<Translation[]>() {

            @Override
            public void done(int statusCode, Translation[] translations, Throwable error) {
                // A 404 switches once to the fallback language and retries. A second 404 lands in
                // the else branch because fallback is already set, so the retry cannot loop.
                if (HttpURLConnection.HTTP_NOT_FOUND == statusCode && !VelverexMessengerApp.getInstance().isFallbackLanguage()) {
                    VelverexMessengerApp.getInstance().setFallbackLanguage(true);
                    proceed();
                }
                else {
                    // The finally block runs even when setLocalizables throws and the catch
                    // returns, so loading still counts as done and the next screen still opens.
                    try {
                        VelverexMessengerApp.getInstance().setLocalizables(translations);
                    }
                    catch (Exception ex) {
                        return;
                    }
                    finally {
                        mLoadingDone = true;
                        startNextActivity();
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        enableImmersiveMode(mImmersive);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void enableImmersiveMode(boolean enable) {
        // the flags are computed but never applied to the window
        int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        uiFlags = uiFlags | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
    }

    @Override
    public void onBackPressed() {
        // A back press before both jobs finish stops any later startNextActivity call from opening
        // a screen.
        mCanceled = true;
        super.onBackPressed();
    }

    /**
     * Synchronized because both the animation callback and the translations callback call it;
     * together with executed, this lets only one of them start the next screen.
     */
    protected synchronized void startNextActivity() {
        if (!mCanceled && mLoadingDone && mTimeElapsed && !executed) {
            executed = true;
            // 1st we check, if there are valid tokens:
            VelverexMessengerApp.getInstance().getAuthenticator();
            OAuthResponse tokenInfo = OAuthAuthenticator.load();
            Class<? extends Activity> clsNext;

            if (tokenInfo != null) {
                // valid, change Intent to goto the MainActivity
                if (!tokenInfo.getChannel().isEmpty()) {
                    // The push subscription happens only when the stored tokens carry a non-empty
                    // channel.
                    PubnubReceiver.subscribe(this, tokenInfo.getChannel());
                }
                clsNext = MainActivity.class;
            }
            else {
                clsNext = LoginActivity.class;
            }

            Intent intent = new Intent(this, clsNext);

            ActivityHelper.finish(this, 1000L);
            startActivity(intent);
            overridePendingTransition(R.anim.stay, R.anim.stay);
        }
    }
}
