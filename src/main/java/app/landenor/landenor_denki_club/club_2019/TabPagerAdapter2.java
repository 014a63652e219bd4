package app.landenor.landenor_denki_club.club_2019;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * ViewPager2 pages of MainTab2, in the tab order of MainTab2.setupTabs: home, notifications,
 * e-warranty, error codes, more (the same pages as SizedNotiPagerAdapter gives MainTab).
 */
public class TabPagerAdapter2 extends FragmentStateAdapter {

    private int pageCount;

    public TabPagerAdapter2(FragmentActivity activity, int pageCount) {
        super(activity);
        this.pageCount = pageCount;
    }

    @Override
    public int getItemCount() {
        return pageCount;
    }

    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return new JobListFragment();
            case 1:
                return new NotiFragment();
            case 2:
                return QrCodeFragment.newInstance();
            case 3:
                return new ErrorCodeFragment();
            default:
                return new MoreFragment();
        }
    }
}
