/*
 * Supplies a view pager with two schedule fragments, distance at position 0 and appointment at
 * position 1, creating a new fragment each time; any other position gets null.
 */
package app.landenor.landenor_denki_club;

import androidx.fragment.app.Fragment;

public class TwoPageAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

    final int pageCount = 2;

    public TwoPageAdapter(androidx.fragment.app.FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0: {
                return new ScheduleDistanceFragment();
            }
            case 1: {
                return new ScheduleAppointmentFragment();
            }
        }
        return null;
    }
}
