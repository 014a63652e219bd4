/*
 * Shows a job's summary as a vertical list of cards. onCreate reads the JOB_ID and JOB_STATUS
 * extras, resets the static header arrays and calls initViews. initViews sets up the list and back
 * button, then calls loadJobs, which fetches the summaries for jobId through ApiClient. On success
 * buildJobItems flattens them into AppConfig.session.jobItems for MultiSummaryCardAdapter. A
 * result for request code 1 either rebinds the cached items ("SUCCESS") or closes this screen,
 * passing "SUMMARY_SUCCESS" to the caller.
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
public class Tab_JobList_Summary_Multi_service extends Activity {

    private final String logTag = "Tab_JobList_Summary_Multi_service";
    private Context appContext;
    private RecyclerView jobRecyclerView;
    private MultiSummaryCardAdapter jobAdapter;

    private ImageButton backButton;

    private String jobId;
    private String jobStatus;
    /**
     * Stays "" unless a "SUMMARY_SUCCESS" result arrives. finishWithResult returns it in the
     * "result" extra.
     */
    private String resultCode = "";

    /**
     * Static, so they outlive this activity; onCreate replaces both with new arrays each launch.
     */
    public static String[] headerTitles = new String[20];
    public static String[] headerSubtitles = new String[20];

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

        this.setContentView(R.layout.club19_joblist_summary);

        Bundle extras = getIntent().getExtras();
        // Without extras, jobId and jobStatus stay null. loadJobs then requests with a null jobId
        // and the adapter gets a null status.
        if (extras != null)
        {
            jobId = extras.getString("JOB_ID");
            jobStatus = extras.getString("JOB_STATUS");
        }
        appContext = this.getApplicationContext();

        headerTitles = new String[20];
        headerSubtitles = new String[20];

        // Only slots 0 to 4 are set to ""; slots 5 to 19 of the new arrays stay null.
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
        jobRecyclerView = (RecyclerView) findViewById(R.id.recycList);

        // Vertical linear layout, with nested scrolling turned off so the list scrolls with its
        // parent.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(appContext);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        jobRecyclerView.setLayoutManager(linearLayoutManager);
        jobRecyclerView.setNestedScrollingEnabled(false);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithResult();
            }
        });

        this.loadJobs();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // "SUCCESS" rebuilds the adapter from the jobItems already in the session without fetching
        // again. Other result values are ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String result = data.getStringExtra("result");
            Log.e(logTag, "onActivityResult: " + result);
            if (result.equals("SUCCESS"))
            {
                jobAdapter = new MultiSummaryCardAdapter(jobStatus, AppConfig.session.jobItems);
                jobRecyclerView.setAdapter(jobAdapter);
            } else if(result.equals("SUMMARY_SUCCESS"))
            {
                this.resultCode = "SUMMARY_SUCCESS";
                finishWithResult();
            }
        }
    }

    /**
     * jobSummaries is replaced with an empty list before the request, so addAll in onSuccess
     * starts clean. On failure the list stays empty and the RecyclerView gets no adapter.
     */
    private void loadJobs() {
        ApiClient apiClient = new ApiClient();
        AppConfig.session.jobSummaries = new ArrayList<>();
        apiClient.loadSummaryDetail(jobId, new ApiClient.SummaryDetailCallback() {
            @Override
            public void onSuccess(List<UserSession.JobSummary> jobSummaries) {
                AppConfig.session.jobSummaries.addAll(jobSummaries);

                jobAdapter = new MultiSummaryCardAdapter(jobStatus, buildJobItems());
                jobRecyclerView.setAdapter(jobAdapter);
            }

            @Override
            public void onFailure(String message) {
            }
        });
    }

    /**
     * Flattens the summaries into card groups. Each summary gives one group holding a single
     * "header" row with jobId as its value, followed by that summary's own groups. One final group
     * holding a "button" row ends the list. For summaries with 1 and 3 groups that is 1+1+1+3+1 =
     * 7 items. A null jobSummaries gives an empty list.
     */
    private ArrayList<UserSession.JobGroup> buildJobItems() {
        AppConfig.session.jobItems = new ArrayList<>();
        if (AppConfig.session.jobSummaries != null) {
            for (int j = 0; j < AppConfig.session.jobSummaries.size(); j++) {
                UserSession.JobGroup jobGroup = AppConfig.session.new JobGroup();
                jobGroup.titleTh = AppConfig.session.jobSummaries.get(j).headerTh;
                jobGroup.titleEn = AppConfig.session.jobSummaries.get(j).headerEn;
                jobGroup.rows = new ArrayList<>();

                UserSession.JobRow jobRow = AppConfig.session.new JobRow();
                jobRow.value = jobId;
                jobRow.inputType = "header";

                jobGroup.rows.add(jobRow);

                AppConfig.session.jobItems.add(jobGroup);

                for (int i = 0; i < AppConfig.session.jobSummaries.get(j).groups.size(); i++) {
                    // The summary's groups are added as the same objects, not copies, so changes
                    // made through jobItems also show in jobSummaries.
                    UserSession.JobGroup jobHeader = AppConfig.session.jobSummaries.get(j).groups.get(i);
                    AppConfig.session.jobItems.add(jobHeader);
                }

            }
            UserSession.JobGroup jobGroup2 = AppConfig.session.new JobGroup();
            jobGroup2.titleTh = "";
            jobGroup2.titleEn = "";
            jobGroup2.rows = new ArrayList<>();

            UserSession.JobRow jobRow2 = AppConfig.session.new JobRow();
            jobRow2.value = jobId;
            jobRow2.inputType = "button";

            jobGroup2.rows.add(jobRow2);

            AppConfig.session.jobItems.add(jobGroup2);

            // Logs all summaries as JSON through Gson.
            Log.e(logTag, "toJson = " + new com.google.gson.Gson().toJson(AppConfig.session.jobSummaries));

        }
        return AppConfig.session.jobItems;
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
