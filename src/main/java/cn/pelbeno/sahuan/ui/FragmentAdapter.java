/*
 * Feeds a ViewPager from a growing list of fragments: appendToList adds pages and notifies the
 * pager, and getItem and getCount read the list by position.
 */
package cn.pelbeno.sahuan.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages a list of support fragments in a ViewPager, one page per fragment in list order.
 */
public class FragmentAdapter extends FragmentPagerAdapter {

	private List<Fragment> mFragments = new ArrayList<Fragment>();

	public FragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * Adds the fragments after the pages already held.
	 */
	public void appendToList(List<Fragment> fragments) {
		if (fragments != null) {
			mFragments.addAll(fragments);
			notifyDataSetChanged();
		}
	}

	@Override
	public Fragment getItem(int position) {
		// Positions run from 0 to getCount() - 1, so only those may be asked for.
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}
}
