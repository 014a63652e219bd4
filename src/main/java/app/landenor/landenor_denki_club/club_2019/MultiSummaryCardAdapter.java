/*
 * Lists job groups as multi-summary cards. Each position gets its own holder, built with that
 * group, the owner id and the position, and the holder binds its data at construction.
 * onBindViewHolder is left empty.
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

public class MultiSummaryCardAdapter extends RecyclerView.Adapter<JobListSummaryViewHolder> {

    private List<UserSession.JobGroup> items = new ArrayList<>();
    private int layoutId;
    private String ownerId;

    public MultiSummaryCardAdapter(String maid_id, List<UserSession.JobGroup> myDataset) {
        // The adapter copies the given groups into its own list, so changes to the caller's list
        // later do not change the item count.
        items.addAll(myDataset);
        ownerId = maid_id;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives one view type per row, so holders are never shared between
        // groups.
        return position;
    }

    @Override
    public void onBindViewHolder(JobListSummaryViewHolder holder, int i) {
    }

    @Override
    public JobListSummaryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        layoutId = R.layout.club19_card_summary_multi;

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false);
        // Here i is the row position, because the view type equals the position, so items.get(i)
        // is the group for this row.
        return new JobListSummaryViewHolder(view, items.get(i), ownerId, i);
    }

}
