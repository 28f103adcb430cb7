/*
 * Tracks which page fragment a ViewPager is showing. The pager reports its primary page through
 * setPrimaryItem, the adapter keeps that fragment, and getCurrentItem hands it back. Subclasses
 * supply each page through getItemAtIndex and may override the empty page change callbacks.
 */
package io.kam.app.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

/**
 * A FragmentStatePagerAdapter that knows the fragment of the page shown. It is also the pager's
 * page change listener.
 */
public abstract class FragmentStatePagerWithCurrentAdapter extends FragmentStatePagerAdapter
		implements ViewPager.OnPageChangeListener {

	private Fragment currentItem;

	public FragmentStatePagerWithCurrentAdapter(FragmentManager fm) {
		super(fm);
	}

	public abstract Fragment getItemAtIndex(int position);

	@Override
	public Fragment getItem(int position) {
		return getItemAtIndex(position);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		// The pager passes the object its instantiateItem returned, which for this adapter is a
		// Fragment; getCurrentItem stays null until the first call.
		currentItem = (Fragment) object;
	}

	public Fragment getCurrentItem() {
		return currentItem;
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
