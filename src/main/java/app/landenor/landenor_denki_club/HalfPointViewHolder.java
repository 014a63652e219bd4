/*
 * Shows a half-year points card. The constructor flags RewardMenuFragment.pointsVisible, binds the
 * views, shows AppConfig.appState.dealScore straight away and starts a thread that calls
 * fetchDealerTargetHistory with "0". On success, updateQuarterTarget runs on the UI thread and
 * replaces the label and total with the summed quarter targets for the current half of the year.
 * Failures are only logged.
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

public class HalfPointViewHolder extends RecyclerView.ViewHolder {

    protected Button moreButton;

    protected TextView halfText;
    protected CardView pointCardView;

    /**
     * Static, so it holds the view of the most recently constructed holder and can be reached
     * without an instance.
     */
    public static TextView totalPointView;

    private Context context;
    private LandenorApiTask api;

    public HalfPointViewHolder(View view){
        super(view);

        context = view.getContext();
        api = new LandenorApiTask();
        RewardMenuFragment.pointsVisible = true;
        halfText = (TextView) view.findViewById(R.id.txtHalf);
        totalPointView = (TextView) view.findViewById(R.id.txtHalfTotalPoint);
        moreButton = (Button) view.findViewById(R.id.btnHalfMore);
        pointCardView = (CardView) view.findViewById(R.id.cardPointView);

        Typeface typeface = Typeface.createFromAsset(context.getAssets(), AppConfig.fontPath);
        moreButton.setTypeface(typeface);

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRewardScreen();
            }
        });

        Thread threadMain = new Thread(new Runnable(){
            @Override
            public void run() {

                loadDealerTarget("0");
            }
        });
        threadMain.start();
        // Set immediately, so the card shows the deal score until a successful fetch overwrites it
        // with the half-year target.
        totalPointView.setText(AppConfig.appState.dealScore);
    }

    private void loadDealerTarget(String month){

        api.fetchDealerTargetHistory(month, new LandenorApiTask.DealerTargetListener() {
            @Override
            public void onFailure(String message) {
                Log.i("getDealTarget","onFailed = " + message);
            }

            @Override
            public void onSuccess() {

                ((Activity) context).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        updateQuarterTarget();
                    }
                });

            }
        });

    }

    private void openRewardScreen() {
        Intent intent = new Intent(context, Club_RewardHalfPoint.class);
        context.startActivity(intent);
    }

    /**
     * Calendar.MONTH is zero-based, so month/6 splits the year in two. For March, 2/6 = 0, which
     * sums quarterPoint1 and quarterPoint2. For September, 8/6 = 1, which sums quarterPoint3 and
     * quarterPoint4; values "120" and "80" give "200". A non-numeric point string makes parseInt
     * throw NumberFormatException.
     */
    private void updateQuarterTarget(){

        Calendar cal = Calendar.getInstance();
        int month =  cal.get(Calendar.MONTH);

        // 0 for January-June, 1 for July-December
        int in = month/6;
        String qua = "";
        String quaTarget = "";

        if(in == 0){
            int target1 = Integer.parseInt(AppConfig.appState.quarterPoint1);
            int target2 = Integer.parseInt(AppConfig.appState.quarterPoint2);
            quaTarget = "" + (target1 + target2);
            qua = "เดือน ม.ค. - มิ.ย.";
        }
        else if(in == 1){
            int target1 = Integer.parseInt(AppConfig.appState.quarterPoint3);
            int target2 = Integer.parseInt(AppConfig.appState.quarterPoint4);
            quaTarget = "" + (target1 + target2);
            qua = "เดือน ก.ค. - ธ.ค.";
        }

        Log.i("UpdateQuarterTarget","month = " + month);
        Log.i("UpdateQuarterTarget","Quarter = " + qua);
        Log.i("UpdateQuarterTarget","QuarterTarget = " + quaTarget);
        halfText.setText(qua);
        totalPointView.setText(quaTarget);
    }
}
