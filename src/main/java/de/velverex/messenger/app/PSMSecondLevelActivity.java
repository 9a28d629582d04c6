/*
 * Base for second-level screens with the same lifecycle wiring as the first-level base. onCreate
 * registers a ConnectionReceiver and a receiver that makes PubnubReceiver disconnect and
 * resubscribe on each connectivity change, and onDestroy unregisters both. onResume registers the
 * crash manager with localized dialog strings and refreshes the ConnectionReceiver. onStop flushes
 * the installed HTTP response cache if one exists.
 */
package de.velverex.messenger.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.http.HttpResponseCache;
import android.os.Bundle;

import de.elvivio.app.AppSecondLevelActivity;
import de.velverex.messenger.R;
import de.velverex.messenger.messaging.PubnubReceiver;
import de.velverex.messenger.network.ConnectionReceiver;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

public abstract class PSMSecondLevelActivity extends AppSecondLevelActivity{


	private BroadcastReceiver mConnectivityReceiver;
	private ConnectionReceiver    network;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Rebind PubNub on network change
		mConnectivityReceiver = new BroadcastReceiver(){
			@Override public void onReceive(final Context context, final Intent intent) {
				PubnubReceiver.disconnectAndResubscribe();
			}
		};
		registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		network = new ConnectionReceiver(this);
		// The ConnectionReceiver listens to the same broadcast and must be created here, before
		// onResume calls network.onResume.
		registerReceiver(network, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering pairs with the registrations in onCreate. unregisterReceiver throws for a
		// receiver that is not registered, so each receiver must be registered exactly once before
		// this runs.
		unregisterReceiver(network);
		unregisterReceiver(mConnectivityReceiver);
	}

	@Override
	protected void onStop() {
		super.onStop();

		HttpResponseCache cache = HttpResponseCache.getInstalled();
		if (cache != null) {
			cache.flush();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerForCrashes();
		network.onResume();
	}

	private void registerForCrashes() {
		CrashManagerListener listener = new CrashManagerListener() {
			@Override
			public String getStringForResource(int resourceID) {
				// Stays null for any id other than 0 to 3.
				String result = null;
				// HockeyApp crash dialog resource ids: title, message, negative and positive button
				switch (resourceID) {
					case 0:
						result = getString(R.string.crash_dialog_title); break;
					case 1:
						result = getString(R.string.crash_dialog_message); break;
					case 2:
						result = getString(R.string.crash_dialog_negative_button); break;
					case 3:
						result = getString(R.string.crash_dialog_positive_button); break;
				}
				return result;
			}
		};
		CrashManager.register(this, getString(R.string.hockey_app_id), listener);
	}
}
