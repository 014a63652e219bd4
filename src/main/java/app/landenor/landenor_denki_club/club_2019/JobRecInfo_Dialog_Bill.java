/*
 * Shows the invoice for one job. onCreate reads JOB_ID and JOB_TYPE, wires the exit button and
 * calls loadBill, which asks ApiClient for the invoice. On success showBill fills the document
 * number, job number, payment channel and formatted total. It then starts a background download of
 * the slip image, which is scaled to fit within 1024×1024 before display. Pressing the exit button
 * returns RESULT_OK with "ACCEPT" and the job id.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.landenor.libs.UserSession;
import app.landenor.landenor_denki_club.MainActivity;
import app.landenor.landenor_denki_club.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class JobRecInfo_Dialog_Bill extends FragmentActivity {

    //Context refrence
    private Context appContext;

    //Objects refrences
    private ImageButton exitButton;
    private ImageView billImage;
    private TextView docValueText;
    private TextView jobValueText;
    private TextView typeValueText;
    private TextView totalValueText;

    //Data storage
    private String jobId;
    /**
     * Set from the JOB_TYPE extra, which JobRecInfo_Dialog2.openBill fills with its own jobType.
     */
    public static String jobType;


    //Debug TAG
    private String logTag = "JobRecInfo_Dialog_Bill";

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
        setContentView(R.layout.club19_joblist_dialog_bill);

        // Without extras, both fields are null and loadBill requests the invoice with a null job
        // id.
        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            jobId = extras.getString("JOB_ID");
            jobType = extras.getString("JOB_TYPE");
        } else {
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

        //Reference objects
        docValueText = (TextView) findViewById(R.id.txtDocValue);
        jobValueText = (TextView) findViewById(R.id.txtJobValue);
        typeValueText = (TextView) findViewById(R.id.txtTypeValue);
        totalValueText = (TextView) findViewById(R.id.txtTotalValue);
        billImage = (ImageView) findViewById(R.id.imgViewBill);

        //Define behavior for button clicks
        exitButton.setOnClickListener(exitClickListener);

        //Load information regarding customer's bill from job Id
        loadBill(jobId);

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }


    /**
     * Define OnClickListener behavior for buttons
     */
    private View.OnClickListener exitClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            // Only the exit button is registered with this listener.
            switch (v.getId()) {
                case (R.id.btnDialogExit):
                    finishWithResult("ACCEPT");
                default:
                    break;
            }
        }
    };

    private void loadBill(String job_id) {
        //Request bill info from server
        ApiClient apiClient = new ApiClient();
        // On failure nothing is shown: the text views keep their layout defaults and no slip image
        // is loaded.
        apiClient.loadInvoiceInfo(job_id, new ApiClient.InvoiceInfoCallback() {
            @Override
            public void onFailure(String errorMessage) {
                // no-op
            }

            @Override
            public void onSuccess(UserSession.CustomerRecord record) {
                //Set bill information
                showBill(record);

            }
        });
    }

    /**
     * As in JobRecInfo_Dialog2, the launching intent is reused as the result, so it carries its
     * original extras plus "result" and "job_id".
     */
    private void finishWithResult(String result) {
        Intent intent = getIntent();
        intent.putExtra("result", result); // Result
        intent.putExtra("job_id", jobId); // Job Id
        setResult(RESULT_OK, intent);
        finish();
    }

    //Set information and image data in UI
    private void showBill(UserSession.CustomerRecord info) {
        // The "#,###" pattern groups thousands, so a total of "12500" shows as "12,500" followed
        // by the baht unit. The total must be a whole-number string, because Integer.parseInt
        // throws NumberFormatException for values like "12500.50" or for null.
        NumberFormat formatter = new DecimalFormat("#,###");

        docValueText.setText(info.invNo);
        jobValueText.setText(info.jobNo);
        typeValueText.setText(info.paymentChannel);
        totalValueText.setText(formatter.format(Integer.parseInt(info.total)) + " บาท");

        //Load bill image in background
        loadBillImage(info.slip);
    }

    /**
     * The slip value is used as the complete image URL, unlike the profile path that
     * JobRecInfo_Dialog2 builds from a base. A null or empty value skips the download and leaves
     * billImage as laid out.
     */
    private void loadBillImage(String img_url) {
        if (img_url != null && !img_url.equals("")) {
            MainActivity.installCertificateTrust();
            new BillImageLoadTask().execute(img_url);
        }
    }

    //AsyncTask class for loading image from server
    private class BillImageLoadTask extends AsyncTask<String, Void, Bitmap> {

        int retryCount=0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... args) {
            // Any failure while opening or decoding the stream is caught and yields null.
            // onPostExecute then only logs it, and billImage is left unchanged.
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

                billImage.setImageBitmap(imgResize);
            }
        }

        /**
         * Uses the same 1024-pixel bound as the profile image loader. Example: 800×3000 is taller,
         * so the width becomes 800*1024/3000 = 273 and the height becomes 3000*1024/3000 = 1024.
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

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 15 with RESULT_OK reaches the check, which expects the returned data
        // to carry a "result" extra.
        if ((requestCode == 15) && (resultCode == RESULT_OK)) {
            data.getStringExtra("result").equals("SUMMARY_SUCCESS");
        }
    }



}
