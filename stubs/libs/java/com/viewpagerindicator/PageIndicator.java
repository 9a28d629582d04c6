/* Stand-in for ViewPagerIndicator's PageIndicator interface (library not served by any registry). */
package com.viewpagerindicator;

import android.support.v4.view.ViewPager;

public interface PageIndicator {

	void setViewPager(ViewPager view);
}
