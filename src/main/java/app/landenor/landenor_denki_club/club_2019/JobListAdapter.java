/*
 * Lists jobs in a RecyclerView. Each position gets its own holder, built with that job, which
 * binds the data and starts a 10-second countdown refresh. When the holder is recycled, the
 * adapter stops that refresh.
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

public class JobListAdapter extends RecyclerView.Adapter<JobListViewHolder> {

    private List<UserSession.JobInfo> jobs = new ArrayList<>();

    public JobListAdapter(List<UserSession.JobInfo> myDataset) {
        // The adapter copies the given jobs into its own list, so adding to or removing from the
        // caller's list later does not change the item count.
        jobs.addAll(myDataset);
    }

    @Override
    public int getItemCount() {
        int total = jobs.size();
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position makes every row its own view type. onCreateViewHolder then gets
        // the position as i and builds a holder for that job, which is why onBindViewHolder can
        // stay empty.
        return position;
    }

    @Override
    public void onBindViewHolder(JobListViewHolder holder, int i) {
    }

    @Override
    public JobListViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.club19_card_joblist, viewGroup, false);
        return new JobListViewHolder(view, jobs.get(i));
    }

    @Override
    public void onViewRecycled(JobListViewHolder holder) {
        // Stops the holder's self-reposting refresh so the handler no longer runs it.
        holder.stopTimer();
        super.onViewRecycled(holder);
    }
}
