/*
 * Supplies the three notification tabs to a ViewPager. Position 0 gives the type "1" tab, position
 * 1 the type "2" tab, and position 2 the tab for types "3", "5" and "6". Any other position falls
 * back to the first tab.
 */
package app.landenor.landenor_denki_club.club_2019;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class NotiPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Fixed at three to match the three cases in getItem.
     */
    final int pageCount = 3;
    public NotiPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new NotiFirstTabFragment();
            case 1:
                return new NotiTypeTwoFragment();
            case 2:
                return new NotiMultiTypeFragment();
        }

        return new NotiFirstTabFragment();
    }
}
