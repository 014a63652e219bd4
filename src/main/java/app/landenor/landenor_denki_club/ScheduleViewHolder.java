/*
 * Drives the schedule card. The constructor blanks the card and asks TechJobService for accepted
 * jobs. On success, refreshSchedule walks AppConfig.appState.acceptedJobs to show the earliest
 * upcoming appointment and to set or cancel reminder alarms. Appointment times are parsed as GMT
 * in "yyyy-MM-dd HH:mm:ss" form and displayed in the device's default zone. Each reminder is a
 * broadcast to AlarmNotificationReceiver whose request code is the appointment time in whole
 * seconds, which is how cancelAlarm rebuilds the same PendingIntent. scheduleItems and dateText
 * are static and shared by every instance.
 */
package app.landenor.landenor_denki_club;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import app.landenor.libs.AppState.ScheduleItem;

@SuppressLint("LongLogTag")
public class ScheduleViewHolder extends RecyclerView.ViewHolder {
    private Context context;
    private TechJobService scheduleRepository;
    private String logTag = "OtherMenuSchedule_ViewHolder";
    /**
     * Rebuilt from scratch on each refresh. It holds only accepted jobs whose appointment lies
     * after the current instant.
     */
    private static ArrayList<ScheduleItem> scheduleItems = new ArrayList<>();
    private int pendingCount = 0;
    protected CardView cardView;
    protected Button moreButton;
    public static TextView dateText;
    protected ImageView typeImage;

