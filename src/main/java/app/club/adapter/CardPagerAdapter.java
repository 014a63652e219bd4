/*
 * Builds one JobCardFragment per ScheduleItem up front and serves those same fragment objects to a
 * ViewPager through FragmentStatePagerAdapter. The fragment list is the one source for the page
 * count, for position lookup and for getItem. instantiateItem writes back whatever instance the
 * framework returns, so later position lookups match the fragment actually on screen.
 */
package app.club.adapter;

import android.annotation.SuppressLint;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.landenor.libs.AppState.ScheduleItem;
import app.landenor.landenor_denki_club.JobCardFragment;

import java.util.ArrayList;
import java.util.List;

public class CardPagerAdapter extends FragmentStatePagerAdapter {
	private ArrayList<ScheduleItem> cards = new ArrayList<ScheduleItem>();
	/**
	 * Index i holds the fragment built from element i of the list passed to the constructor;
	 * addCard appends to the end.
	 */
	private List<JobCardFragment> fragments = new ArrayList<JobCardFragment>();
	private float baseElevation;
	private String TAG = "CardFragmentPagerAdapter";

	@SuppressLint("LongLogTag")
	public CardPagerAdapter(FragmentManager fm, float baseElevation, ArrayList<ScheduleItem> list) {
		super(fm);
		this.baseElevation = baseElevation;
		this.cards = list;
		for (int i = 0; i < this.cards.size(); i++) {
			this.addCard(JobCardFragment.newInstance(this.cards.get(i)));
		}
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// indexOf compares fragments with equals; a fragment no longer in the list gets
		// POSITION_NONE, so the pager drops its page.
		int index = this.fragments.indexOf(object);
		if (index == -1)
			return POSITION_NONE;
		else
			return index;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The framework may return a restored instance rather than the one from getItem; storing
		// it at its position keeps getItemPosition able to find that page.
		Object fragment = super.instantiateItem(container, position);
		fragments.set(position, (JobCardFragment) fragment);
		return fragment;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	public void addCard(JobCardFragment fragment) {
		fragments.add(fragment);
	}
}
