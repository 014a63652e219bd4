/*
 * Supplies the app's main screens to a ViewPager, with the page count chosen by the caller.
 * getItem maps positions 0 to 4 to the job list, notification, QR code, error code and more
 * screens, so a pageCount of 3 shows only the first three.
 */
package app.landenor.landenor_denki_club.club_2019;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class SizedNotiPagerAdapter extends FragmentStatePagerAdapter {

    private int pageCount;

    public SizedNotiPagerAdapter(FragmentManager fm, int behavior, int pageCount) {
        // behavior goes to FragmentStatePagerAdapter, where it sets how fragments other than the
        // current page move through their lifecycle.
        super(fm, behavior);
        this.pageCount = pageCount;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new JobListFragment();
            case 1:
                return new NotiFragment();
            case 2:
                return QrCodeFragment.newInstance();
            case 3:
                return new ErrorCodeFragment();
            case 4:
                return new MoreFragment();
        }

        return null;
    }

}
