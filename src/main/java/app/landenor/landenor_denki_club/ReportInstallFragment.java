package app.landenor.landenor_denki_club;

import android.annotation.SuppressLint;

import app.landenor.libs.AppState;

/**
 * Installation report tab (position 0 of ScheduleTabAdapter). It uses the same report form,
 * photos and submit as ScheduleReportFragment for the given schedule item.
 */
@SuppressLint("ValidFragment")
public class ReportInstallFragment extends ScheduleReportFragment {

    public ReportInstallFragment() {
    }

    public ReportInstallFragment(AppState.ScheduleItem item) {
        super(item);
    }
}
