package de.elvivio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;

import de.elvivio.content.ContextHelper;

/**
 * Utility to easily start fragments as activities
 */
public class FragmentUtil {
    /**
     * options is set only by the options constructor. Without it enterAnim and exitAnim stay 0,
     * which asks for no transition animation.
     */
    private Context context;
	private int enterAnim;
	private int exitAnim;
	private ActivityOptionsCompat options;

	/**
	 * If you don't want a custom transition, call this method
	 * 
	 * @param context
	 *            the valid context
	 */
	public FragmentUtil(Context context) {
		this(context, 0, 0);
	}

	/**
	 * Default c'tor with enter and exit animations. If you don't need them, set it to <code>0</code> (or use {@link #FragmentUtil(Context)}).
	 * 
	 * @param context
	 *            the valid context
	 * @param enterAnimResId
	 *            the enter animation resource id
	 * @param exitAnimResId
	 *            the exit animation resource id
	 */
	public FragmentUtil(Context context, int enterAnimResId, int exitAnimResId) {
		this.context = context;
		enterAnim = enterAnimResId;
		exitAnim = exitAnimResId;
	}

	/**
	 * You want to do a element transition change? Constructor c'tor with activity options for element transitions.
	 * 
	 * @param context
	 *            the valid context
	 * @param options
	 *            the {@link ActivityOptionsCompat} to display
	 */
	public FragmentUtil(Context context, ActivityOptionsCompat options) {
		this.context = context;
		this.options = options;
	}

	/**
	 * Start a fragment as an activity with given title and optional arguments
	 * 
	 * @param fragCls
	 *            the fragment
	 * @param activityCls
	 *            a {@link FragmentContainerActivity} class
	 * @param title
	 *            the title
	 * @param args
	 *            optional arguments to pass through as extras, can be <code>null</code>
	 */
	public void startFragmentAsActivity(Class<? extends Fragment> fragCls, Class<? extends FragmentContainerActivity> activityCls, String title, Bundle args) {
		if (args == null) {
			args = new Bundle();
		}
		// This writes into the caller's bundle, so a passed bundle comes back holding
		// "string_title".
		args.putString("string_title", title);
		startFragmentAsActivity(fragCls, activityCls, args);
	}

	/**
	 * Start a fragment as an activity with given title and <b>without</b> any optional arguments
	 * 
	 * @param fragCls
	 *            the fragment
	 * @param activityCls
	 *            a {@link FragmentContainerActivity} class
	 * @param title
	 *            the title
	 */
	public void startFragmentAsActivity(Class<? extends Fragment> fragCls, Class<? extends FragmentContainerActivity> activityCls, String title) {
		startFragmentAsActivity(fragCls, activityCls, title, new Bundle());
	}

	/**
	 * Start a fragment as an activity with given title and optional arguments and a subtitle for the action bar.
	 * 
	 * @param fragCls
	 *            the fragment
	 * @param activityCls
	 *            a {@link FragmentContainerActivity} class
	 * @param title
	 *            the title
	 * @param subtitle
	 *            the subtitle for the action bar of the {@link FragmentContainerActivity}
	 * @param args
	 *            optional arguments to pass through as extras, can be <code>null</code>
	 */
	public void startFragmentAsActivity(Class<? extends Fragment> fragCls, Class<? extends FragmentContainerActivity> activityCls, String title, String subtitle, Bundle args) {
		if (args == null) {
			args = new Bundle();
		}
		// The subtitle goes into the same bundle before the title overload adds "string_title", so
		// both keys reach the intent.
		args.putString("string_subtitle", subtitle);
		startFragmentAsActivity(fragCls, activityCls, title, args);
	}

