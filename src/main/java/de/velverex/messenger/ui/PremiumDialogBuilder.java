/*
 * Builds a themed confirmation dialog whose title, message and button labels come from the app's
 * translation lookup. Confirming asks the API for a paywall link and then opens it in a browser
 * activity. The constructor wires the OK button to the static showBecomePremiumWebsite and passes
 * along the origin and partner value it was given. Cancel does nothing beyond the default
 * dismissal, and the static method can also be called on its own without the dialog.
 */
package de.velverex.messenger.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import de.elvivio.http.APIResultHandler;
import de.velverex.messenger.R;
import de.velverex.messenger.api.ApiCalls;
import de.velverex.messenger.app.VelverexMessengerApp;
import de.velverex.messenger.model.Payment;

/**
 * Build dialog to open up Premium opt in
 */

public class PremiumDialogBuilder extends AlertDialog.Builder {

    public PremiumDialogBuilder(final Context context, final String origin, final String partnerChiffre) {
        super(context, R.style.AppTheme_AlertDialog);

        VelverexMessengerApp app = VelverexMessengerApp.getInstance();
        setTitle( app.getTranslation(R.string.tk_premium_dialog_headline) );
        setMessage( app.getTranslation(R.string.tk_premium_dialog_android) );

        setNegativeButton(app.getTranslation(R.string.tk_button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //dismiss
            }
        });

        setPositiveButton(app.getTranslation(R.string.tk_button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // getContext() here is the builder's context, which carries the dialog theme, not
                // the raw constructor argument.
                showBecomePremiumWebsite(getContext(), origin, partnerChiffre);
            }
        });

    }

    /**
     * opens our paywall page within a browser for payment
     */
    public static void showBecomePremiumWebsite(final Context context, final String origin, final String chiffre) {
        ApiCalls apiCalls = new ApiCalls();
        // The link arrives asynchronously, so the browser opens only when done() runs; origin and
        // chiffre are passed to the request after the handler.
        apiCalls.getPayWallLink(new APIResultHandler<Payment>() {
            @Override
            public void done(int statuscode, Payment payment, Throwable throwable) {
                // Only the Payment's URL is used; it becomes a view intent that the system hands
                // to a browser or another handler.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(payment.getPaywallUrl()));
                context.startActivity(browserIntent);
            }
        }, origin, chiffre);

    }

}
