/*
 * Supplies the three pages of the job-list pager: upcoming jobs, job history and a summary. Each
 * page's fragment is created through getItem.
 */
package app.landenor.landenor_denki_club.club_2019;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class JobListPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

    final int count = 3; // number of pages

    public JobListPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Fragment getItem(int pos) {

        switch (pos) {
            case 0:
                return new JobUpcomingTabFragment();
            case 1:
                return new JobHistoryTabFragment();
            case 2:
                return new JobSummaryFragment();
            // Indexes past 2 fall back to the upcoming tab; the pager asks only for 0 to 2, since
            // getCount returns 3.
            default:
                return new JobUpcomingTabFragment();
        }
    }
}
