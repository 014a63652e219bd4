package app.landenor.landenor_denki_club.club_2019;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.l;
import androidx.fragment.app.q;

public class TabPagerAdapter extends q {
    private String jobId;
    private int pageCount = 2;

    /**
     * tabNum sets the page count, so it should not exceed the two positions that have a fragment.
     */
    public TabPagerAdapter(l fm, String id, int tabNum) {
        super(fm);
        jobId = id;
        pageCount = tabNum;
    }

    @Override
    public int e() {
        return pageCount;
    }

    @Override
    public Fragment u(int position) {
        // Only positions 0 and 1 build a fragment, each for the same jobId. Any other position
        // returns null.
        if (position == 0) {
            return JobRecInfoPage1Fragment.newInstance(jobId);
        } else if (position == 1) {
            return JobStatusFragment.newInstance(jobId);
        }
        return null;
    }
}
