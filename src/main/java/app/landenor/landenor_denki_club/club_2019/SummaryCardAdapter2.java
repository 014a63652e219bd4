/*
 * Shows one card for each row of a single JobGroup. Each holder gets the whole group, the owner
 * id, its own position, and the index of the last row. Binding happens at construction, so
 * onBindViewHolder is left empty.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.landenor.libs.UserSession;
import app.landenor.landenor_denki_club.R;

public class SummaryCardAdapter2 extends RecyclerView.Adapter<JobSummaryMultiViewHolder> {

    /**
     * The adapter keeps the caller's group itself, not a copy, so the item count is read from that
     * group's rows.
     */
    private UserSession.JobGroup items;
    private int layoutId;
    private String ownerId;

    public SummaryCardAdapter2(String maid_id, UserSession.JobGroup myDataset) {
        items = myDataset;
        ownerId = maid_id;
    }

    @Override
    public int getItemCount() {
        int count = items.rows.size();
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives one view type per row, so onCreateViewHolder receives the
        // position as i.
        return position;
    }

    @Override
    public void onBindViewHolder(JobSummaryMultiViewHolder holder, int i) {
    }

    @Override
    public JobSummaryMultiViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        layoutId = R.layout.club19_card_summary;

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false);
        // This is the index of the last row. For example, with 3 rows it is 2. Each holder gets it
        // along with its own position.
        Integer id = items.rows.size() - 1;

        return new JobSummaryMultiViewHolder(view, items, ownerId, i, id);
    }
}
