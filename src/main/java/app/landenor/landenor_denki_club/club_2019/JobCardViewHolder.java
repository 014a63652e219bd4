/*
 * Shows one job as a card in a RecyclerView. The job is given at construction and bound once. Its
 * type picks the icon, and its name, appointment date and time, and radius fill the text views.
 * Tapping the inner scroll layout opens JobRecInfo_Dialog2 with the job id and a fixed job type
 * "1", started for a result with request code 1. That result goes back to the Activity that hosts
 * the list.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.landenor.libs.UserSession;
import app.landenor.landenor_denki_club.R;

public class JobCardViewHolder extends RecyclerView.ViewHolder {

    protected ImageView icon;
    protected TextView nameView;
    protected TextView dateView;
    protected TextView timeView;
    protected TextView locationView;
    protected CardView cardView;
    private LinearLayout scrollLayout;

    private Context context;
    private UserSession.JobInfo job;

    public JobCardViewHolder(View itemView, UserSession.JobInfo _job) {
        super(itemView);

        context = itemView.getContext();

        // The holder keeps this one job and is never rebound, so the card always shows and opens
        // the same job.
        job = _job;

        icon = (ImageView) itemView.findViewById(R.id.imgIcon);
        nameView = (TextView) itemView.findViewById(R.id.txtName);
        dateView = (TextView) itemView.findViewById(R.id.txtDate);
        timeView = (TextView) itemView.findViewById(R.id.txtTime);
        locationView = (TextView) itemView.findViewById(R.id.txtLocation);
        cardView = (CardView) itemView.findViewById(R.id.cardJoblist);
        scrollLayout = (LinearLayout) itemView.findViewById(R.id.scrollJoblist);

        // The click listener is on the inner scroll layout, not on the card view, so only taps
        // that land on that layout open the detail.
        scrollLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openJobDetail();
            }
        });

        bindJob();
    }

    private void openJobDetail() {
        Intent iJob = new Intent(context, JobRecInfo_Dialog2.class);
        iJob.putExtra("JOB_ID", job.jobId);
        // The job type sent here is always "1", whatever the job's status.
        String jobType = "1";
        iJob.putExtra("JOB_TYPE", jobType);
        ((Activity) context).startActivityForResult(iJob, 1);
    }

    private void bindJob() {
        String type = job.jobTypeEn;
        String code = job.jobTypeCode;
        // The matches are exact and case-sensitive: lowercase "repair", "cleaning" or "install",
        // or "Install Sale Project". A jobTypeCode of "6" also picks the install icon, but only
        // when type is not null. Any other case, including a null type, gets the cleaning icon.
        // Writing "6".equals(code) means a null code does not throw.
        if (type != null) {
            if (type.equals("repair")) {
                icon.setImageResource(R.drawable.ic_club19_repair);
            }
            else if (type.equals("cleaning")) {
                icon.setImageResource(R.drawable.ic_club19_clean);
            }
            else if (type.equals("install") || type.equals("Install Sale Project") || "6".equals(code)) {
                icon.setImageResource(R.drawable.ic_club19_install);
            }
            else {
                icon.setImageResource(R.drawable.ic_club19_clean);
            }
        }
        else {
            icon.setImageResource(R.drawable.ic_club19_clean);
        }

        // A null name or lastName shows up as the text "null", because string concatenation writes
        // null that way.
        String fullname = job.name + " " + job.lastName;
        // Selecting the view is what lets a TextView set to marquee ellipsize scroll long names.
        nameView.setSelected(true);
        nameView.setText(fullname);
        dateView.setText(job.appointmentDate);
        timeView.setText(job.appointmentTime);
        // The location view shows job.radius exactly as stored, without formatting.
        locationView.setText(job.radius);
    }
}
