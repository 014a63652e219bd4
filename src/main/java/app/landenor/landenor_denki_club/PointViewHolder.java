/*
 * Binds the reward-points card of the reward menu. It shows AppConfig.appState.cusScore, gives the
 * more button the app font from assets, and opens Club_RewardPoint when that button is pressed.
 * The constructor also sets RewardMenuFragment.pointsVisible and stores the score view in a static
 * field, so the fragment's onResume can refresh it.
 */
package app.landenor.landenor_denki_club;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

public class PointViewHolder extends RecyclerView.ViewHolder {
    protected Button moreButton;
    protected CardView pointCardView;
    /**
     * Static, so it holds only the view of the most recently built holder.
     */
    public static TextView totalPointView;
    private Context context;

    public PointViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();

        RewardMenuFragment.pointsVisible = true;
        totalPointView = (TextView) itemView.findViewById(R.id.txtTotalPoint);
        moreButton = (Button) itemView.findViewById(R.id.btnMore);
        pointCardView = (CardView) itemView.findViewById(R.id.cardPointView);

        totalPointView.setText(AppConfig.appState.cusScore);

        Typeface font = Typeface.createFromAsset(context.getAssets(), AppConfig.fontPath);
        moreButton.setTypeface(font);

        moreButton.setOnClickListener(new View.OnClickListener() {
            //Open another view when the more button is clicked
            @Override
            public void onClick(View v) {
                openRewardPoint();
            }
        });
    }

    private void openRewardPoint() {
        //Call the Reward Point details
        Intent i = new Intent(context, Club_RewardPoint.class);
        context.startActivity(i);
    }
}