    /**
     * Opens the ScheduleTab screen with no extras.
     */
    View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent myIntent = new Intent(context, ScheduleTab.class);
            context.startActivity(myIntent);
        }
    };

    public ScheduleViewHolder(View v) {
        super(v);
        context = v.getContext();
        scheduleRepository = new TechJobService();
        dateText = (TextView) v.findViewById(R.id.txtScheduleDate);
        cardView = (CardView) v.findViewById(R.id.cardScheduleView);
        moreButton = (Button) v.findViewById(R.id.btnScheduleMore);
        typeImage = (ImageView) v.findViewById(R.id.imgType);

        Typeface font = Typeface.createFromAsset(context.getAssets(), AppConfig.fontPath);
        moreButton.setTypeface(font);
        moreButton.setOnClickListener(moreClickListener);

        // Blanks the date and icon until loadSchedule's success callback runs refreshSchedule.
        int integer = android.R.color.transparent;
        dateText.setText("");
        typeImage.setImageResource(integer);
        // The success listener calls refreshSchedule directly, without switching threads, so the
        // views are updated on whatever thread TechJobService delivers its callback on.
        loadSchedule();
    }

    /**
     * Rebuilds the PendingIntent that scheduleAlarm registered and cancels it. PendingIntent
     * matching compares the target component and the request code but not extras, so an intent
     * without extras still finds that alarm.
     */
    private void cancelAlarm(ScheduleItem item) {
        AlarmManager alarmManager = (AlarmManager) ((Activity) context).getSystemService(Context.ALARM_SERVICE);
        SimpleDateFormat formatIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat formatOut = new SimpleDateFormat("MMM dd, yyyy  HH:mm:00");
        Date myDate = null;
        try {
            formatIn.setTimeZone(TimeZone.getTimeZone("GMT"));
            myDate = formatIn.parse(item.appointmentDateTime);
        }
        catch (Exception e) {
        }

        Intent intent = new Intent((Activity) context, AlarmNotificationReceiver.class);

        // Uses the same derivation as scheduleAlarm: for example, an appointment 90,000,000 ms
        // after the epoch gives request code 90,000.
        long num = myDate.getTime() / 1000;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(((Activity) context).getApplicationContext(), (int) num, intent, 0);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
    }
    private void loadSchedule() {
        scheduleRepository.loadAcceptedJobs(new TechJobService.AcceptedJobsListener() {
            @Override
            public void onSuccess() {
                Log.i(logTag, "onSuccess =");
                refreshSchedule();
            }

            @Override
            public void onError(String error) {
                Log.i(logTag, "onFailed =" + error);
            }

        });
    }

    /**
     * Returns true only when the appointment is more than one AlarmManager.INTERVAL_DAY (24 hours)
     * after now, so that a reminder set one day earlier still falls in the future.
     */
    private boolean isFutureDate(String inDate) {
        Date myDate = null;
        Date tomorrow = null;
        SimpleDateFormat formatIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            formatIn.setTimeZone(TimeZone.getTimeZone("GMT"));
            myDate = formatIn.parse(inDate);
            tomorrow = new Date();
            tomorrow.setTime(System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        int value = myDate.compareTo(tomorrow);
        return  value > 0;
    }

    /**
     * Runs after accepted jobs have loaded. It refills scheduleItems, sets or cancels alarms per
     * job status, then shows the earliest upcoming job.
     */
    private void refreshSchedule() {
        scheduleItems.clear();

        for (int index = 0; index < AppConfig.appState.acceptedJobs.size(); index++) {
            SimpleDateFormat formatIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date myDate = null;
            Date today = null;

            try {
                formatIn.setTimeZone(TimeZone.getTimeZone("GMT"));
                // A job whose time fails to parse is skipped entirely: it is neither listed nor
                // given an alarm.
                myDate = formatIn.parse(AppConfig.appState.acceptedJobs.get(index).appointmentDateTime);
                today = new Date();
            } catch (ParseException e) {
                e.printStackTrace();
                continue;
            }
            int value = myDate.compareTo(today);
            // Only appointments strictly after the current instant become display candidates.
            if (value > 0) {
                scheduleItems.add(AppConfig.appState.acceptedJobs.get(index));
            }
            // Status "3" gets a reminder if the job is more than a day away, and status "5" has
            // its reminder cancelled. Other statuses leave alarms untouched.
            if (AppConfig.appState.acceptedJobs.get(index).statusCode.equals("3")){
                if (isFutureDate(AppConfig.appState.acceptedJobs.get(index).appointmentDateTime)){
                    scheduleAlarm(AppConfig.appState.acceptedJobs.get(index));
                    Log.i(logTag, "startAlarm  = " + AppConfig.appState.acceptedJobs.get(index).appointmentDateTime);
                }
            } else if (AppConfig.appState.acceptedJobs.get(index).statusCode.equals("5")){
                cancelAlarm(AppConfig.appState.acceptedJobs.get(index));
            }
        }

        // Plain string comparison gives chronological order because the fixed, zero-padded format
        // runs from the largest field to the smallest. For example, "...09:05:00" sorts before
        // "...10:00:00".
        Collections.sort(scheduleItems, new Comparator<ScheduleItem>() {
            @Override
            public int compare(ScheduleItem left, ScheduleItem right) {
                return left.appointmentDateTime.compareTo(right.appointmentDateTime);
            }
        });
        if (scheduleItems.size() > 0) {
            SimpleDateFormat formatIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat formatOut = new SimpleDateFormat("MMM dd, yyyy  HH:mm:00");
            try {
                formatIn.setTimeZone(TimeZone.getTimeZone("GMT"));
                // Parsed as GMT and formatted in the default zone, so the card shows local time.
                String myDateOut = formatOut.format(formatIn.parse(scheduleItems.get(0).appointmentDateTime));
                dateText.setText(new String(myDateOut));
            } catch (Exception e) {

            }
            // Type codes "1", "2" and "3" set an icon and return early. Any other code, like an
            // empty list, falls through to the transparent image below.
            if (scheduleItems.get(0).typeCode.equals("1")) {
                typeImage.setImageResource(R.drawable.ic_clean);
                return;
            }
            if (scheduleItems.get(0).typeCode.equals("2")) {
                typeImage.setImageResource(R.drawable.ic_repair);
                return;
            }
            if (scheduleItems.get(0).typeCode.equals("3")) {
                typeImage.setImageResource(R.drawable.ic_install);
                return;
            }
        } else {
            dateText.setText("");
        }
        int integer = android.R.color.transparent;
        typeImage.setImageResource(integer);

    }

    /**
     * Registers a one-shot broadcast one day before the appointment. It carries the id, the
     * job-type label and the display time as extras for AlarmNotificationReceiver.
     */
    private void scheduleAlarm(ScheduleItem item) {
        String txtJobType = "";
        AlarmManager alarmManager = (AlarmManager) ((Activity) context).getSystemService(Context.ALARM_SERVICE);
        SimpleDateFormat formatIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat formatOut = new SimpleDateFormat("MMM dd, yyyy  HH:mm:00");
        Date myDate = null;

        String myDateOut = "";
        try {
            formatIn.setTimeZone(TimeZone.getTimeZone("GMT"));
            myDate = formatIn.parse(item.appointmentDateTime);
            myDateOut = formatOut.format(myDate);
        }
        catch (Exception e) {
        }
        if (item.typeCode.equals("1")) {
            txtJobType = ((Activity) context).getString(R.string.jobs_clearing);
        } else if (item.typeCode.equals("2")) {
            txtJobType = ((Activity) context).getString(R.string.jobs_repair);
        } else if (item.typeCode.equals("3")) {
            txtJobType = ((Activity) context).getString(R.string.jobs_install);
        }

        long num = myDate.getTime() / 1000;
        Intent notificationIntent = new Intent((Activity) context, AlarmNotificationReceiver.class);
        notificationIntent.putExtra("ALARM_CLUB_ID", (int)num);
        notificationIntent.putExtra("ALARM_CLUB_NOTI", "before");
        notificationIntent.putExtra("ALARM_CLUB_TYPE", txtJobType);
        notificationIntent.putExtra("ALARM_CLUB_TIME", myDateOut);
        // The request code matches the one cancelAlarm derives from the same appointment time, so
        // that method can cancel this alarm.
        PendingIntent broadcast = PendingIntent.getBroadcast(((Activity) context).getApplicationContext(), (int)num, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        // remind one day before the scheduled time
        long futureInMillis = myDate.getTime();
        // For example, an appointment at 90,000,000 ms fires at 90,000,000 − 86,400,000 =
        // 3,600,000 ms, exactly 24 hours earlier.
        futureInMillis = futureInMillis - AlarmManager.INTERVAL_DAY;
        // From API 23, setExactAndAllowWhileIdle lets the alarm fire in Doze. API 21 and 22 use
        // setExact, and older versions use the inexact set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC, futureInMillis, broadcast);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, futureInMillis, broadcast);
            else
                alarmManager.set(AlarmManager.RTC, futureInMillis, broadcast);
        }
    }
}
