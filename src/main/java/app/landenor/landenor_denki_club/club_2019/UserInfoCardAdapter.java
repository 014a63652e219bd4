/*
 * Builds the user-info screen from a list of layout resource ids, one per card. Each position is
 * its own view type, so onCreateViewHolder inflates the layout at that index and picks the holder
 * class by matching the id. Every holder reads its own data from the session in its constructor,
 * and binding does nothing.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.landenor.landenor_denki_club.R;

import java.util.ArrayList;
import java.util.List;

public class UserInfoCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    private Context context;

    private List<Integer> layoutIds = new ArrayList<>();

    public UserInfoCardAdapter(List<Integer> cardIds) {
        // The order of cardIds is the on-screen order of the cards. The ids are copied, so later
        // changes to the caller's list do not affect the adapter.
        this.layoutIds.addAll(cardIds);
    }

    @Override
    public int getItemCount() {
        return layoutIds.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutIds.get(viewType), parent, false);

        context = v.getContext();

        // Each case passes viewType as the position; for example, a contact card listed third gets
        // position 2. Layout ids outside these seven cases reach the final return, which gives
        // null.
        switch (layoutIds.get(viewType)) {
            case R.layout.club19_card_user_contact: {
                return new ContactCardHolder(v, viewType);
            }
            case R.layout.club19_card_user_address: {
                return new AddressCardHolder(v, viewType);
            }
            case R.layout.club19_card_user_book_bank: {
                return new BookBankViewHolder(v, viewType);
            }
            case R.layout.club19_card_user_id: {
                return new IdCardViewHolder(v, viewType);
            }
            case R.layout.club19_card_user_landenor: {
                return new LandenorCertCardHolder(v, viewType);
            }
            case R.layout.club19_card_user_condition: {
                return new ConditionCardHolder(v, viewType);
            }
            case R.layout.club19_card_user_logout: {
                return new LogoutCardHolder(v, viewType);
            }
        }

        return null;
    }
}
