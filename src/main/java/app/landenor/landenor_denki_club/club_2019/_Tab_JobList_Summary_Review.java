/*
 * Shows a fixed summary review layout and closes when its exit button is tapped. The JOB_ID extra
 * is read into jobId only when the launching intent carries extras.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import app.landenor.landenor_denki_club.R;

public class _Tab_JobList_Summary_Review extends Activity {
    private ImageButton exitButton;
    private String jobId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.club19_joblist_summary_review);

        exitButton = findViewById(R.id.imgBtnExit);

        Bundle extra = getIntent().getExtras();
        // Without extras, jobId stays null.
        if(extra != null){
            jobId = extra.getString("JOB_ID");
        }


        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeScreen();
            }
        });
    }

    private void closeScreen() {
        finish();
    }


}
