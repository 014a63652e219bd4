/*
 * Builds a RecyclerView of labelled rows for confirming account fields, one row for each entry of
 * the copied positions list. Every row is inflated from the same layout and wrapped in a
 * ClubItemViewHolder whose label is chosen by the row's view type. getItemViewType returns the
 * adapter position itself, so row N always gets label N out of ten account-field strings, whatever
 * values the list holds.
 */
package app.landenor.landenor_denki_club;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ClubConfirmAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;

    private List<Integer> positions = new ArrayList<Integer>();

    public ClubConfirmAdapter(List<Integer> positions) {
        // The entries are copied into this adapter's own list, so later changes to the caller's
        // list do not change the item count.
        this.positions.addAll(positions);
    }

    @Override
    public int getItemViewType(int position) {
        // Each row has its own view type, so RecyclerView never hands one row's holder to another
        // row, and onCreateViewHolder can pick the label from the type alone.
        return position;
    }

    @Override
    public int getItemCount() {
        return this.positions.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.club_user_confirm_text_list, parent, false);
        // The inflated view's context is used only to resolve the label strings below.
        context = view.getContext();

        // Type 0 gets the first-name label, 1 the last-name label, and so on up to 9, the
        // license-plate label. Any other type reaches the null return below.
        switch(viewType) {
            case 0:
                return new ClubItemViewHolder(view, context.getString(R.string.account_name), viewType);
            case 1:
                return new ClubItemViewHolder(view, context.getString(R.string.account_last_name), viewType);
            case 2:
                return new ClubItemViewHolder(view, context.getString(R.string.account_id_card), viewType);
            case 3:
                return new ClubItemViewHolder(view, context.getString(R.string.account_email), viewType);
            case 4:
                return new ClubItemViewHolder(view, context.getString(R.string.account_telephone), viewType);
            case 5:
                return new ClubItemViewHolder(view, context.getString(R.string.account_copy_id_card), viewType);
            case 6:
                return new ClubItemViewHolder(view, context.getString(R.string.account_copy_book_bank), viewType);
            case 7:
                return new ClubItemViewHolder(view, context.getString(R.string.account_copy_reg_addr), viewType);
            case 8:
                return new ClubItemViewHolder(view, context.getString(R.string.account_addr), viewType);
            case 9:
                return new ClubItemViewHolder(view, context.getString(R.string.account_license_plate), viewType);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }
}
