package de.elvivio.app;

import android.content.Context;
import android.content.Intent;

public interface ActivityStarter {
  interface OnActivityResultCallback {
    void onActivityResult(int requestCode, int resultCode, Intent data);
  }

  /**
   * Implementations key the callback by requestCode, so starting again with the same code replaces
   * a pending callback.
   */
  void startActivityForResultWithCallback(OnActivityResultCallback callback, Intent intent, int requestCode);

  /**
	 * @return the Context associated with instance
	 * if Fragment is not added to any Activity getContext() will return null
	 */
	Context getContext();
	
	/**
	 * The int is a message resource id; the implementations here ignore it or forward it.
	 */
	void forceApplicationClose(int message);
}
