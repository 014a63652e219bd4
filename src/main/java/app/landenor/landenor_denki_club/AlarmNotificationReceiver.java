/*
 * Builds and posts a job notification when an alarm broadcast arrives, and schedules a single
 * follow-up alarm for the same job. Job id, stage text, job type and time travel in the intent
 * extras. When the stage text is "before", scheduleAlarm sends another broadcast to this receiver
 * with stage "after" and empty type and time. That second broadcast only posts a notification, so
 * each "before" alarm leads to at most one follow-up. The notification id is the job id, so a
 * later notification for a job replaces the earlier one.
 */
package app.landenor.landenor_denki_club;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class AlarmNotificationReceiver extends BroadcastReceiver {
    String tag = "AlarmNotificationReceiver";

    /**
     * Queues one follow-up broadcast for jobId, sent back to this receiver about 27.5 hours from
     * now.
     */
    private void scheduleAlarm(Context ctx, int jobId) {

        AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(ctx.ALARM_SERVICE);

        Intent intentAlarm = new Intent(ctx, AlarmNotificationReceiver.class);
        // The job id comes back as the notification id when this alarm fires.
        intentAlarm.putExtra("ALARM_CLUB_ID", jobId);
        // "after" keeps onReceive from scheduling again, which ends the chain after one follow-up.
        intentAlarm.putExtra("ALARM_CLUB_NOTI", "after");
        intentAlarm.putExtra("ALARM_CLUB_TYPE", "");
        intentAlarm.putExtra("ALARM_CLUB_TIME", "");
        // Using jobId as the request code keeps the pending intents of different jobs apart, and
        // FLAG_ONE_SHOT lets each one be sent only once.
        PendingIntent p_intentAlarm = PendingIntent.getBroadcast(ctx, jobId,
                intentAlarm, PendingIntent.FLAG_ONE_SHOT);
        /*
         * set the alarm one day and three and a half hours from now
         */
        long schedule = System.currentTimeMillis() + 86400000L + 12600000L;

        // From Android M on, the alarm fires at the exact time even in idle (Doze) mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, schedule, p_intentAlarm);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, schedule, p_intentAlarm);
        } else {
            // RTC does not wake the device, so on the oldest versions the broadcast waits until
            // the device is next awake.
            alarmMgr.set(AlarmManager.RTC, schedule, p_intentAlarm);
        }

    }
    @SuppressLint({ "NewApi", "LongLogTag" })
    @Override
    public void onReceive(Context context, Intent intent) {

        // These defaults stand when the intent has no extras, so such a broadcast posts its
        // notification under id 0.
        String strNoti = "";
        int jobID = 0;
        String jobType = "";
        String jobTime = "";

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            jobID = bundle.getInt("ALARM_CLUB_ID");
            strNoti = bundle.getString("ALARM_CLUB_NOTI");
            jobType = bundle.getString("ALARM_CLUB_TYPE");
            jobTime = bundle.getString("ALARM_CLUB_TIME");
        }

        Log.w(tag, "strNoti = " + strNoti);

        /*
         * Method :
         *  if the job is still 'before' review, set an alarm to check it again later
         */
        if ("before".equals(strNoti)) {

            // Only a "before" alarm reschedules, and the notification below is posted in every
            // case.
            scheduleAlarm(context, jobID);

        }

        /*
         * Set property Notification
         */

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notify")
                .setAutoCancel(true)
                .setContentIntent(android.app.PendingIntent
                        .getActivity(context,
                                0,
                                new Intent(context, MainActivity.class)
                                , android.app.PendingIntent.FLAG_ONE_SHOT))
                .setWhen(System.currentTimeMillis())
                .setLargeIcon(BitmapFactory
                        .decodeResource(context.getResources(),R.drawable.ic_launcher))
                .setColor(Color.RED)
                .setSmallIcon(R.drawable.ic_launcher_text_small)
                .setContentTitle("Landenor Denki Service")
                .setContentText(context.getString(R.string.jobs_have_1_service)+ "\n" + jobType + "  "
                        + context.getString(R.string.jobs_time) + jobTime)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(context.getString(R.string.jobs_have_1_service)+ "\n" + jobType + "  "
                                + context.getString(R.string.jobs_time) + jobTime))
                .setDefaults(5)
                .setVibrate(new long[]{1000,100,100,1000})
                .setCategory("msg")
                .setVisibility(1);

        // On Android O and later a notification only shows if its channel exists, so the "notify"
        // channel the builder names is created before posting.
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("notify", "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        // to push the notification
        mNotificationManager.notify(
                jobID,
                builder.build());

    }

}
