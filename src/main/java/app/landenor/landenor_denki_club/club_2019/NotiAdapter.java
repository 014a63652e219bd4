/*
 * Feeds a RecyclerView of notification cards from its own copy of the given list. Each position
 * gets its own view type, so a holder is created for one item and filled in its constructor. That
 * leaves onBindViewHolder with nothing to do.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.landenor.libs.NotiItem;
import app.landenor.landenor_denki_club.R;

import java.util.ArrayList;
import java.util.List;

public class NotiAdapter extends RecyclerView.Adapter<NotiViewHolder> {

    private List<NotiItem> items = new ArrayList<>();

    public NotiAdapter(List<NotiItem> list) {

        // Copies the entries, so later changes to the caller's list do not change what the adapter
        // shows.
        items.addAll(list);
    }

    @Override
    public NotiViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View itemView = inflater
                .inflate(R.layout.club19_card_noti, viewGroup, false);

        // The view type is the item position, so the holder is built for that item.
        return new NotiViewHolder(itemView, items.get(viewType));
    }

    /**
     * Empty because NotiViewHolder binds its item when it is constructed. Holders are only reused
     * for the same view type, which here means the same position.
     */
    @Override
    public void onBindViewHolder(NotiViewHolder holder, int i) {
    }

    @Override
    public void onViewRecycled(NotiViewHolder holder) {
        super.onViewRecycled(holder);

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Unique per position, so n items give n view types and the recycled-view pool never hands one
     * item's holder to another row.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
