/*
 * Binds the travel-points card. Like the quarter card, it starts a background dealer target
 * request for quarter "0" and, on success, refreshes its text on the UI thread from
 * AppConfig.appState. The more button opens Club_RewardTravelPoint. It also fills the views
 * immediately from the current shared state, so stored values appear before the request returns.
 * travelTotalPoint is static and refers to the most recently constructed holder's view.
 */
package app.landenor.landenor_denki_club;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

public class TravelPointViewHolder extends RecyclerView.ViewHolder {
    private Context context;
    private LandenorApiTask pointRepository;
    protected CardView cardView;
    public static TextView travelTotalPoint;
    protected TextView travelText;
    protected Button moreButton;

    public TravelPointViewHolder(View v) {
        super(v);
        context = v.getContext();
        pointRepository = new LandenorApiTask();
        RewardMenuFragment.pointsVisible = true;

        travelText = (TextView) v.findViewById(R.id.txtTravel);
        travelTotalPoint = (TextView) v.findViewById(R.id.txtTravelTotalPoint);
        moreButton = (Button) v.findViewById(R.id.btnTravelMore);
        cardView = (CardView) v.findViewById(R.id.cardPointView);

        Typeface font = Typeface.createFromAsset(context.getAssets(), AppConfig.fontPath);
        moreButton.setTypeface(font);

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTravelPoints();
            }
        });
        Thread fetchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                fetchDealerTarget("0");


            }
        });
        fetchThread.start();
        // Shows whatever travel values AppConfig.appState already holds. The success callback
        // repeats this once the request completes.
        updateTravelPoints();
    }

    private void fetchDealerTarget(String inQuarter) {
        pointRepository.fetchDealerTargetHistory(inQuarter, new LandenorApiTask.DealerTargetListener() {
            @Override
            public void onSuccess() {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTravelPoints();
                    }
                });

            }

            @Override
            public void onFailure(String inMessage) {
                Log.i("getDealTarget", "onFailed = " + inMessage);


            }
        });
    }

    private void openTravelPoints() {
        Intent myIntent = new Intent(context, app.landenor.landenor_denki_club.Club_RewardTravelPoint.class);
        context.startActivity(myIntent);
    }

    /**
     * Copies travelMessage and travelPoint from the shared app state into the card without any
     * formatting.
     */
    private void updateTravelPoints() {
        travelText.setText(AppConfig.appState.travelMessage);
        travelTotalPoint.setText(AppConfig.appState.travelPoint);
    }

}
