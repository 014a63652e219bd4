/*
 * Creates one ScheduleDialogFragment per page string and takes the page count from the list size.
 * FragmentPagerAdapter keeps the fragments it has created, so getItem is called for a position
 * only when no fragment exists for it yet.
 */
package app.club.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.landenor.landenor_denki_club.ScheduleDialogFragment;

import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {
	private final int offscreenLimit = 2;

	private List<String> pages = null;

	public TabPagerAdapter(FragmentManager fm, List<String> pages) {
		super(fm);
		this.pages = pages;
	}

	@Override
	public int getCount() {
		return this.pages.size();
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		if (position < this.pages.size()) {
			fragment = ScheduleDialogFragment.newInstance(this.pages.get(position));
		}
		return fragment;
	}
}
