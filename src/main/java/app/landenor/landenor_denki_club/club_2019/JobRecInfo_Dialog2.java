/*
 * Shows one job record as a dialog-style activity and lets the user take the next step for that
 * job. onCreate reads TECH_ID, JOB_ID and JOB_TYPE from the launching intent, wires the views and
 * a paged user-info area, then calls loadJobInfo. loadJobInfo sets up the action button from
 * jobType, disables accept and asks ApiClient for the job detail. When the detail arrives it is
 * stored in jobInfo, accept is enabled, and the name, icon, status label and profile image are
 * filled in. The accept handler then dials, opens a summary or bill screen, or submits to the
 * server, and each call to finishWithResult hands "ACCEPT" and the job id back to the caller.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.landenor.libs.UserSession;
import app.landenor.landenor_denki_club.AppConfig;
import app.landenor.landenor_denki_club.MainActivity;
import app.landenor.landenor_denki_club.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class JobRecInfo_Dialog2 extends FragmentActivity {
    
    //Context refrence
    private Context appContext;

    //Objects refrences
    private Button acceptButton;
    private Button cancelButton;
    private ImageButton exitButton;
    private ImageView profileImage;
    private ImageView jobIcon;
    private TextView userNameText;
    private TextView jobIdText;
    /**
     * These are static, so they point at the views of the most recently created instance. onCreate
     * reassigns them each time, and updateActionButtons and showJobInfo both write the status
     * label through them.
     */
    public static TextView statusText;
    public static TextView secondaryButtonText;

    /**
     * The static button layouts are shared the same way. The info layout is made visible only for
     * job types "1" and "6", and the tel layout's background changes with the job type.
     */
    public static FrameLayout infoButtonLayout;
    public static FrameLayout telButtonLayout;

    private TabPagerAdapter pagerAdapter;
    private ViewPager userInfoPager;
    private ImageView pageIndicator;

    //Data storage
    private UserSession.JobRecord jobInfo;
    private String techId;
    /**
     * Filled from the JOB_ID extra. It stays null when the intent has no extras, and the detail
     * request is then made with a null id.
     */
    private String jobId;
    /**
     * Static and set by each onCreate from the JOB_TYPE extra. It chooses both the button styling
     * in updateActionButtons and the branch that the accept button takes.
     */
    public static String jobType;


    //Debug TAG
    private String logTag = "JobRecInfo_Dialog2";

    //Language
    String language ="en";

    /**
     * Called when the activity is created.
     * @param savedInstanceState Saved UI state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Set layout
        setContentView(R.layout.club19_joblist_dialog_2);

        //Get extras
        if (getIntent().getExtras() != null) {
            // Any key that is missing from the extras leaves its field null.
            Bundle extras = getIntent().getExtras();
            techId = extras.getString("TECH_ID");
            jobId = extras.getString("JOB_ID");
            jobType = extras.getString("JOB_TYPE");
        } else {
            techId = null;
            jobId = null;
            jobType = null;
        }

        //Get application's context
        appContext = getApplicationContext();

        //Get language settings
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        language = conf.locale.getLanguage();

        //Reference exit button
        exitButton = (ImageButton) findViewById(R.id.btnDialogExit);

        //Reference buttons
        acceptButton = (Button) findViewById(R.id.btnAccept);
        cancelButton = (Button) findViewById(R.id.btnCancel);

        //Reference user info views
        userNameText = (TextView) findViewById(R.id.txtUserName);
        jobIdText = (TextView) findViewById(R.id.txtJobID);
        profileImage = (ImageView) findViewById(R.id.imViewPro);
        jobIcon = (ImageView) findViewById(R.id.imgViewIcon);

        //Reference action buttons
        infoButtonLayout = (FrameLayout) findViewById(R.id.fl_btnInfo);
        telButtonLayout = (FrameLayout) findViewById(R.id.fl_btnTel);
        statusText = (TextView) findViewById(R.id.txtBtnTel);
        secondaryButtonText = (TextView) findViewById(R.id.textViewButtonDialog2);

        //Reference page indicator
        pageIndicator = (ImageView) findViewById(R.id.imgIndicator);

        //Pager widget, PagerAdapter, and OnPageChangeListener
        userInfoPager = (ViewPager) findViewById(R.id.pagerUserInfo);
        // TabPagerAdapter builds the pages from the job id. Page changes only drive the indicator
        // image.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), jobId, 2);
        userInfoPager.setAdapter(pagerAdapter);

        // Update the page indicator from the pager's current item when the selected page changes
        userInfoPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // onPageSelected already runs on the main thread, so runOnUiThread runs the update
                // at once. This keeps updatePageIndicator on the UI thread, which it requires.
                final int currentPage = userInfoPager.getCurrentItem();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updatePageIndicator(currentPage);
                    }
                });
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //Do nothing.
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                //Do nothing.
            }
        });

        //Define behavior for button clicks
        exitButton.setOnClickListener(buttonClickListener);
        // All three buttons share one listener, which switches on the clicked view's id.
        acceptButton.setOnClickListener(buttonClickListener);
        cancelButton.setOnClickListener(buttonClickListener);

        //Load information regarding job
        loadJobInfo(jobId);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back behaves like exit and cancel: the caller still receives RESULT_OK with "ACCEPT" and
        // the job id.
        finishWithResult("ACCEPT");
    }

    /**
     * Define OnClickListener behavior for buttons
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            // The accept branches read jobInfo fields. They are reached only after loadJobInfo's
            // success callback enables the button, because updateActionButtons disables it first.
            switch (v.getId()) {
                case (R.id.btnDialogExit):
                case (R.id.btnCancel):
                    finishWithResult("ACCEPT");
                    break;
                case (R.id.btnAccept):

                    // For type "4", a review value of "0" opens the summary review screen, and any
                    // other value submits the job through completeJob. Types not listed here, such
                    // as "5", "9" or "15", do nothing on accept.
                    if(jobType != null) {
                        if (jobType.equals("3")) { // Call
                            dialPhone(jobInfo.telephone);
                        } else if (jobType.equals("4")) { // Summary
                            if (jobInfo.review.equals("0")) {
                                openSummaryReview();
                            } else {
                                completeJob(jobId);
                            }
                        } else if (jobType.equals("7") || jobType.equals("8") || jobType.equals("13")) {
                            openMultiServiceSummary();
                        } else if (jobType.equals("1") || jobType.equals("6")) {
                            showErrorAndRetry(jobId);
                        } else if (jobType.equals("10")) {
                            openBill(jobId);
                        }
                    }
                default:
                    break;
            }
        }
    };

    /**
     * The setup that needs only jobType runs before the request, so the label appears at once
     * while accept stays disabled. On failure nothing changes: accept remains disabled and the
     * views keep their layout defaults.
     */
    private void loadJobInfo(String job_id) {

        //Set button text by job type
        updateActionButtons();

        ApiClient apiClient = new ApiClient();
        apiClient.loadJobDetail(job_id, new ApiClient.JobDetailCallback() {
            @Override
            public void onFailure(String errorMessage) {
                // no-op
            }

            @Override
            public void onSuccess(UserSession.JobRecord record) {
                //Store received record.
                jobInfo = record;

                //Enable accept button now that record has been retrieved.
                if (jobInfo != null) {
                    // jobInfo is assigned before this block runs, because loadProfileImage and
                    // showJobInfo both read it.
                    acceptButton.setEnabled(true);
                    loadProfileImage();
                    showJobInfo();
                }
            }
        });
    }

    /*
     * Opens JobRecInfo_Dialog_Bill, which provides information regarding the job's bill
     */
    private void openBill(String job_id) {
        // Started without a result request, so this dialog stays open behind the bill screen and
        // does not react to how that screen closes.
        Intent intent = new Intent(appContext, JobRecInfo_Dialog_Bill.class);
        intent.putExtra("JOB_ID", job_id);
        intent.putExtra("JOB_TYPE", jobType);
        startActivity(intent);
    }


    private void openSummaryReview() {
        //Pass job ID to Tab_JobList_Summary_Review
        Intent intent = new Intent(appContext, Tab_JobList_Summary_Review.class);
        intent.putExtra("JOB_ID", jobId);
        intent.putExtra("JOB_STATUS",jobInfo.review);
        // Request code 15 is the code onActivityResult checks. A "SUMMARY_SUCCESS" result from
        // this screen closes this dialog as well.
        startActivityForResult(intent,15);
    }

    private void openMultiServiceSummary() {
        Intent intent = new Intent(appContext, Tab_JobList_Summary_Multi_service.class);
        //Pass job ID to Tab_JobList_Summary_Multi_service
        intent.putExtra("JOB_ID", jobId);
        // The multi-service screen receives statusCode, while openSummaryReview passes the review
        // value under the same key.
        intent.putExtra("JOB_STATUS",jobInfo.statusCode);
        startActivityForResult(intent,15);
    }

    /**
     * Opens the dialer with the given number
     */
    private void dialPhone(String phone_number) {
        // ACTION_DIAL only opens the dialer with the number filled in. The user places the call,
        // so no call permission is needed.
        String uri = "tel:" + phone_number;
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(uri));

        startActivity(intent);
    }

    private void finishWithResult(String result) {
        // The launching intent is reused as the result, so the caller gets back its own extras
        // plus "result" and "job_id".
        Intent intent = getIntent();
        intent.putExtra("result", result); // Result
        intent.putExtra("job_id", jobId); // Job Id
        setResult(RESULT_OK, intent);
        finish();
    }

    // Show job icon, customer's name, job ID and status text
    private void showJobInfo() {
        // Icon by jobTypeCode: "2" gives repair, "1" gives clean, and "4", "5" or "6" give
        // install. Any other code falls back to the clean icon.
        int job_icon;
        if (jobInfo.jobTypeCode.equals("2")) {
            job_icon = R.drawable.ic_club19_repair;
        } else {
            if (jobInfo.jobTypeCode.equals("1")) {
                job_icon = R.drawable.ic_club19_clean;
            } else {
                if (jobInfo.jobTypeCode.equals("4") || jobInfo.jobTypeCode.equals("5") || jobInfo.jobTypeCode.equals("6")) {
                    job_icon = R.drawable.ic_club19_install;
                } else {
                    job_icon = R.drawable.ic_club19_clean; // default
                }
            }
        }
        jobIcon.setImageResource(job_icon);

        String job_name = jobInfo.name + " " + jobInfo.lastName;
        userNameText.setText(job_name);

        String job_id = "Job ID: " + jobId;
        jobIdText.setText(job_id);

        // This label replaces the text that updateActionButtons set from jobType. For status codes
        // other than "4", "13", "15", "9" and "10", that earlier text stays. Code "4" splits on
        // review "0", the same test the accept branch uses for type "4".
        if (jobInfo.statusCode.equals("4")) {
            if (jobInfo.review.equals("0")) {
                statusText.setText("แบบสอบถาม");
            } else {
                statusText.setText("ส่งมอบงาน");
            }
        } else if (jobInfo.statusCode.equals("13")) {
            statusText.setText("อยู่ระหว่างการตรวจสอบ");
        } else if (jobInfo.statusCode.equals("15")) {
            statusText.setText("อนุมัติชำระเงิน");
        } else if (jobInfo.statusCode.equals("9")) {
            statusText.setText("ชำระเงิน");
        } else if (jobInfo.statusCode.equals("10")) {
            statusText.setText("เอกสารการชำระเงิน");
        }
    }

    /**
     * Styles the tel layout and the status label from jobType alone, before any server data
     * exists. Types "3", "4", "5", "7" and "8" hide the info layout, "1" and "6" show it, and
     * "13", "15", "9" and "10" only change the label. For a null or unlisted type the layout is
     * left as inflated.
     */
    private void updateActionButtons() {
        if(jobType != null) {
            if (jobType.equals("3")) {
                infoButtonLayout.setVisibility(View.GONE);
                telButtonLayout.setBackgroundResource(R.drawable.btn_club_solid_blue);
                statusText.setText(R.string.home_tab_call);

            } else {
                if (jobType.equals("4")) {
                    infoButtonLayout.setVisibility(View.GONE);
                    telButtonLayout.setBackgroundResource(R.drawable.bg_btn_report);
                    statusText.setText(R.string.home_tab_summary);
                } else if (jobType.equals("5")) {
                    infoButtonLayout.setVisibility(View.GONE);
                    telButtonLayout.setBackgroundResource(R.drawable.bg_btn_report);
                    statusText.setText("ลูกค้ายกเลิก");
                } else if (jobType.equals("8")) {
                    infoButtonLayout.setVisibility(View.GONE);
                    telButtonLayout.setBackgroundResource(R.drawable.bg_btn_report);
                    statusText.setText(R.string.home_tab_summary);
                } else if (jobType.equals("7")) {
                    infoButtonLayout.setVisibility(View.GONE);
                    telButtonLayout.setBackgroundResource(R.drawable.bg_btn_report);
                    statusText.setText(R.string.home_tab_summary_piechart_issues);
                } else if (jobType.equals("1") || jobType.equals("6")) {
                    infoButtonLayout.setVisibility(View.VISIBLE);
                } else if (jobType.equals("13")) {
                    statusText.setText("อยู่ระหว่างการตรวจสอบ");
                } else if (jobType.equals("15")) {
                    statusText.setText("อนุมัติชำระเงิน");
                } else if (jobType.equals("9")) {
                    statusText.setText("ชำระเงิน");
                } else if (jobType.equals("10")) {
                    statusText.setText("เอกสารการชำระเงิน");
                }
            }
        }
        // Accept stays disabled until loadJobInfo receives a non-null record, since the click
        // handler dereferences jobInfo.
        acceptButton.setEnabled(false);
    }

    private void completeJob(final String jobId) {
        ApiClient apiClient = new ApiClient();
        // On failure nothing happens: the dialog stays open with accept enabled, so the user can
        // press it again. On success the dialog closes with "ACCEPT".
        apiClient.loadSubmitAction(jobId, new ApiClient.SubmitCallback() {
            @Override
            public void onFailure(String errorMessage) {
                // no-op
            }

            @Override
            public void onSuccess() {
                //Upon success, dismiss dialog
                finishWithResult("ACCEPT");
            }
        });
    }

    /*
     * Updates indicator image based on current_page
     * NOTE: Must be run in a UI thread*/
    private void updatePageIndicator(int current_page) {
        // Page index 1 selects the second indicator image. Index 0, or any other index, selects
        // the first.
        if (current_page == 1) {
            pageIndicator.setImageResource(R.drawable.ic_booking_indicator_2);
        } else {
            pageIndicator.setImageResource(R.drawable.ic_booking_indicator_1);
        }
    }

    // Java AsyncTask to load image ( Profile Image )
    private void loadProfileImage() {
        // The URL is AppConfig.imageUrl followed by "profile_img/" and the record's picture name.
        // MainActivity.installCertificateTrust runs before each download starts.
        String img_url = AppConfig.imageUrl + "profile_img/" + jobInfo.profilePicture;
        if (img_url != null && !img_url.equals("")) {
            MainActivity.installCertificateTrust();
            new ImageLoadTask().execute(img_url);
        }
    }

    private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

        int retryCount=0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... args) {
            // Any failure while opening or decoding the stream is caught and yields null.
            // onPostExecute only logs a null result and leaves the profile image unchanged.
            String link = args[0];
            Bitmap bitmap = null;
            try {

                // Download Image from URL
                InputStream input = new URL(link).openStream();

                // Decode Bitmap
                bitmap = BitmapFactory.decodeStream(input);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            // Set the bitmap into ImageView
            if(result == null){
                Log.i("onPostExecute", "result = null");
            }else{
                Bitmap imgResize = null;
                try {
                    imgResize = resizeBitmap(result);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                profileImage.setImageBitmap(imgResize);
            }
        }

        /**
         * Bounds the image to 1024×1024 by scaling the longer side to 1024 and the other side in
         * proportion, with integer division rounding down. Example: 2048×1536 is wider, so newW =
         * 2048*1024/2048 = 1024 and newH = 1536*1024/2048 = 768. A 1000×2000 image takes the else
         * branch and becomes 512×1024. Images within both limits keep their size, and
         * createScaledBitmap still runs on them.
         */
        private Bitmap resizeBitmap(Bitmap bm) throws IOException {

            int maxWidth = 1024;
            int maxHeight = 1024;
            int width = bm.getWidth();
            int height = bm.getHeight();

            Log.i("imgResize1", "Width: "+ bm.getWidth() +" Height: "+ bm.getHeight());

            if (width <= maxWidth && height <= maxHeight) {
                // no need to resize
                width = bm.getWidth();
                height = bm.getHeight();

            } else {
                // need to resize, scaling the longer side to the maximum
                int newW;
                int newH;
                if (width > height) {
                    newW = width * maxWidth / width;
                    newH = height * maxWidth / width;
                } else {
                    newW = width * maxHeight / height;
                    newH = height * maxHeight / height;
                }

                width = newW;
                height = newH;

            }
            Log.i("imgResize2", "Width: "+ width +" Height: "+ height);

            return Bitmap.createScaledBitmap(bm, width, height, true);
        }

    }

    /**
     * The job goes to the server through loadResultAction. On success the dialog closes with
     * "ACCEPT". On failure an alert first shows a fixed heading plus the callback's message, and
     * its neutral button also closes the dialog with "ACCEPT".
     */
    private void showErrorAndRetry(final String jobId) {
        ApiClient apiClient = new ApiClient();
        apiClient.loadResultAction(jobId, new ApiClient.ResultCallback2() {
            @Override
            public void onFailure(String errorMessage) {

                // Show error reason and retry button
                final AlertDialog.Builder builder = new AlertDialog.Builder(JobRecInfo_Dialog2.this);

                builder.setMessage("เกิดข้อผิดพลาด\n"+errorMessage);
                builder.setNeutralButton(getString(R.string.text_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Dismiss this dialog and send job id and result back
                        finishWithResult("ACCEPT");
                    }
                });
                builder.create();
                builder.show();
            }

            @Override
            public void onSuccess() {

                // Dismiss this dialog and send job id and result back
                finishWithResult("ACCEPT");
            }
        });
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request code 15 with RESULT_OK, and expects the returned data to carry a
        // "result" extra. Only "SUMMARY_SUCCESS" closes this dialog; any other value leaves it
        // open.
        if ((requestCode == 15) && (resultCode == RESULT_OK)) {
            if(data.getStringExtra("result").equals("SUMMARY_SUCCESS")){
                finishWithResult("ACCEPT");
            }
        }
    }
}
