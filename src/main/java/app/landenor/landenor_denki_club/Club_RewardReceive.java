/*
 * Shows the point amount and model from the RECEIVE_POINT and RECEIVE_MODEL intent extras, then
 * after three seconds closes itself and opens Club_RewardPoint.
 */
package app.landenor.landenor_denki_club;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

public class Club_RewardReceive extends Activity {

    private TextView pointText;
    private TextView modelText;
    String receivePoint = "";
    String receiveModel = "";
    /**
     * Created during activity construction on the main thread, so the delayed runnable runs on the
     * UI thread.
     */
    private Handler handler = new Handler();

    public void onBackPressed() {
        super.onBackPressed();
    }

    private void openRewardPoint() {
        Context mContext = getApplicationContext();
        Intent newActivity;
        newActivity = new Intent(mContext, Club_RewardPoint.class);
        startActivity(newActivity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.club_reward_receive);

        Bundle bundle = getIntent().getExtras();
        final String methodName = "Club_RewardReceive";
        String logStr;

        // With no extras both texts are shown empty; with extras, a missing key makes getString
        // return null.
        if(bundle != null){
            receivePoint = bundle.getString("RECEIVE_POINT");
            receiveModel = bundle.getString("RECEIVE_MODEL");
            logStr = "bundle = " + receivePoint;
        }
        else {
            receivePoint = "";
            receiveModel = "";
            logStr = "bundle = Null";
        }

        Log.i(methodName, logStr);

        modelText = (TextView) findViewById(R.id.txtModel);
        pointText = (TextView) findViewById(R.id.txtRewardReceive);

        modelText.setText(receiveModel);
        pointText.setText(receivePoint);

        // Finishing before starting Club_RewardPoint keeps this screen off the back stack. Nothing
        // removes this runnable, so it runs 3000 ms after onCreate whatever the user does
        // meanwhile.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Club_RewardReceive.this.finish();
                openRewardPoint();
            }
        }, 3000);
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
    }
}
