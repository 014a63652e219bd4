/*
 * Shows one job card with a live countdown to its appointment. The constructor binds the icon,
 * name, date, time, job id and status title. It then starts a Runnable on a Handler that refreshes
 * the countdown every 10 seconds, until stopTimer removes it. The countdown shows whole days,
 * hours or minutes until the appointment, and falls back to status text in Thai or English, chosen
 * from the locale language captured at construction. Tapping the card opens JobRecInfo_Dialog2
 * with the job id and its status code, started for a result.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.landenor.libs.UserSession;
import app.landenor.landenor_denki_club.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class JobListViewHolder extends RecyclerView.ViewHolder {

    private String tag = "Tab_JobList_ViewHolder";
    protected ImageView icon;
    protected TextView nameView;
    protected TextView dateView;
    protected TextView timeView;

    protected TextView jobIdView;
    protected TextView timeCountTitleView;
    protected TextView timeCountView;
    protected ImageButton moreButton;

    protected CardView cardView;

    /**
     * bindJob sets this to job.statusCode, and openJobDetail sends it as JOB_TYPE.
     */
    public String jobType = "0";

    /**
     * The language is captured once from the configuration locale. A later locale change does not
     * reach a holder that already exists.
     */
    private String language = "en";
    private UserSession.JobInfo job;
    private Context context;

    /**
     * A Handler built with no arguments uses the looper of the thread that creates it.
     * RecyclerView creates holders on the main thread, so the refresh runs where views can be
     * updated.
     */
    private Handler handler = new Handler();
    private Runnable refreshTimer;

    public JobListViewHolder(View itemView, UserSession.JobInfo _job) {
        super(itemView);

        context = itemView.getContext();

        job = _job;

        Locale loc = context.getResources().getConfiguration().locale;
        language = loc.getLanguage();

        icon = (ImageView) itemView.findViewById(R.id.imgIcon);
        nameView = (TextView) itemView.findViewById(R.id.txtName);
        dateView = (TextView) itemView.findViewById(R.id.txtDate);
        timeView = (TextView) itemView.findViewById(R.id.txtTime);
        jobIdView = (TextView) itemView.findViewById(R.id.txtJobID);
        timeCountTitleView = (TextView) itemView.findViewById(R.id.txtTimeCountTitle);

        timeCountView = (TextView) itemView.findViewById(R.id.txtTimeCount);

        moreButton = (ImageButton) itemView.findViewById(R.id.imgBtnMore);
        cardView = (CardView) itemView.findViewById(R.id.cardJoblist);

        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openJobDetail();
            }
        });

        bindJob();
        startTimer();
    }

    /**
     * Computes the milliseconds from now until the appointment and shows the largest whole unit
     * that is above zero. An appointment that has passed gives a negative difference, which skips
     * all three units.
     */
    private void updateElapsedTime() {
        // job.appointmentDate must be dd-MM-yyyy and job.appointmentTime HH:mm:ss. Both are parsed in the device's
        // default time zone.
        SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        // Parse failures are caught below; the second format is never used.
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

        long different = 0;
        try {
            Date date1 = sdf1.parse(job.appointmentDate + " " + job.appointmentTime);
            Date date2 = new Date();

            //milliseconds
            different = date1.getTime() - date2.getTime();

        } catch (Exception e){

        }

        // Integer division cuts off the remainder. 26 hours ahead is 93,600,000 ms, which gives 1
        // day. 90 minutes is 5,400,000 ms, which gives 0 days and then 1 hour. 59 seconds gives 0
        // minutes, so the status text is shown.
        long htime = different / (24 * 60 * 60 * 1000);
        if (htime > 0) {
            timeCountView.setText(htime + " " + ((Activity) context).getString(R.string.home_tab_days));
            return;
        }

        htime = different / (60 * 60 * 1000);
        if (htime > 0) {
            timeCountView.setText(htime + " " + ((Activity) context).getString(R.string.home_tab_hours));
            return;
        }

        htime = different / (60 * 1000);
        if (htime > 0) {
            timeCountView.setText(htime + " " + ((Activity) context).getString(R.string.home_tab_minute));
            return;
        }

        // Reached when the appointment is under a minute away or past, or when parsing failed and
        // different stayed 0. job.statusCode must be a numeric string, or parseInt throws.
        if (language != null && language.equals("th")) {
            // Status code 3 shows the Thai text for "appointment time reached". Any other status
            // shows job.jobStatusTh.
            if (Integer.parseInt(job.statusCode) == 3) {
                timeCountView.setText("ถึงเวลานัด");
                return;
            }
            timeCountView.setText(job.jobStatusTh);
            return;
        }
        // In any language other than Thai, status 3 shows "New" and other codes show
        // job.jobStatusEn.
        if (Integer.parseInt(job.statusCode) == 3) {
            timeCountView.setText("New");
            return;
        }
        timeCountView.setText(job.jobStatusEn);
    }

    /**
     * The result comes back to the hosting Activity with request code 1.
     */
    private void openJobDetail() {
        Intent iJob = new Intent(context, JobRecInfo_Dialog2.class);
        iJob.putExtra("JOB_ID", job.jobId);
        iJob.putExtra("JOB_TYPE", jobType);
        ((Activity) context).startActivityForResult(iJob, 1);
    }

    private void bindJob() {
        String type = job.jobTypeEn;
        String code = job.jobTypeCode;
        if (type != null) {
            // These matches are case-sensitive and capitalized: "Repair", "Cleaning", "Install".
            // The code check is reached only for a non-null type that matched none of the earlier
            // names, so code must not be null there.
            if (type.equals("Repair")) {
                icon.setImageResource(R.drawable.ic_club19_repair);
            }
            else if (type.equals("Cleaning")) {
                icon.setImageResource(R.drawable.ic_club19_clean);
            }
            else if (type.equals("Install") || type.equals("Install Sale Project") || code.equals("6")) {
                icon.setImageResource(R.drawable.ic_club19_install);
            }
            else {
                icon.setImageResource(R.drawable.ic_club19_clean);
            }
        }
        else {
            icon.setImageResource(R.drawable.ic_club19_clean);
        }

        String fullname = job.name + " " + job.lastName;
        nameView.setSelected(true);
        nameView.setText(fullname);
        dateView.setText(job.appointmentDate);
        timeView.setText(job.appointmentTime);
        // Example: jobId "1234" is shown as "Job-1234".
        jobIdView.setText("Job-" + job.jobId);

        // statusCode must be numeric, otherwise parseInt throws during construction. A status
        // above 3 blanks the countdown title, but the countdown text itself is still refreshed.
        int status = Integer.parseInt(job.statusCode);
        jobType = job.statusCode;
        if (status > 3) {
            timeCountTitleView.setText("");
        }
    }

    /**
     * The Runnable posts its next run before it updates, so it repeats every 10 seconds until
     * stopTimer removes it. The first run comes 100 ms after construction, once the views are
     * bound.
     */
    private void startTimer() {
        refreshTimer = new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(this, 10000);
                updateElapsedTime();
            }
        };
        handler.removeCallbacks(refreshTimer);
        handler.postDelayed(refreshTimer, 100);
    }

    /**
     * Removes the pending run. JobListAdapter calls this in onViewRecycled. Without it, the
     * handler keeps reposting the Runnable and keeps a reference to this holder.
     */
    public void stopTimer() {
        handler.removeCallbacks(refreshTimer);
    }
}
