/*
 * Hosts fragments under a custom toolbar and carries the same network and crash handling as the
 * other screen bases. It gives its parent the ids of the toolbar, title and logo views, and hides
 * the logo whenever a title is shown. Two connectivity receivers are registered in onCreate and
 * unregistered in onDestroy. onResume registers the crash manager and refreshes the
 * ConnectionReceiver, and onStop flushes the installed HTTP response cache.
 */
package de.velverex.messenger.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.http.HttpResponseCache;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import de.elvivio.app.FragmentContainerActivity;
import de.velverex.messenger.R;
import de.velverex.messenger.messaging.PubnubReceiver;
import de.velverex.messenger.network.ConnectionReceiver;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

public class PSMFragmentContainerActivity extends FragmentContainerActivity {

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

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            View logo = toolbar.findViewById(R.id.toolbar_logo);
            if (logo != null) {
                // The logo stands in for an empty title. A null or "" title shows the logo, while
                // a title such as "Chats" hides it with GONE, so it takes no toolbar space.
                logo.setVisibility(TextUtils.isEmpty(title) ? View.VISIBLE : View.GONE);
            }
        }
        super.onTitleChanged(title, color);
    }

    // Rebind PubNub on network change
	private BroadcastReceiver mConnectivityReceiver;
	private ConnectionReceiver    network;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mConnectivityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				PubnubReceiver.disconnectAndResubscribe();
			}
		};
		// Each change in connectivity makes PubnubReceiver disconnect and resubscribe. The field
		// is kept so onDestroy can pass the same instance to unregisterReceiver.
		registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		network = new ConnectionReceiver(this);
		// The ConnectionReceiver must exist before onResume, which calls network.onResume on it.
		registerReceiver(network, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both receivers from onCreate are released here. A receiver still registered when the
		// activity is destroyed is leaked along with it.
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
		// Registration repeats on every resume with this activity as context. The listener returns
		// null for ids outside 0 to 3.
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
