/*
 * Shows the recommended jobs kept in the shared session list as a three-column grid, with an
 * empty-state layout when that list has no jobs. The grid is filled once in initViews from
 * whatever the session already holds. A map screen is opened for a result, and when a child screen
 * (request code 1 or 3) reports "ACCEPT", the shared list is rebuilt through
 * ApiClient.loadScheduledJobs and the grid gets a new adapter. The exit button and the back key
 * both go through finishWithResult, which hands resultCode back to the caller.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.landenor.landenor_denki_club.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("LongLogTag")
public class Tab_JobList_Recommend_SeeAll extends Activity {

    private Context context;

    private LinearLayout emptyLayout;
    private RecyclerView recyclerView;

    private ImageButton exitButton;
    private ImageButton mapButton;

    private RecommendCardAdapter adapter;

    private final String logTag = "Tab_JobList_Recommend_SeeAll";
    /**
     * Stays empty until a child screen returns "ACCEPT", then stays "ACCEPT" for the rest of this
     * screen's life and is sent back by finishWithResult.
     */
    private String resultCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();

        //Colored status bar with dark icons
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP){
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(),R.color.club19_main_status_bar));
        }

        setContentView(R.layout.club19_joblist_jobrecommand_seeall);

        context = getApplicationContext();

        initViews();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is routed through finishWithResult without calling super, so the caller gets
        // RESULT_OK plus the "result" extra instead of a cancelled result.
        finishWithResult();
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {

        // Request codes 1 and 3 get the same handling; 3 is the map started by openMap.
        if (requestCode == 1) {

            if (resultCode == Activity.RESULT_OK) {

                // With RESULT_OK the child must put a non-null "result" extra, because equals is
                // called on it directly.
                String myCode = data.getStringExtra("result");

                if (myCode.equals("ACCEPT")) {

                    this.resultCode = "ACCEPT";

                    // The shared list is dropped so that loadJobs starts from a fresh list instead
                    // of appending to the old jobs.
                    app.landenor.landenor_denki_club.AppConfig.session.recommendJobs = null;

                    loadJobs();
                }
            }

        } else {

            // MAP
            if (requestCode == 3) {

                if (resultCode == Activity.RESULT_OK) {

                    String myCode = data.getStringExtra("result");

                    if (myCode.equals("ACCEPT")) {

                        this.resultCode = "ACCEPT";

                        app.landenor.landenor_denki_club.AppConfig.session.recommendJobs = null;

                        loadJobs();
                    }
                }
            }
        }
    }

    private void initViews() {

        this.emptyLayout = findViewById(R.id.layoutRecommendEmpty);

        this.exitButton = findViewById(R.id.imgBtnRecExit);
        this.mapButton = findViewById(R.id.imgBtnMap);

        this.recyclerView = findViewById(R.id.recyclerGrid);
        // Three cards per row.
        this.recyclerView.setLayoutManager(new GridLayoutManager(this.context, 3));

        // When the session list is null no adapter is set here, so the grid stays empty and the
        // empty layout keeps its layout-defined visibility until loadJobs runs.
        if (app.landenor.landenor_denki_club.AppConfig.session.recommendJobs != null) {

            if (app.landenor.landenor_denki_club.AppConfig.session.recommendJobs.size() > 0) {

                // INVISIBLE rather than GONE, so the empty layout keeps its space in the layout.
                this.emptyLayout.setVisibility(View.INVISIBLE);

            } else {

                this.emptyLayout.setVisibility(View.VISIBLE);
            }

            // The adapter receives a copy from getJobList, so later changes to the session list
            // only reach the grid when a new adapter is built.
            this.adapter = new RecommendCardAdapter(true, getJobList());
            this.recyclerView.setAdapter(this.adapter);
        }

        this.exitButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                finishWithResult();
            }
        });

        this.mapButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                openMap();
            }
        });
    }

    private void openMap() {

        Intent i = new Intent(this.context, Tab_JobList_Recommend_SeeAll_Map_2.class);
        // Request code 3 matches the map branch in onActivityResult.
        startActivityForResult(i,3);
    }

    private void loadJobs() {

        ApiClient apiClient = new ApiClient();

        // A new empty list is set before the asynchronous call, so the session holds an empty
        // list, not null, while loading.
        app.landenor.landenor_denki_club.AppConfig.session.recommendJobs = new ArrayList<>();

        apiClient.loadScheduledJobs(new ApiClient.ScheduledJobsCallback() {
            @Override
            public void onSuccess(final List<app.landenor.libs.UserSession.JobInfo> jobs) {

                // Appends to the list created above, which is empty at this point unless something
                // else changed it in between.
                app.landenor.landenor_denki_club.AppConfig.session.recommendJobs.addAll(jobs);

                if (app.landenor.landenor_denki_club.AppConfig.session.recommendJobs.size() > 0) {

                    emptyLayout.setVisibility(View.INVISIBLE);

                } else {

                    emptyLayout.setVisibility(View.VISIBLE);
                }

                // A new adapter with a fresh copy replaces the old one instead of notifying it of
                // the change.
                adapter = new RecommendCardAdapter(true, getJobList());
                recyclerView.setAdapter(adapter);
            }

            // Failures are ignored; the session keeps the empty list set before the call.
            @Override public void onFailure(String message) { }
        });
    }

    /**
     * Returns a new list holding the session's jobs, or an empty list when the session list is
     * null, so callers never share the session's list object.
     */
    private ArrayList<app.landenor.libs.UserSession.JobInfo> getJobList() {

        ArrayList<app.landenor.libs.UserSession.JobInfo> jobsRet = new ArrayList<>();

        if (app.landenor.landenor_denki_club.AppConfig.session.recommendJobs != null) {

            jobsRet.addAll(app.landenor.landenor_denki_club.AppConfig.session.recommendJobs);
        }

        return jobsRet;
    }

    private void finishWithResult() {

        // Reuses the launching intent to carry the result; the result is always RESULT_OK, with ""
        // when nothing was accepted.
        Intent myIntent = getIntent();
        myIntent.putExtra("result", this.resultCode);
        setResult(Activity.RESULT_OK, myIntent);
        finish();
    }
}
