/*
 * Serves a fixed list of card layouts to a RecyclerView, one card per layout id, in the order
 * given. Each position is its own view type. onCreateViewHolder looks up that position's layout,
 * inflates it, and picks the ViewHolder class that matches the layout id. The holders load and
 * show their own data in their constructors, so onBindViewHolder has nothing to do.
 */
package app.landenor.landenor_denki_club;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class RewardCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Filled by copying the constructor argument, so later changes to the caller's list do not
     * change the card order or count.
     */
    private List<Integer> layoutIds = new ArrayList<>();

    public RewardCardAdapter(List<Integer> layouts){
        layoutIds.addAll(layouts);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        // viewType equals the position (see getItemViewType), so this inflates the layout for that
        // position. attachToRoot is false because RecyclerView attaches the view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutIds.get(viewType), parent, false);

        // The layout id, not the position, decides which holder class is built. A layout id not
        // listed here reaches default.
        switch (layoutIds.get(viewType)) {

            //Profile Section
            case R.layout.card_reward_profile_view:
                ProfileViewHolder profileViewHolder = new ProfileViewHolder(v);
                return (RecyclerView.ViewHolder) profileViewHolder;
            case R.layout.card_reward_half_point_view:
                HalfPointViewHolder halfPointViewHolder = new HalfPointViewHolder(v);
                return (RecyclerView.ViewHolder) halfPointViewHolder;
            case R.layout.card_reward_point_view:
                PointViewHolder pointViewHolder = new PointViewHolder(v);
                return (RecyclerView.ViewHolder) pointViewHolder;

            //Target Section
            case R.layout.card_reward_dealer_point_view:
                DealerPointViewHolder dealerPointViewHolder = new DealerPointViewHolder(v);
                return (RecyclerView.ViewHolder) dealerPointViewHolder;
            case R.layout.card_reward_quarter_point_view:
                QuarterPointViewHolder quarterPointViewHolder = new QuarterPointViewHolder(v);
                return (RecyclerView.ViewHolder) quarterPointViewHolder;
            case R.layout.card_reward_travel_point_view:
                TravelPointViewHolder travelPointViewHolder = new TravelPointViewHolder(v);
                return (RecyclerView.ViewHolder) travelPointViewHolder;

            //Error Section
            case R.layout.card_reward_error_view:
                ErrorViewHolder errorViewHolder = new ErrorViewHolder(v);
                return (RecyclerView.ViewHolder) errorViewHolder;

            //Schedule Section
            case R.layout.card_schedule_view:
                ScheduleViewHolder viewHolder = new ScheduleViewHolder(v);
                return (RecyclerView.ViewHolder) viewHolder;
            default:
                return null;
        }
    }

    /**
     * Left empty because each holder fills itself when it is constructed. With a distinct view
     * type per position, a holder is only ever reused at its own position.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    /**
     * Returning the position gives every card a distinct view type. For example, position 2 makes
     * onCreateViewHolder inflate layoutIds.get(2).
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return layoutIds.size();
    }
}
