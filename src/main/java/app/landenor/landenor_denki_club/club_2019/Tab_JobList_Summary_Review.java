/*
 * Shows a job's summary for review as a vertical list of cards. onCreate reads the JOB_ID and
 * JOB_STATUS extras, clears the static header arrays and calls initViews. initViews sets up the
 * list and back button, then calls loadReviews, which fetches the job's sections through
 * ApiClient. On success buildReviewItems flattens them into AppConfig.session.reviewItems for
 * ReviewCardAdapter and resizes checkedStates_rv_Review to match. A "SUMMARY_REVIEW_SUCCESS"
 * result closes the screen and reports "SUMMARY_SUCCESS" to the caller.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.landenor.libs.UserSession;
import app.landenor.landenor_denki_club.AppConfig;
import app.landenor.landenor_denki_club.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("LongLogTag")
public class Tab_JobList_Summary_Review extends Activity {

    private final String logTag = "Tab_JobList_Summary_Review";
    private Context appContext;
    private RecyclerView reviewRecyclerView;
    private ReviewCardAdapter reviewAdapter;

    private ImageButton backButton;

    private String jobId;
    private String jobStatus;
    /**
     * Stays "" unless a review success comes back; finishWithResult returns it in the "result"
     * extra.
     */
    private String resultCode = "";

    /**
     * Static arrays of five shared across launches. onCreate overwrites all five slots with ""
     * rather than allocating new arrays.
     */
    public static String[] headerTitles = new String[5];
    public static String[] headerSubtitles = new String[5];
    /**
     * One flag per entry of AppConfig.session.reviewItems, all false, reallocated each time
     * buildReviewItems runs.
     */
    public static boolean[] checkedStates_rv_Review;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            window.setStatusBarColor(ContextCompat.getColor(this.getApplicationContext(), R.color.club19_main_status_bar));
        }

        this.setContentView(R.layout.club19_joblist_summary_review);

        Bundle extras = getIntent().getExtras();
        // Without extras, jobId and jobStatus stay null. loadReviews then requests with a null
        // jobId, and the header and button items carry null values.
        if (extras != null)
        {
            jobId = extras.getString("JOB_ID");
            jobStatus = extras.getString("JOB_STATUS");
        }
        appContext = this.getApplicationContext();
        for (int i = 0 ; i < 5 ; i++){
            headerTitles[i] = "";
            headerSubtitles[i] = "";
        }

        this.initViews();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(logTag, "onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(logTag, "onPause");
    }

    @Override
    @SuppressLint("LongLogTag")
    protected void onRestart() {
        super.onRestart();
        Log.e(logTag, "onRestart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(logTag, "onResume");
    }

    private void initViews(){
        backButton = (ImageButton) findViewById(R.id.imgBtnExit);
        reviewRecyclerView = (RecyclerView) findViewById(R.id.recycList);

        // Vertical linear layout, with nested scrolling turned off so the list scrolls with its
        // parent.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(appContext);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        reviewRecyclerView.setLayoutManager(linearLayoutManager);
        reviewRecyclerView.setNestedScrollingEnabled(false);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithResult();
            }
        });

        this.loadReviews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only request code 1 with RESULT_OK is handled, and "result" must be non-null. "SUCCESS"
        // reuses the cached items and leaves checkedStates_rv_Review as it is.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String result = data.getStringExtra("result");
            Log.e(logTag, "onActivityResult: " + result);
            if (result.equals("SUCCESS"))
            {
                reviewAdapter = new ReviewCardAdapter(jobStatus, AppConfig.session.reviewItems);
                reviewRecyclerView.setAdapter(reviewAdapter);
            } else if(result.equals("SUMMARY_REVIEW_SUCCESS"))
            {
                // The review's own success code is turned into "SUMMARY_SUCCESS", the same value
                // the multi-service summary screen returns, so a caller can treat both alike.
                this.resultCode = "SUMMARY_SUCCESS";
                finishWithResult();
            }
        }
    }

    private void loadReviews() {
        ApiClient apiClient = new ApiClient();
        // jobSections is replaced with an empty list before the request, so addAll in onSuccess
        // starts clean. On failure no adapter is set and checkedStates_rv_Review is not resized.
        AppConfig.session.jobSections = new ArrayList<>();
        apiClient.loadSummaryList(jobId, new ApiClient.SummaryListCallback() {
            @Override
            public void onSuccess(List<UserSession.JobSection> jobSections) {
                AppConfig.session.jobSections.addAll(jobSections);

                reviewAdapter = new ReviewCardAdapter(jobStatus, buildReviewItems());
                reviewRecyclerView.setAdapter(reviewAdapter);
            }

            @Override
            public void onFailure(String message) {
            }
        });
    }

    /**
     * Flattens the sections into the adapter's rows. Each section becomes a "header" item followed
     * by its items, and one "button" item ends the list. Sections with 2 and 3 items give
     * 1+2+1+3+1 = 8 items and 8 flags. With jobSections null, both the list and checkedStates_rv_Review are
     * empty.
     */
    private ArrayList<UserSession.ReviewItem> buildReviewItems() {
        AppConfig.session.reviewItems = new ArrayList<>();
        if (AppConfig.session.jobSections != null) {
            for (int j = 0; j < AppConfig.session.jobSections.size(); j++) {
                UserSession.ReviewItem reviewItem = AppConfig.session.new ReviewItem();
                reviewItem.titleTh = AppConfig.session.jobSections.get(j).headerTh;
                reviewItem.titleEn = AppConfig.session.jobSections.get(j).headerEn;
                // The header item carries jobId as its value, just like the closing button item.
                reviewItem.value = jobId;
                reviewItem.type = "header";

                AppConfig.session.reviewItems.add(reviewItem);

                for (int i = 0; i < AppConfig.session.jobSections.get(j).items.size(); i++) {
                    // Section items are added as the same objects, not copies, so reviewItems and
                    // jobSections share them.
                    UserSession.ReviewItem reviewHeader = AppConfig.session.jobSections.get(j).items.get(i);
                    AppConfig.session.reviewItems.add(reviewHeader);
                }

            }

            UserSession.ReviewItem reviewItem2 = AppConfig.session.new ReviewItem();
            reviewItem2.titleTh = "";
            reviewItem2.titleEn = "";
            reviewItem2.value = jobId;
            reviewItem2.type = "button";

            AppConfig.session.reviewItems.add(reviewItem2);

            // Logs the flattened list as JSON through Gson.
            Log.e(logTag, "toJson = " + new com.google.gson.Gson().toJson(AppConfig.session.reviewItems));

        }
        // Allocated after the list is complete, so the length also counts the header and button
        // items.
        checkedStates_rv_Review = new boolean[AppConfig.session.reviewItems.size()];
        return AppConfig.session.reviewItems;
    }

    /**
     * Reuses the launching intent to carry "result" back. It always reports RESULT_OK, even when
     * resultCode is "".
     */
    private void finishWithResult() {
        Intent intent = getIntent();
        intent.putExtra("result", this.resultCode);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }
}