	/**
	 * Start a fragment as an activity with given title and with a subtitle for the action bar and <b>without</b> any optional arguments.
	 * 
	 * @param fragCls
	 *            the fragment
	 * @param activityCls
	 *            a {@link FragmentContainerActivity} class
	 * @param title
	 *            the title
	 * @param subtitle
	 *            the subtitle for the action bar of the {@link FragmentContainerActivity}
	 */
	public void startFragmentAsActivity(Class<? extends Fragment> fragCls, Class<? extends FragmentContainerActivity> activityCls, String title, String subtitle) {
		startFragmentAsActivity(fragCls, activityCls, title, subtitle, new Bundle());
	}

	/**
	 * Start a fragment as an activity with optional arguments
	 * 
	 * @param fragCls
	 *            the fragment
	 * @param activityCls
	 *            a {@link FragmentContainerActivity} class
	 * @param args
	 *            optional arguments to pass through as extras, can be <code>null</code>
	 */
	public void startFragmentAsActivity(Class<? extends Fragment> fragCls, Class<? extends FragmentContainerActivity> activityCls, Bundle... args) {
		Intent intent = new Intent(context, activityCls);
		// Bundles are merged in order and later ones overwrite equal keys. Passing no bundles
		// gives an empty array.
		for (Bundle arg : args) {
			intent.putExtras(arg);
		}
		// This is put after the extras, so a "string_fragmentClassName" inside args is always
		// replaced.
		intent.putExtra("string_fragmentClassName", fragCls.getName());

		Activity activity = ContextHelper.getActivityFromContext(context);
		// Transition options need an Activity. Otherwise the intent is started from the plain
		// context with the animations, in a new task when that context is no Activity.
		if (activity != null && options != null) {
            ActivityCompat.startActivity(activity, intent, options.toBundle());
		} else {
			if (activity == null) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);

			if (activity != null) {
				// overridePendingTransition() only takes effect when called right after
				// startActivity().
				activity.overridePendingTransition(enterAnim, exitAnim);
			}
		}
	}

	/**
	 * Start a fragment as an activity for a given request code with optional arguments.
	 * 
	 * @param fragment
	 *            the starting fragment
	 * @param fragCls
	 *            the fragment
	 * @param activityCls
	 *            a {@link FragmentContainerActivity} class
	 * @param requestCode
	 *            the request code
	 * @param args
	 *            optional arguments to pass through as extras, can be <code>null</code>
	 */
	public void startFragmentAsActivityForResult(Fragment fragment, Class<? extends Fragment> fragCls, Class<? extends FragmentContainerActivity> activityCls, int requestCode, Bundle... args) {
		Intent intent = new Intent(context, activityCls);
		for (Bundle arg : args) {
			intent.putExtras(arg);
		}
		intent.putExtra("string_fragmentClassName", fragCls.getName());

		// The result goes to the fragment's onActivityResult(). Options are not used on this path.
		fragment.startActivityForResult(intent, requestCode);

		Activity activity = fragment.getActivity();
		if (activity != null) {
			activity.overridePendingTransition(enterAnim, exitAnim);
		}
	}

	/**
	 * Start a fragment as an activity for a given request code from an activity with optional arguments.
	 * 
	 * @param activity
	 *            the starting activity
	 * @param fragCls
	 *            the fragment
	 * @param activityCls
	 *            a {@link FragmentContainerActivity} class
	 * @param requestCode
	 *            the request code
	 * @param args
	 *            optional arguments to pass through as extras, can be <code>null</code>
	 */
	public void startFragmentAsActivityForResult(Activity activity, Class<? extends Fragment> fragCls, Class<? extends FragmentContainerActivity> activityCls, int requestCode, Bundle... args) {
		Intent intent = new Intent(context, activityCls);
		for (Bundle arg : args) {
			intent.putExtras(arg);
		}
		intent.putExtra("string_fragmentClassName", fragCls.getName());

		// activity must not be null on either branch.
		if (options != null) {
            ActivityCompat.startActivityForResult(activity, intent, requestCode, options.toBundle());
		} else {
			activity.startActivityForResult(intent, requestCode);
			activity.overridePendingTransition(enterAnim, exitAnim);
		}
	}

}
