/*
 * Base for top-level screens that ties network and crash handling to the activity lifecycle.
 * onCreate registers two receivers for connectivity changes, and onDestroy unregisters both, so
 * the two methods must stay paired. The first receiver makes PubnubReceiver drop and renew its
 * subscription; the second is a ConnectionReceiver. onResume registers the crash manager with
 * localized dialog texts and refreshes the ConnectionReceiver, and onStop flushes the installed
 * HTTP response cache.
 */
package de.velverex.messenger.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.http.HttpResponseCache;
import android.os.Bundle;

import de.elvivio.app.AppFirstLevelActivity;
import de.velverex.messenger.R;
import de.velverex.messenger.messaging.PubnubReceiver;
import de.velverex.messenger.network.ConnectionReceiver;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

public abstract class PSMFirstLevelActivity extends AppFirstLevelActivity {

	private BroadcastReceiver mConnectivityReceiver;
	private ConnectionReceiver    network;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Rebind PubNub on network change
		mConnectivityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				PubnubReceiver.disconnectAndResubscribe();
			}
		};
		// Every connectivity change, including a loss of network, triggers a full disconnect and
		// resubscribe. The field keeps the instance so onDestroy can unregister the same object.
		registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		network = new ConnectionReceiver(this);
		registerReceiver(network, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(network);
		unregisterReceiver(mConnectivityReceiver);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Flushing writes pending cache entries to storage each time the screen leaves the
		// foreground. A missing cache, as after a failed install, is skipped.
		HttpResponseCache cache = HttpResponseCache.getInstalled();
		if (cache != null) {
			cache.flush();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration repeats on every resume. The listener maps ids 0 to 3 to string resources
		// and returns null for any other id.
		registerForCrashes();
		network.onResume();
	}

	private void registerForCrashes() {
		CrashManagerListener listener = new CrashManagerListener() {
			@Override
			public String getStringForResource(int resourceID) {
				String result = null;
				// HockeyApp crash dialog resource ids: title, message, negative and positive button
				switch (resourceID) {
					case 0:
						result = getString(R.string.crash_dialog_title);
						break;
					case 1:
						result = getString(R.string.crash_dialog_message);
						break;
					case 2:
						result = getString(R.string.crash_dialog_negative_button);
						break;
					case 3:
						result = getString(R.string.crash_dialog_positive_button);
						break;
				}
				return result;
			}
		};
		CrashManager.register(this, getString(R.string.hockey_app_id), listener);
	}
}
