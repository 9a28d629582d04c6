/*
 * Pager adapter that finds the fragments it has already created by rebuilding the
 * android:switcher:<viewId>:<index> tag that FragmentPagerAdapter gives them, and can run a job on
 * each one. The position is used as the item id, which matches only while getItemId is not
 * overridden.
 */
package de.elvivio.app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

public abstract class ExtendedFragmentPagerAdapter extends FragmentPagerAdapter {
	public interface FragmentJob {
		void run(Fragment fragment, Object... parameters);
	}

	FragmentManager _fragmentManager;

	public ExtendedFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
		_fragmentManager = fm;
	}

	private String makeFragmentName(int viewId, int index) {
		return "android:switcher:" + viewId + ":" + index;
	}

	public Fragment getActiveFragment(ViewPager container, int position) {
		String name = makeFragmentName(container.getId(), position);
		return _fragmentManager.findFragmentByTag(name);
	}

	public void forEachActiveFragment(ViewPager container, FragmentJob job, Object... parameters) {
		int count = getCount();
		// Positions not yet instantiated yield null and are skipped; every job call gets the same
		// parameters.
		for (int pos = 0; pos < count; pos++) {
			Fragment f = getActiveFragment(container, pos);
			if (f != null) {
				job.run(f, parameters);
			}
		}
	}
}
