package app.landenor.landenor_denki_club;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Card showing the dealer's total points. Its "more" button opens the dealer point details.
 */
public class DealerPointViewHolder extends RecyclerView.ViewHolder {
    protected Button moreButton;
    /**
     * Static, so RewardMenuFragment can refresh the total in onResume. It refers to the view of
     * the most recently created holder.
     */
    public static TextView totalPointView;
    private Context context;

    public DealerPointViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();

        totalPointView = (TextView) itemView.findViewById(R.id.txtDealerTotalPoint);
        moreButton = (Button) itemView.findViewById(R.id.btnDealerMore);

        totalPointView.setText(AppConfig.appState.dealScore);

        Typeface font = Typeface.createFromAsset(context.getAssets(), AppConfig.fontPath);
        moreButton.setTypeface(font);

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDealerPoint();
            }
        });
    }

    private void openDealerPoint() {
        Intent i = new Intent(context, Club_RewardDealerPoint.class);
        context.startActivity(i);
    }
}
