/*
 * Supplies a view pager with schedule fragments for install, repair and list, in that order,
 * creating a new fragment each time the pager asks for a position.
 */
package app.landenor.landenor_denki_club;

import androidx.fragment.app.Fragment;

public class ThreePageAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

    final int pageCount = 3;

    /**
     * getCount reports this constructor value; positions beyond 2 get null from getItem.
     */
    int count;
    public ThreePageAdapter(androidx.fragment.app.FragmentManager fm, int count) {
        super(fm);
        this.count = count;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0: {
                return new ScheduleInstallFragment();
            }
            case 1: {
                return new ScheduleRepairFragment();
            }
            case 2: {
                return new ScheduleListFragment();
            }
        }
        return null;
    }
}
