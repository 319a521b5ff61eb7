/*
 * Pages of MainActivity's ViewPager: the position pages first, then the massage page, and the lamp
 * page last, the order that MainActivity's page listener assumes.
 */
package com.tallerel.sfm.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.tallerel.sfm.fragment.BedLightFragment;
import com.tallerel.sfm.fragment.BedMassageFragment;
import com.tallerel.sfm.fragment.BedMemoryFragment;

public class BaseFragmentAdapter extends FragmentPagerAdapter {

	/** Number of pages; 3 unless the view selection sets another. */
	private int count = 3;

	/** The view selection the pages are built for. */
	private String viewSelection;

	public BaseFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		if (count - 1 == position) {
			return new BedLightFragment();
		} else if (count - 2 == position) {
			return new BedMassageFragment();
		}
		return new BedMemoryFragment();
	}

	@Override
	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setViewSelection(String viewSelection) {
		this.viewSelection = viewSelection;
	}
}
