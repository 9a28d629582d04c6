/*
 * Base activity for fragment containers: it watches connectivity, flushes the HTTP response cache
 * on stop and registers crash reporting on resume. onCreate registers two connectivity receivers,
 * one that resubscribes messaging and a ConnectionReceiver. onDestroy unregisters both, so they
 * live exactly as long as the activity. onResume relies on the ConnectionReceiver that onCreate
 * created.
 */
package de.velverex.messenger.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.http.HttpResponseCache;
import android.os.Bundle;

import de.elvivio.app.FragmentContainerActivity;
import de.velverex.messenger.R;
import de.velverex.messenger.messaging.PubnubReceiver;
import de.velverex.messenger.network.ConnectionReceiver;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

public abstract class PSMContainerActivity extends FragmentContainerActivity {

    private ConnectionReceiver network;
    private BroadcastReceiver mConnectivityReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mConnectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                PubnubReceiver.disconnectAndResubscribe();
            }
        };


        // Resubscribe to messaging whenever the connectivity changes
        registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // No Network handling
        network = new ConnectionReceiver(this);
        this.registerReceiver(network, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Each receiver registered in onCreate is unregistered once here, matching one
        // registration with one unregistration per activity instance.
        unregisterReceiver(network);
        unregisterReceiver(mConnectivityReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Writes pending entries of the installed response cache to storage whenever the activity
        // stops; without an installed cache nothing happens.
        final HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            cache.flush();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Crash reporting is registered again on every resume, using the app id from the
        // hockey_app_id resource.
        registerForCrashes();


        // No Network Handling
        network.onResume();
    }

    private void registerForCrashes() {
        final CrashManagerListener listener = new CrashManagerListener() {
            @Override
            public String getStringForResource(final int resourceID) {
                String result;
                // Only ids 0 to 3 get strings from this app's resources; any other id yields null.
                switch (resourceID) {
                    case 0: // dialog title
                        result = PSMContainerActivity.this.getString(R.string.crash_dialog_title);
                        break;
                    case 1: // dialog message
                        result = PSMContainerActivity.this.getString(R.string.crash_dialog_message);
                        break;
                    case 3: // positive button
                        result = PSMContainerActivity.this.getString(R.string.crash_dialog_positive_button);
                        break;
                    case 2: // negative button
                        result = PSMContainerActivity.this.getString(R.string.crash_dialog_negative_button);
                        break;
                    default:
                        result = null;
                }

                return result;
            }
        };
        CrashManager.register(this, getString(R.string.hockey_app_id), listener);
    }

}
