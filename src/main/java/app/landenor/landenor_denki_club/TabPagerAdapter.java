/*
 * Supplies the pages of a tab pager: position 0 is the schedule tab and position 1 is the request
 * history tab. The count comes from the constructor, and getItem returns null for any position
 * past 1, so a count above 2 yields null pages.
 */
package app.landenor.landenor_denki_club;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class TabPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
    
    private int pageCount;
    
    public TabPagerAdapter(FragmentManager fm, int $pagecount) {
        super(fm);
        pageCount = $pagecount;
    }
    
    @Override
    public int getCount() {
        return pageCount;
    }
    
    @Override
    public Fragment getItem(int position) {
        Fragment f = null;
        switch(position) {
            case 0:
                f = new ScheduleTabFragment();
                return f;
            case 1:
                f = new RequestHistoryTabFragment();
                return f;
            
        default:
            return null;
        }
        

    }
}
