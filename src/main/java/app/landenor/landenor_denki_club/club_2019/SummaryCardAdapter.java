/*
 * Adapts job-summary cards for a list. Each JobItem becomes a JobSummaryViewHolder, created with
 * its item, the adapter's category and its index.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.landenor.libs.UserSession;
import app.landenor.landenor_denki_club.R;

import java.util.ArrayList;
import java.util.List;

public class SummaryCardAdapter extends RecyclerView.Adapter<JobSummaryViewHolder>  {

    private List<UserSession.JobItem> items = new ArrayList<>();
    private int layoutRes;
    private String category;

    public SummaryCardAdapter(String jobCategory, List<UserSession.JobItem> data) {
        items.addAll(data);
        category = jobCategory;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A unique type per position lets onCreateViewHolder read the item by viewType; the
        // holder's last argument then equals its position, so the third item gets viewType 2.
        return position;
    }

    /**
     * Left empty because the holder receives everything in its constructor.
     */
    @Override
    public void onBindViewHolder(JobSummaryViewHolder holder, int position) {
    }

    @Override
    public JobSummaryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        layoutRes = R.layout.club19_card_summary;
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);

        return new JobSummaryViewHolder(v, items.get(viewType), category, viewType);

    }
}
