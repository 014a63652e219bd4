/*
 * Shows a dialog with two tabs, installation report and service report, backed by a
 * ScheduleTabAdapter over a ViewPager for the schedule item given to the constructor. onCreateView
 * stores the instance in the static currentDialog, so the static dismiss methods can close the
 * most recently created dialog from other code. Tab taps and page swipes are kept in step both
 * ways. Items with typeCode "1" or "2" open on the second tab.
 */
package app.landenor.landenor_denki_club;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.landenor.libs.AppState;

/**
 * Lint is suppressed because of the constructor that takes the schedule item.
 */
@SuppressLint("ValidFragment")
public class ScheduleReportDialogFragment extends DialogFragment {

    private TabLayout tabLayout;
    Typeface typeface;

    private ViewPager viewPager;

    private ImageView exitButton;

    /**
     * Static, so the view outlives a single instance and can be reused on a later onCreateView.
     */
    private static View rootView;

    private AppState.ScheduleItem scheduleItem;

    static DialogFragment currentDialog;

    public ScheduleReportDialogFragment() {
    }

    public ScheduleReportDialogFragment(AppState.ScheduleItem item) {
        this.scheduleItem = item;
    }

    /**
     * Requires that some instance has already run onCreateView, because currentDialog stays null
     * until then.
     */
    public static void dismissDialog() {
        currentDialog.dismiss();
    }

    /**
     * Closes the current dialog, then has ScheduleTab restart for the given job id.
     */
    public static void dismissAndShowSchedule(String jobId) {
        currentDialog.dismiss();
        ScheduleTab.restartWithJob(jobId, null);
    }

    @Override
    @TargetApi(17)
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the inflation below throws, the previous view is reused. It is therefore detached
        // from its old parent first, since a view can belong to only one parent.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) parent.removeView(rootView);
        }
        try {
            rootView = inflater.inflate(R.layout.schedule_report_dialog, container, false);

        } catch (InflateException ignored) {

        }

        currentDialog = this;

        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);

        exitButton = (ImageView) rootView.findViewById(R.id.btnDialogExit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Removes the dialog's title bar so only the custom layout with its own exit button is
        // shown.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        typeface = Typeface.createFromAsset(getActivity().getAssets(), AppConfig.fontPath);

        /**
         * Tab item
         * */
        tabLayout.addTab(tabLayout.newTab().setText(getActivity().getString(R.string.jobs_installation_report)));
        tabLayout.addTab(tabLayout.newTab().setText(getActivity().getString(R.string.jobs_service_report)));

        // Passing the tab count keeps the adapter's page count equal to the two tabs added above.
        ScheduleTabAdapter adapter = new ScheduleTabAdapter
                (getChildFragmentManager(), tabLayout.getTabCount(), this.scheduleItem);

        viewPager.setAdapter(adapter);
        // Swipes update the selected tab here, while tabSelectedListener moves the pager when a
        // tab is tapped, so both stay in step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        // The item is null when the fragment was made with the no-argument constructor; the pager
        // then stays on the first tab.
        if (this.scheduleItem != null) {
            if (this.scheduleItem.typeCode.equals("1") || this.scheduleItem.typeCode.equals("2")) {
                // Page 1 is the second tab added, the service report.
                viewPager.setCurrentItem(1);
            }
        }

        return rootView;
    }

    TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            viewPager.setCurrentItem(tab.getPosition());
        }
    };
}
