/*
 * Binds the quarter-target card in the reward list. The constructor finds its views, sets the
 * button font, and starts a background thread that asks LandenorApiTask for dealer target history
 * with quarter "0". When that request succeeds, updateQuarterTarget runs on the UI thread and
 * copies the current quarter's value from AppConfig.appState into the card. A failure is only
 * logged. The more button opens the Club_RewardQuarterPoint screen. quarterTotalPoint is static,
 * so it refers to the text view of the most recently constructed holder.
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

import java.util.Calendar;

public class QuarterPointViewHolder extends RecyclerView.ViewHolder {
    private Context context;
    private LandenorApiTask pointRepository;
    protected CardView cardView;
    public static TextView quarterTotalPoint;
    protected TextView quarterText;
    protected Button moreButton;

    public QuarterPointViewHolder(View v) {
        super(v);
        context = v.getContext();
        pointRepository = new LandenorApiTask();
        // Sets the shared RewardMenuFragment flag each time this card is created.
        RewardMenuFragment.pointsVisible = true;

        quarterText = (TextView) v.findViewById(R.id.txtQuarter);
        quarterTotalPoint = (TextView) v.findViewById(R.id.txtQuarterTotalPoint);
        moreButton = (Button) v.findViewById(R.id.btnQuarterMore);
        cardView = (CardView) v.findViewById(R.id.cardPointView);

        Typeface font = Typeface.createFromAsset(context.getAssets(), AppConfig.fontPath);
        moreButton.setTypeface(font);

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openQuarterPoints();
            }
        });
        // The request runs off the main thread, and the success listener below returns to the UI
        // thread before it touches any view.
        Thread fetchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                fetchDealerTarget("0");

            }
        });
        fetchThread.start();
    }

    private void fetchDealerTarget(String inQuarter) {
        // onSuccess carries no data, so the refreshed values are read from AppConfig.appState by
        // updateQuarterTarget.
        pointRepository.fetchDealerTargetHistory(inQuarter, new LandenorApiTask.DealerTargetListener() {
            @Override
            public void onSuccess() {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateQuarterTarget();
                    }
                });

            }

            @Override
            public void onFailure(String inMessage) {
                Log.i("getDealTarget", "onFailed = " + inMessage);


            }
        });
    }

    private void openQuarterPoints() {
        Intent myIntent = new Intent(context, app.landenor.landenor_denki_club.Club_RewardQuarterPoint.class);
        context.startActivity(myIntent);
    }

    /**
     * Chooses the point value and the label for the calendar quarter that contains the current
     * date, then writes both into the card.
     */
    private void updateQuarterTarget() {
        String quarterString = "";
        String pointString = "";
        Calendar calendar = Calendar.getInstance();
        int currentMonth = calendar.get(Calendar.MONTH);
        // Calendar.MONTH is zero-based, so integer division by 3 gives 0 to 3. For example, August
        // is month 7, and 7 / 3 = 2, which selects quarterPoint3 and the third label.
        int currentQuarter = currentMonth/3;
        if (currentQuarter == 0) {
            pointString = AppConfig.appState.quarterPoint1;
            quarterString = "เดือน ม.ค. - มี.ค.";
        } else if (currentQuarter == 1) {
            pointString = AppConfig.appState.quarterPoint2;
            quarterString = "เดือน เม.ย. - มิ.ย.";
        } else if (currentQuarter == 2) {
            pointString = AppConfig.appState.quarterPoint3;
            quarterString = "เดือน ก.ค. - ก.ย.";
        } else if (currentQuarter == 3) {
            pointString = AppConfig.appState.quarterPoint4;
            quarterString = "เดือน ต.ค. - ธ.ค.";
        }
        Log.i("UpdateQuarterTarget", "month = " + currentMonth);
        Log.i("UpdateQuarterTarget", "Quarter = " + quarterString);
        Log.i("UpdateQuarterTarget", "QuarterTarget = " + pointString);
        quarterText.setText(quarterString);
        quarterTotalPoint.setText(pointString);
    }

}
