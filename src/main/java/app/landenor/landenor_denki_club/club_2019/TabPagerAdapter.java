/*
 * Supplies the pages of a job's tabbed view, both built for the same job id: position 0 gives the
 * job information page and position 1 the status page.
 */
package app.landenor.landenor_denki_club.club_2019;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class TabPagerAdapter extends FragmentPagerAdapter {
    private String jobId;
    private int pageCount = 2;

    public TabPagerAdapter(FragmentManager fm, String id, int tabNum) {
        super(fm);
        jobId = id;
        pageCount = tabNum;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        // The page count comes from the caller; any position other than 0 or 1 gets null.
        if (position == 0) {
            return JobRecInfoPage1Fragment.newInstance(jobId);
        } else if (position == 1) {
            return JobStatusFragment.newInstance(jobId);
        }
        return null;
    }
}
