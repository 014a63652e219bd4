/*
 * Adapts recommended-job cards for a list. Each JobInfo becomes a JobCardViewHolder built with its
 * job, using a grid-cell or a row layout as chosen in the constructor.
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

public class RecommendCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    private List<UserSession.JobInfo> items = new ArrayList<>();
    private int layoutRes;
    private boolean grid;

    public RecommendCardAdapter(boolean gridPerRow, List<UserSession.JobInfo> data) {
        // data must be non-null; its items are copied into this adapter's own list, so later
        // changes to data do not show here.
        items.addAll(data);
        grid = gridPerRow;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so onCreateViewHolder can use viewType as the index
        // into items, and a holder is reused only for the same position.
        return position;
    }

    /**
     * Left empty because every holder gets its job when it is created.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        layoutRes = (grid)?R.layout.club19_card_recommend_grid:R.layout.club19_card_recommend;
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);

        return new JobCardViewHolder(v, items.get(viewType));

    }
}
