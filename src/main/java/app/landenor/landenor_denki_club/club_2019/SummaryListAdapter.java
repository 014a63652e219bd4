/*
 * Shows summary rows built from three parallel lists: titles, counts and totals. Row i takes entry
 * i from each list. Tapping a row opens a detail screen chosen by the adapter's job type. Type
 * "10" opens the bill dialog, type "0" opens nothing, and any other type opens JobRecInfo_Dialog2
 * for a result. The row title is sent as the job id.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.landenor.landenor_denki_club.R;

import java.util.ArrayList;

public class SummaryListAdapter extends RecyclerView.Adapter<SummaryListAdapter.SummaryViewHolder> {

    /**
     * The item count comes from titles alone, so counts and totals need at least as many entries.
     * Otherwise get(i) throws IndexOutOfBoundsException while binding.
     */
    private ArrayList<TextHolder> titles;
    private ArrayList<LabelHolder> counts;
    private ArrayList<StringHolder> totals;
    /**
     * These fields are overwritten on every bind, so they hold the values of the row bound most
     * recently, not of any row in particular.
     */
    public String  summaryList , summaryCount , summaryTotal;

    private String jobType;
    private Context context;

    public SummaryListAdapter(
            ArrayList<TextHolder> list,
            ArrayList<LabelHolder> myDataSet1,
            ArrayList<StringHolder> myDataSet2,
            String type) {
        titles = list;
        counts = myDataSet1;
        totals = myDataSet2;
        jobType = type;
    }

    @Override
    public void onBindViewHolder(SummaryListAdapter.SummaryViewHolder holder, int i) {
        summaryList = titles.get(i).getValue();
        summaryCount = counts.get(i).getValue();
        summaryTotal = totals.get(i).getValue();
        // The title is stored as the holder's jobId. Holders are rebound here, so the id sent on a
        // tap always belongs to the row currently shown.
        holder.jobId = summaryList;
        holder.listView.setText(summaryList);
        holder.countView.setText(summaryCount);
        holder.totalView.setText(summaryTotal);
    }

    @Override
    public SummaryListAdapter.SummaryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.club19_joblist_tab_summary_list_recyclerview, viewGroup, false);
        return new SummaryViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return titles.size();
    }

    /**
     * As an inner class that is not static, the holder reads the adapter's jobType and writes the
     * adapter's context when a row is tapped.
     */
    public class SummaryViewHolder extends RecyclerView.ViewHolder {

        private String jobId;
        private TextView listView;

        private TextView countView;
        private TextView totalView;
        private LinearLayout summaryLayout;

        public SummaryViewHolder(View v) {
            super(v);

            summaryLayout = (LinearLayout) v.findViewById(R.id.layoutSummary);
            listView = (TextView) v.findViewById(R.id.summaryList);
            countView = (TextView) v.findViewById(R.id.summaryCount);
            totalView = (TextView) v.findViewById(R.id.summaryTotal);

            summaryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The context is taken from the tapped view, so the casts below need that view
                    // to belong to an Activity.
                    context = view.getContext();

                    // jobType must not be null, otherwise equals throws on a tap. The bill screen
                    // is started without asking for a result, while the other screen uses request
                    // code 1.
                    if (jobType.equals("10")) {
                        Intent iBill = new Intent(context, JobRecInfo_Dialog_Bill.class);
                        iBill.putExtra("JOB_ID", jobId);
                        iBill.putExtra("JOB_TYPE", jobType);
                        ((Activity) context).startActivity(iBill);
                    }
                    else if (jobType.equals("0")) {
                        // type "0" opens no detail screen
                    }
                    else {
                        Intent iJob = new Intent(context, JobRecInfo_Dialog2.class);
                        iJob.putExtra("JOB_ID", jobId);
                        iJob.putExtra("JOB_TYPE", jobType);
                        ((Activity) context).startActivityForResult(iJob, 1);
                    }

                }
            });
        }
    }

}
