/*
 * Shows the job list and request history pages in a ViewPager driven by a TabLayout, and schedules
 * reminders for accepted jobs. onCreate restores state through SavedStateFragment, copies the
 * accepted job id and type from the extras into static fields, wires the tabs and pager, and loads
 * accepted jobs through TechJobService. When loading succeeds, scheduleAlarms walks
 * AppConfig.appState.acceptedJobs. Status "3" jobs more than a day away get an alarm one day
 * before the appointment, and status "5" jobs have theirs cancelled. Each alarm's request code is
 * the appointment time in epoch seconds, which is how cancelAlarm finds the PendingIntent that
 * setAlarm made.
 */
package app.landenor.landenor_denki_club;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.landenor.libs.SavedStateFragment;
import app.landenor.libs.AppState.ScheduleItem;
import app.landenor.ui_lib.CustomViewPager;

import com.google.android.material.tabs.TabLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ScheduleTab extends FragmentActivity {

    /**
     * Holds the most recently created instance, so restartWithJob can reach it from static code.
     */
    private static FragmentActivity activity ;

    private TabLayout tabLayout ;
    private ViewPager viewPager ;
    private FrameLayout frameLayout;
    private ImageButton exitButton;
    private TabPagerAdapter adapter;

    private TechJobService jobService;

    private String logTag = "ScheduleTab";
    /**
     * Static, so other code can read it through the class. onCreate sets it to null when the
     * activity starts without extras.
     */
    public static String acceptJobId = "" ;
    public static String acceptJobType= "" ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes the bundle held in SavedStateFragment instead of the one the framework supplied.
        // onSaveInstanceState moves the real state there and empties the framework's bundle.
        super.onCreate(SavedStateFragment.getOrCreate(getFragmentManager()).takeSavedState());

        this.setContentView(R.layout.schedule_tab);

        activity = this;

        Bundle b = getIntent().getExtras();
        if(b != null){

            acceptJobId = b.getString("ACCEPT_JOB_ID");
            acceptJobType = b.getString("ACCEPT_JOB_TYPE");

        }else {
            acceptJobId = null;
            acceptJobType = null ;
        }


        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (CustomViewPager) findViewById(R.id.viewpager);
        frameLayout = (FrameLayout) findViewById(R.id.simpleFrameLayout);
        exitButton = (ImageButton) findViewById(R.id.btnScheduleExit);

        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.jobs_job_list)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.jobs_req_his)));

        adapter = new TabPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());

        viewPager.setAdapter(adapter);
        // Consuming every touch stops swiping, so pages change only through the tabs.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Listeners in both directions keep the selected tab and the current page in step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        jobService = new TechJobService();
        loadJobs();

    }

    TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            viewPager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    private void loadJobs() {


        jobService.loadAcceptedJobs(new TechJobService.AcceptedJobsListener() {
            @Override
            public void onError(String message) {
                Log.i(logTag,"onFailed =" + message);
            }

            @Override
            public void onSuccess() {
                Log.i(logTag,"onSuccess =");

                // Alarms are only set or cancelled after a successful load. An error is logged,
                // and existing alarms are left as they were.
                scheduleAlarms();

            }
        });

    }

    /**
     * Parses the time as GMT and compares it with now plus 86,400,000 ms, which is 24 hours. An
     * appointment 30 hours ahead gives true, and one 20 hours or exactly 24 hours ahead gives
     * false. A parse failure also returns false.
     */
    private boolean isOverOneDayAway(String targetTime){

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date before = null;
        Date current = null;
        try {
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            before = formatter.parse(targetTime);
            current = new Date();
            current.setTime(System.currentTimeMillis() + 86400000L);

        } catch (ParseException e) {
            e.printStackTrace();
            return false ;
        }

        if(before.compareTo(current) > 0){
            return true ;
        }else{
            return false ;
        }

    }

    /**
     * Requires a ScheduleTab to have been created already, since it uses the static activity. It
     * finishes that instance and starts a new one with the given job extras.
     */
    public static void restartWithJob(String jobId , String type) {
        activity.finish();

        Intent i = new Intent(activity , ScheduleTab.class);
        i.putExtra("ACCEPT_JOB_ID",jobId);
        i.putExtra("ACCEPT_JOB_TYPE",type);
        activity.startActivity(i);
    }

    private void scheduleAlarms() {

        for (int i = 0; i < AppConfig.appState.acceptedJobs.size(); i++) {
            // Jobs with any status other than "3" or "5" are left as they are.
            if(AppConfig.appState.acceptedJobs.get(i).statusCode.equals("3")) {
                if(isOverOneDayAway(AppConfig.appState.acceptedJobs.get(i).appointmentDateTime)) {
                    setAlarm(AppConfig.appState.acceptedJobs.get(i));
                    Log.i(logTag, "startAlarm  = " + AppConfig.appState.acceptedJobs.get(i).appointmentDateTime);
                }
            }else if(AppConfig.appState.acceptedJobs.get(i).statusCode.equals("5")) {
                cancelAlarm(AppConfig.appState.acceptedJobs.get(i));
            }
        }

    }

    /**
     * scheduleAlarms only calls this after isOverOneDayAway has parsed the same string, so date is
     * set. The trigger time is the appointment minus 86,400,000 ms, so the alarm always lies in
     * the future.
     */
    private void setAlarm(ScheduleItem scheduleItem) {

        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy  HH:mm:00");

        Date date = null ;
        String type = "" ;
        String reportDate= "" ;
        try {
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            date = formatter.parse(scheduleItem.appointmentDateTime);
            reportDate = format.format(date);
        }catch (Exception e){

        }

        if (scheduleItem.typeCode.equals("1")) {
            type = getString(R.string.jobs_clearing);

        } else if (scheduleItem.typeCode.equals("2")) {
            type = getString(R.string.jobs_repair);

        } else if (scheduleItem.typeCode.equals("3")) {
            type = getString(R.string.jobs_install);
        }

        // The request code is the epoch seconds cast to int. A value such as 1,700,000,000 fits
        // below the int limit of 2,147,483,647. Two jobs at the same second share one code.
        long epochTime = date.getTime()/1000;
        int requestCode = (int) epochTime;

        Intent intent = new Intent(this, AlarmNotificationReceiver.class);
        intent.putExtra("ALARM_CLUB_ID", requestCode);
        intent.putExtra("ALARM_CLUB_NOTI", "before");
        intent.putExtra("ALARM_CLUB_TYPE", type);
        intent.putExtra("ALARM_CLUB_TIME", reportDate);

        // The extras carry the type label and the formatted time for AlarmNotificationReceiver to
        // show.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_ONE_SHOT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This alarm will be fire even within DOZE mode.
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC, date.getTime() - 86400000L, alarmIntent);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, date.getTime() - 86400000L, alarmIntent);

        } else {
            alarmMgr.set(AlarmManager.RTC, date.getTime() - 86400000L, alarmIntent);
        }
    }

    /**
     * PendingIntent matching ignores extras and compares the intent's target class with the
     * request code. So this extra-less intent with the same epoch-second code finds the alarm
     * setAlarm registered.
     */
    private void cancelAlarm(ScheduleItem scheduleItem) {
        AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy  HH:mm:00");

        Date date = null ;
        try {
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            date = formatter.parse(scheduleItem.appointmentDateTime);

        }catch (Exception e){
            // Without a parseable time, no request code can be derived, so nothing is cancelled.
            return;
        }

        Intent myIntent = new Intent(ScheduleTab.this, AlarmNotificationReceiver.class);
        long epochTime = date.getTime()/1000;
        int requestCode = (int) epochTime;

        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), requestCode, myIntent, 0);

        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A clone is handed to the fragment before outState is cleared, so the state survives
        // while the framework's bundle carries nothing.
        SavedStateFragment.getOrCreate(getFragmentManager()).saveState((Bundle) outState.clone());
        outState.clear();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Ignores the supplied bundle, which onSaveInstanceState left empty, and restores from the
        // state held in SavedStateFragment.
        super.onRestoreInstanceState(SavedStateFragment.getOrCreate(getFragmentManager()).takeSavedState());
    }
}
