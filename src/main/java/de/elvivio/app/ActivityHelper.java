/*
 * Finishes an activity at once or after a delay, swallowing IllegalStateException and
 * NullPointerException, so a null or torn-down activity is a no-op.
 */
package de.elvivio.app;

import android.app.Activity;
import android.os.Handler;

public class ActivityHelper {
  public static void finish(Activity activity) {
    try {
      activity.finish();
    } catch(IllegalStateException | NullPointerException e) {
    }
  }

  public static void finish(final Activity activity, long delayMillis) {
    // The Handler binds to the calling thread's Looper, so schedule this from the main thread.
    new Handler().postDelayed(new Runnable() {
      @Override public void run() {
        try {
          activity.finish();
        } catch(IllegalStateException | NullPointerException e) {
        }
      }
    }, delayMillis);
  }
}
