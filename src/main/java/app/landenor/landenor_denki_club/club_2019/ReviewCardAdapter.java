/*
 * Lists review items as summary cards. Each position gets its own holder, built with that review,
 * the owner id and the position, and the holder binds its data at construction. onBindViewHolder
 * is left empty.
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

public class ReviewCardAdapter extends RecyclerView.Adapter<ReviewViewHolder> {

    private List<UserSession.ReviewItem> reviews = new ArrayList<>();
    private int layoutId;
    private String ownerId;

    public ReviewCardAdapter(String maid_id, List<UserSession.ReviewItem> myDataset) {
        // The adapter copies the given reviews into its own list, so changes to the caller's list
        // later do not change the item count.
        reviews.addAll(myDataset);
        ownerId = maid_id;
    }

    @Override
    public int getItemCount() {
        int total = this.reviews.size();
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives one view type per row, so each review keeps its own holder.
        return position;
    }

    @Override
    public void onBindViewHolder(ReviewViewHolder holder, int i) {
    }

    @Override
    public ReviewViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        layoutId = R.layout.club19_card_summary_review;

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false);
        // Here i is the row position, because the view type equals the position, so reviews.get(i)
        // is the review for this row.
        return new ReviewViewHolder(view, reviews.get(i), ownerId, i);
    }
}
