/*
 * Base activity that gives its fragments shared plumbing. Activity results go to callbacks
 * registered per request code, and one BackInterceptor may consume back presses before default
 * handling. The running ActionMode and a subtitle are kept in fields. FontManager fonts are
 * applied to the whole window after creation and to menu action views each time the menu is
 * prepared. AsyncTasks reported through observeTask are collected and cancelled in onDestroy.
 * Back-stack changes toggle the up arrow and refresh the top BaseFragment's title and subtitle.
 */
package de.elvivio.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.HashMap;
import java.util.List;

public class AppBaseActivity
    extends AppCompatActivity
    implements FragmentManager.OnBackStackChangedListener,
    ActivityStarter,
    AsyncTaskObserver {
  public interface BackInterceptor {
    public boolean onBackPressed();
  }

  @Override public void onSupportActionModeFinished(ActionMode mode) {
    super.onSupportActionModeFinished(mode);
  }

  public View getContentView() {
    return findViewById(android.R.id.content);
  }

  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    boolean result = super.onPrepareOptionsMenu(menu);
    // No bound is checked: the loop walks the items until getItem throws
    // IndexOutOfBoundsException, which ends it and returns the superclass result; with three
    // items, i = 3 throws.
    for (int i = 0;; i++) {
      try {
        MenuItem item = menu.getItem(i);
        View v = MenuItemCompat.getActionView(item);
        if (v != null) overrideFonts(this, v);
      } catch (IndexOutOfBoundsException e) {
        return result;
      }
    }
  }

  public CharSequence getSubtitle() {
    return mSubtitle;
  }

  public void setSubtitle(CharSequence subtitle) {
    mSubtitle = subtitle;
    // Passes the stored value to the hook, so subclasses render whatever getSubtitle now reports.
    onSubtitleChanged(getSubtitle());
  }

  protected void onSubtitleChanged(CharSequence subtitle) {
  }

  public ActionMode getActionMode() {
    return actionMode;
  }

  public void setActionMode(ActionMode actionMode) {
    this.actionMode = actionMode;
  }

  public void finishActionMode() {
    ActionMode mode = getActionMode();
    if (mode != null) {
      // Closing CAB
      mode.finish();
    }
    setActionMode(null);
  }
  
  public void finish(long delayMillis) {
	  ActivityHelper.finish(this,  delayMillis);
  }

  @Override public void onSupportActionModeStarted(ActionMode mode) {
    super.onSupportActionModeStarted(mode);
    // Any previous mode is finished first, so at most one mode is tracked at a time.
    finishActionMode();
    setActionMode(mode);
  }

  @Override @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Runs after onCreate has set the content, so the whole decor view tree exists when fonts are
    // applied.
    overrideFonts(this, getWindow().getDecorView());
  }

  protected void overrideFonts(final Context context, final View view) {
    FontManager.getInstance().overrideFonts(context, view);
  }

  @Override @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  protected void onStop() {
    super.onStop();
  }

  @Override protected void onDestroy() {
    // Observed tasks are cancelled before the superclass tears the activity down.
    TaskObserverUtil.cancelTasks(mTaskList);
    super.onDestroy();
  }

  @Override public boolean onSupportNavigateUp() {
    // Support navigation up
    return super.onSupportNavigateUp();
  }

  @Override public boolean onNavigateUp() {
    // Support navigation up
    return super.onNavigateUp();
  }

  @Override public void onBackPressed() {
    BackInterceptor currentBackInterceptor = getBackInterceptor();
    // The interceptor runs first. Default back handling, which pops fragments or finishes, only
    // happens when no interceptor is set or it returns false.
    if (currentBackInterceptor == null || !currentBackInterceptor.onBackPressed()) {
      super.onBackPressed();
    }
  }

  public BackInterceptor getBackInterceptor() {
    return mBackInterceptor;
  }

  public void setBackInterceptor(BackInterceptor backInterceptor) {
    // Single slot: a new interceptor replaces the previous one without notice.
    mBackInterceptor = backInterceptor;
  }

  public void detachBackInterceptor(BackInterceptor backInterceptor) {
    BackInterceptor currentBackInterceptor = getBackInterceptor();
    // Reference check, so a fragment detaching late does not clear an interceptor that another
    // fragment installed after it.
    if (currentBackInterceptor == backInterceptor) {
      setBackInterceptor(null);
    }
  }

  @Override public void onBackStackChanged() {
    int numFragments = getSupportFragmentManager().getBackStackEntryCount();
    boolean hasBackStack = numFragments > 0;
    try {
      // getSupportActionBar() is null when the activity has no action bar; the resulting
      // NullPointerException is swallowed so the titles still refresh.
      getSupportActionBar().setDisplayHomeAsUpEnabled(hasBackStack);
    } catch (NullPointerException npe) {
    }
    updateFragmentTitles();
  }

  protected void updateFragmentTitles() {
    Fragment f = getTopFragment();
    // Only a BaseFragment on top gets its title and subtitle pushed back to the activity.
    if (f instanceof BaseFragment) {
      ((BaseFragment) f).refreshTitle();
      ((BaseFragment) f).refreshSubtitle();
    }
  }

  public Fragment getTopFragment() {
    FragmentManager manager = getSupportFragmentManager();
    // Takes the fragment whose list index equals the back-stack count. For example, with 2 entries
    // it takes the third fragment in getFragments(). The callback for a new entry runs before its
    // fragment is added, so the index is kept to the last fragment in the list.
    return manager != null
        ? manager.getFragments().get(
            Math.min(manager.getBackStackEntryCount(), manager.getFragments().size() - 1)
        )
        : null;
  }

  public HashMap<Integer, ActivityStarter.OnActivityResultCallback> getActivityResultCallbacks() {
    return callbacks;
  }

  public void setActivityResultCallbacks(HashMap<Integer, ActivityStarter.OnActivityResultCallback> callbacks) {
    this.callbacks = callbacks;
  }

  @SuppressLint("UseSparseArrays")
  @Override public void startActivityForResultWithCallback(ActivityStarter.OnActivityResultCallback callback, Intent intent, int requestCode) {
    if (callback != null) {
      // The map is created lazily on the first non-null callback, and a repeated request code
      // overwrites the earlier callback. A null callback only starts the activity.
      if (getActivityResultCallbacks() == null) setActivityResultCallbacks(new HashMap<Integer, ActivityStarter.OnActivityResultCallback>());
      getActivityResultCallbacks().put(requestCode, callback);
    }
    startActivityForResult(intent, requestCode);
  }

  @Override public Context getContext() {
    return this;
  }

  /***
   * Finishes this activity
   */
  @Override public void forceApplicationClose(int resMsgId) {
    finish();
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    HashMap<Integer, OnActivityResultCallback> callbacks = getActivityResultCallbacks();
    if (callbacks != null) {
      ActivityStarter.OnActivityResultCallback callback = callbacks.get(requestCode);
      if (callback != null) {
        callback.onActivityResult(requestCode, resultCode, data);
        // Removed after the call so each registration fires at most once; the superclass still
        // receives every result.
        callbacks.remove(requestCode);
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override public void observeTask(AsyncTask task) {
    // The util gets the current list, which starts as null, and its return value replaces the
    // field.
    mTaskList = TaskObserverUtil.observeTask(mTaskList, task);
  }

  public AsyncTaskObserver getTaskObserver() {
    return this;
  }

  private BackInterceptor mBackInterceptor;
  /**
   * Pending result callbacks keyed by request code; null until the first registration.
   */
  private HashMap<Integer, ActivityStarter.OnActivityResultCallback> callbacks;
  private ActionMode actionMode = null;
  private CharSequence mSubtitle;
  private List<AsyncTask> mTaskList = null;

}
