/*
 * Fragment base that keeps its own title and subtitle and pushes them to the host activity on
 * resume and on refresh. On attach it installs itself as the host's BackInterceptor and takes a
 * default title and subtitle from the host. On detach it cancels its observed AsyncTasks and
 * removes the interceptor. Result-callback starts and forced closes are forwarded to the host when
 * the host is an ActivityStarter.
 */
package de.elvivio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class BaseFragment
    extends Fragment
    implements ActivityStarter,
    AsyncTaskObserver,
    AppBaseActivity.BackInterceptor {
  /**
   * Argument keys read in onViewCreated; they override the defaults taken from the activity.
   */
  public static final String FRAGMENT_TITLE = "fragment_title";
  public static final String FRAGMENT_SUBTITLE = "fragment_subtitle";
  private CharSequence mTitle = null;
  private CharSequence mSubtitle = null;
  private List<AsyncTask> mTaskList = null;

  public BaseFragment() {
    // Retained across configuration changes, so the title and subtitle fields survive activity
    // recreation.
    setRetainInstance(true);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);

    // The most recently attached fragment takes the single interceptor slot.
    if (activity instanceof AppBaseActivity) {
      ((AppBaseActivity) activity).setBackInterceptor(this);
      if (mSubtitle == null) mSubtitle = ((AppBaseActivity) activity).getSubtitle();
    }
    // Defaults come from the activity only while unset, so a retained fragment keeps its own after
    // recreation; arguments read in onViewCreated override them.
    if (mTitle == null) mTitle = activity.getTitle();
  }

  @Override public boolean onBackPressed() {
    // The default lets the activity handle back; subclasses return true to consume it.
    return false;
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    if (getArguments() != null) {
      String title = getArguments().getString(FRAGMENT_TITLE);
      if (title != null) mTitle = title;
      String subtitle = getArguments().getString(FRAGMENT_SUBTITLE);
      if (subtitle != null) mSubtitle = subtitle;
    }
    overrideFonts(getContext(), getView());
  }

  public void overrideFonts(final Context context, final View view) {
    FontManager.getInstance().overrideFonts(context, view);
  }

  public void setTitle(CharSequence title) {
    mTitle = title;
    Activity activity = getActivity();
    // The field is always stored. The activity is updated only when the fragment is attached and
    // added and the title is non-null, so setTitle(null) leaves the activity title as is.
    if (activity != null && title != null && isAdded()) activity.setTitle(title);
  }

  public void refreshTitle() {
    setTitle(getTitle());
  }

  public CharSequence getSubtitle() {
    return mSubtitle;
  }

  public void setSubtitle(CharSequence subtitle) {
    mSubtitle = subtitle;
    Activity activity = getActivity();
    if (activity instanceof AppBaseActivity && subtitle != null && isAdded()) {
      ((AppBaseActivity) activity).setSubtitle(subtitle);
    }
  }

  public void refreshSubtitle() {
    setSubtitle(getSubtitle());
  }

  @Override public void onResume() {
    super.onResume();

    FragmentActivity activity = getActivity();

    CharSequence title = getTitle();
    if (title != null) activity.setTitle(title);

    CharSequence subtitle = getSubtitle();
    // Unlike the title, the subtitle is pushed even when null, which clears the activity's
    // subtitle.
    if (activity instanceof AppBaseActivity) ((AppBaseActivity) activity).setSubtitle(subtitle);

    // The Handler is created in onResume on the main thread, and onPostResume runs about 600 ms
    // later.
    new Handler().postDelayed(new Runnable() {
      @Override public void run() {
        onPostResume();
      }
    }, 600);
  }

  public void onPostResume() {
  }

  public final CharSequence getTitle() {
    return mTitle;
  }

  @Override public void startActivityForResultWithCallback(final ActivityStarter.OnActivityResultCallback callback, Intent intent, int requestCode) {
    Activity activity = getActivity();
    // With a host that is not an ActivityStarter, nothing is started and the callback is dropped.
    // The callback lives in the host's map, so the host's onActivityResult delivers it.
    if (activity instanceof ActivityStarter) {
      final ActivityStarter starter = (ActivityStarter) activity;
      starter.startActivityForResultWithCallback(callback, intent, requestCode);
    }
  }

  @Override public Context getContext() {
    return getActivity();
  }

  /***
   * Delegates to the hosting activity
   */
  @Override public void forceApplicationClose(int messageResId) {
    Activity activity = getActivity();
    if (activity instanceof ActivityStarter) {
      final ActivityStarter starter = (ActivityStarter) activity;
      starter.forceApplicationClose(messageResId);
    }
  }

  @Override public void observeTask(AsyncTask task) {
    mTaskList = TaskObserverUtil.observeTask(mTaskList, task);
  }

  public AsyncTaskObserver getTaskObserver() {
    return this;
  }

  @Override public void onDetach() {
    // Runs before super.onDetach, while getActivity still returns the host.
    TaskObserverUtil.cancelTasks(mTaskList);
    FragmentActivity activity = getActivity();
    if (activity instanceof AppBaseActivity) ((AppBaseActivity) getActivity()).detachBackInterceptor(this);
    super.onDetach();
  }

  public void invalidateOptionsMenu() {
    ActivityCompat.invalidateOptionsMenu(getActivity());
  }
}
