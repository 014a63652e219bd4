/*
 * Supplies the pages of a schedule tab pager for one ScheduleItem. Position 0 builds a
 * ReportInstallFragment and position 1 a ScheduleReportFragment, both given the same item. The
 * page count is whatever the caller passes as tabCount.
 */
package app.landenor.landenor_denki_club;

import androidx.fragment.app.Fragment;

import app.landenor.libs.AppState.ScheduleItem;

public class ScheduleTabAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
    int count;
    private ScheduleItem item;
    public ScheduleTabAdapter(androidx.fragment.app.FragmentManager insFM, int tabCount, ScheduleItem inItem) {
        super( insFM);
        this.count = tabCount;
        this.item = inItem;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Fragment getItem(int insPosition) {
        switch (insPosition) {
            case 0:
                return new ReportInstallFragment(item);

            case 1:
                return new ScheduleReportFragment(item);

        }
        return null;
    }
}
