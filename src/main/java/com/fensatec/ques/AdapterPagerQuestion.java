/*
 * Pager adapter that serves fragments straight from the list given at construction: a position
 * indexes that list, and the page count is its size.
 */
package com.fensatec.ques;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The question pager's adapter over its list of ViewPagerFragment pages.
 */
public class AdapterPagerQuestion extends FragmentPagerAdapter {

	private List<Fragment> list;

	public AdapterPagerQuestion(FragmentManager fm, List<Fragment> list) {
		super(fm);
		this.list = list;
	}

	@Override
	public Fragment getItem(int position) {
		// A position outside the list throws here.
		return list.get(position);
	}

	@Override
	public int getCount() {
		return list.size();
	}
}
