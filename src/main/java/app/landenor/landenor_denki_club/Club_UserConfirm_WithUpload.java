/*
 * Shows the user's profile header and a list of ten confirmation rows. On create it calls
 * updateProfile with every field null. Only on success, and on the UI thread, does it build a
 * ClubConfirmAdapter from the numbers 0 to 9 and attach it; on failure the list has no adapter.
 * Edit screens started with requests 1 and 8 report back through onActivityResult, which recreates
 * the activity so the whole load runs again.
 */
package app.landenor.landenor_denki_club;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.login.widget.ProfilePictureView;

import java.util.ArrayList;

public class Club_UserConfirm_WithUpload extends Activity{

    //REFERENCES
    private Context context;
    /**
     * Static, so the adapter from the latest successful load is reachable from any class; each
     * success replaces it.
     */
    public static ClubConfirmAdapter adapter;

    //HEADER
    private ImageView imViewPro;
    private ProfilePictureView imViewProfile;
    private ImageButton btnUserConfirmExit;

    //LIST
    private RecyclerView recyclerList;

    private LandenorApiTask api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.club_user_confirm_with_upload);

        api = new LandenorApiTask();

        imViewProfile = findViewById(R.id.imViewProfile);
        imViewPro = findViewById(R.id.imViewPro);
        btnUserConfirmExit = findViewById(R.id.btnUserConfirmExit);
        recyclerList = findViewById(R.id.recyclerList);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerList.setLayoutManager(linearLayoutManager);
        recyclerList.setNestedScrollingEnabled(false);

        // The list is attached only inside this success callback, so a failed call leaves the
        // screen showing no rows.
        api.updateProfile(null, null, null, null, null, null, null, new LandenorApiTask.ProfileListener() {
            @Override
            public void onSuccess() {
                Club_UserConfirm_WithUpload.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter = new ClubConfirmAdapter(createItemList());
                        recyclerList.setAdapter(adapter);
                    }
                });
            }

            @Override
            public void onFailure(String msg) {

            }
        });
        imViewProfile.setDrawingCacheEnabled(true);
        // The Facebook profile view is given appState.fbId, and whatever its drawing cache holds
        // at this moment is copied into imViewPro.
        imViewProfile.setProfileId(AppConfig.appState.fbId);
        Bitmap bitmap = imViewProfile.getDrawingCache();
        imViewPro.setImageBitmap(bitmap);

        if (AppConfig.appState.cusValid.equals("1")) {

        }

        btnUserConfirmExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //EXIT ACTIVITY

                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        //EXIT ACTIVITY
        super.onBackPressed();
    }

    // region MAIN
    @Override
    public void onResume() {
        super.onResume();
    }

    @SuppressLint("LongLogTag")
    @Override
    protected void onRestart() {
        super.onRestart();

        Log.i("Club_UserConfirm_WithUpload", "onRestart");
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    // endregion

    // region LIST & ADAPTER
    private ArrayList<Integer> createItemList() {

        // The integers themselves are the item data, so the list always holds exactly ten entries,
        // 0 through 9.
        ArrayList<Integer> itemList = new ArrayList<>();

        for(int i = 0; i < 10; i++){
            itemList.add(i);
        }

        return itemList;
    }
    // endregion

    //region INTENT
    @SuppressLint("LongLogTag")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("Club_UserConfirm_WithUpload", "onActivityResult");

        // Request 1 recreates only on RESULT_OK with result "SUCCESS", the pair
        // Club_UserConfirm_Text_Edit returns after a successful upload.
        if (requestCode == 1) {

            if (resultCode == RESULT_OK) {

                String result = data.getStringExtra("result");
                if (result.equals("SUCCESS")){
                    recreate();
                }
            }
        } else if (requestCode == 8) {

            // Request 8 returns early when there is no data. Otherwise it recreates on RESULT_OK
            // with "SUCCESS" or on RESULT_CANCELED with "ADDR_SUCCESS"; one result code cannot
            // match both checks, so recreate runs at most once.
            if (data == null) return;
            String result = data.getStringExtra("result");
            if (resultCode == RESULT_OK && result.equals("SUCCESS")){
                recreate();
            }
            if (resultCode == RESULT_CANCELED && result.equals("ADDR_SUCCESS")){
                recreate();
            }
        }
    }
    //endregion
}
