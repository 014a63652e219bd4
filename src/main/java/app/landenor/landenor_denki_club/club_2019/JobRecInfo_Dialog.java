/*
 * Shows one job's details in a dialog-styled activity and lets the user act on it according to the
 * JOB_TYPE extra. onCreate reads JOB_ID and JOB_TYPE, binds the views, styles the buttons through
 * updateButtons and then fetches the job through ApiClient. Only after a non-null record arrives
 * does the accept button become enabled, ImageLoadTask download the profile picture and
 * bindJobView fill the fields, which in turn starts MapLoadTask to place a marker at the job's
 * coordinates. Accept dials the customer, opens the summary screen or submits the job, depending
 * on the type code, and exit, cancel and back all return through finishWithResult.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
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

import app.landenor.libs.UserSession;
import app.landenor.landenor_denki_club.AppConfig;
import app.landenor.landenor_denki_club.MainActivity;
import app.landenor.landenor_denki_club.R;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.InputStream;
import java.net.URL;

public class JobRecInfo_Dialog extends Activity{

    /**
     * Replaced in onCreate by the device locale's language code; only bindJobView reads it, to
     * pick the title of the combined repair-and-cleaning type.
     */
    String language = "en";

    private String jobId;
    /**
     * Both come from intent extras and are null when the activity starts without extras; jobType
     * "1", "2" and "3" select dial, summary and submit, and any other value makes accept do
     * nothing.
     */
    private String jobType;
    private TextView titleText;
    private TextView userNameText;
    private TextView timeText;
    private TextView airText;
    private TextView repairTitleText;
    private TextView repairText;
    private TextView addressText;
    private ImageView typeImage;
    private ImageView profileImage;
    private ImageView markImage;
    private MapView mapView;
    private GoogleMap googleMap;

    private FrameLayout infoButtonLayout;
    private FrameLayout telButtonLayout;

    private TextView telButtonText;

    private Button acceptButton;
    private Button cancelButton;
    private ImageButton exitButton;

    Double latitude;
    Double longitude;
    /**
     * Application context, used to build the summary intent and to check location permissions
     * inside the map callback.
     */
    private Context context;
    /**
     * Null until loadJobDetail succeeds; the click handler, bindJobView and the map callback
     * dereference it, and accept stays disabled until then so the click handler cannot reach it
     * early.
     */
    private UserSession.JobRecord jobRecord;

    @Override
    public void onBackPressed() {
        // Back behaves like exit and cancel: the caller receives RESULT_OK with "ACCEPT" rather
        // than RESULT_CANCELED.
        finishWithResult("ACCEPT");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.club19_joblist_jobrecommand_dialog);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            jobId = extras.getString("JOB_ID");
            jobType = extras.getString("JOB_TYPE");
        }else {
            jobId = null;
            jobType = null;
        }
        context = getApplicationContext();
        //get language
        language = getResources().getConfiguration().locale.getLanguage();

        exitButton = findViewById(R.id.btnNotiExit);

        acceptButton = findViewById(R.id.btnAccept);
        cancelButton = findViewById(R.id.btnCancel);

        titleText = findViewById(R.id.txtTitle);
        userNameText = findViewById(R.id.txtUserName);
        timeText = findViewById(R.id.txtTime);
        airText = findViewById(R.id.txtAir);
        repairTitleText = findViewById(R.id.txtRepairTitle);
        repairText = findViewById(R.id.txtRepair);
        addressText = findViewById(R.id.txtAddress);
        typeImage = findViewById(R.id.imgType);
        profileImage = findViewById(R.id.imViewPro);
        markImage = findViewById(R.id.imViewMark);
        mapView = findViewById(R.id.mapView);

        infoButtonLayout = findViewById(R.id.fl_btnInfo);
        telButtonLayout = findViewById(R.id.fl_btnTel);
        telButtonText = findViewById(R.id.txtBtnTel);

        // The map preview is made non-interactive and created with no saved state; MapLoadTask
        // calls onCreate on it again later before requesting the map.
        mapView.invalidate();
        mapView.setEnabled(false);
        mapView.setClickable(false);
        mapView.onCreate(null);

        exitButton.setOnClickListener(clickListener);
        acceptButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);

        // Runs last because updateButtons, called at the start of loadJobRecord, changes views
        // looked up above.
        loadJobRecord(jobId);
    }

    private void loadProfileImage() {
        // Server image base plus the record's picture name; the record is always present here
        // because this method runs only from the load success callback.
        String picUrl = AppConfig.imageUrl + "profile_img/" + jobRecord.profilePicture;
        if ((picUrl != null) && !picUrl.equals("")){
            // Runs before the task starts, so the connection ImageLoadTask opens is made after
            // MainActivity.installCertificateTrust has run.
            MainActivity.installCertificateTrust();
            new ImageLoadTask().execute(picUrl);
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnNotiExit:
                case R.id.btnCancel:
                    // Exit and cancel both close with the "ACCEPT" result, the same as back.
                    finishWithResult("ACCEPT");
                    break;
                case R.id.btnAccept:
                    // A null jobType skips all three actions, and an unknown code falls through
                    // without doing anything.
                    if (jobType != null) {
                        if (jobType.equals("1")) {
                            callPhone(jobRecord.telephone);
                        } else if (jobType.equals("2")) {
                            openJobSummary();
                        } else if (jobType.equals("3")) {
                            submitJob(jobId);
                        }
                    }
                    break;
                case R.id.btnOpenMap:
                    openMap();
                    break;
                default:
                    break;
            }
        }
    };

    private void submitJob(String jobID) {
        // Sends the job id through ApiClient.loadResultAction; the activity closes at once on
        // success, and on failure only after the user presses the alert's button.
        new ApiClient().loadResultAction(jobID, new ApiClient.ResultCallback2() {
            @Override
            public void onFailure(String message) {
                AlertDialog.Builder alert_internet_e = new AlertDialog.Builder(JobRecInfo_Dialog.this);
                // The server message is shown under a fixed heading line.
                alert_internet_e.setMessage("เกิดข้อผิดพลาด\n" + message);
                // The button carries the retry label, but pressing it closes the activity with
                // "ACCEPT" rather than sending the request again.
                alert_internet_e.setNeutralButton(getString(R.string.text_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResult("ACCEPT");
                    }
                });
                alert_internet_e.create();
                alert_internet_e.show();
            }

            @Override
            public void onSuccess() {
                finishWithResult("ACCEPT");
            }
        });
    }

    private void loadJobRecord(String jid) {
        // Buttons are styled and accept disabled before the request goes out, so the user cannot
        // act on a job that has not arrived.
        updateButtons();

        new ApiClient().loadJobDetail(jid, new ApiClient.JobDetailCallback() {
            @Override
            public void onFailure(String message) {

            }

            @Override
            public void onSuccess(UserSession.JobRecord job) {
                jobRecord = job;
                // A null record is treated like a failure: nothing is bound and accept stays
                // disabled.
                if (jobRecord != null) {
                    acceptButton.setEnabled(true);
                    loadProfileImage();
                    bindJobView();
                }
            }
        });
    }

    private void openMap(){
        // Hands a directions query to whatever app handles the maps URL, from a fixed start point
        // to the latitude and longitude fields.
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + "13.846409" + "," + "100.53295" + "&daddr=" + latitude + "," + longitude));
        startActivity(intent);
    }
    
    private void openJobSummary() {
        Intent intent = new Intent(context, Tab_JobList_Summary_Multi_service.class);
        intent.putExtra("JOB_ID", jobId);
        // Passes the record's status so the summary screen knows the job's state.
        intent.putExtra("JOB_STATUS", jobRecord.statusCode);
        startActivity(intent);
    }

    private void callPhone(String tel){
        // A null number becomes the literal text "tel:null" through string concatenation.
        String phone = "tel:"+ tel;
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse(phone));

        // The dialer needs no permission: it only shows the number.
        startActivity(callIntent);
    }

    private void finishWithResult(String message) {
        // Reuses the launching intent, so the original JOB_ID and JOB_TYPE extras go back to the
        // caller along with result and job_id.
        Intent data = getIntent();
        data.putExtra("result", message);
        data.putExtra("job_id", jobId);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void bindJobView() {
        String fullName;

        // jobTypeEn must be non-null or this throws; any unmatched type falls back to the cleaning
        // icon and title.
        if (jobRecord.jobTypeEn.equals("repair")) {
            typeImage.setImageResource(R.drawable.ic_club19_repair);
            titleText.setText(R.string.home_tab_repair);
        }
        else if (jobRecord.jobTypeEn.equals("cleaning")) {
            typeImage.setImageResource(R.drawable.ic_club19_clean);
            titleText.setText(R.string.home_tab_cleaning);
        }
        else if (jobRecord.jobTypeEn.equals("repair & cleaning")) {
            typeImage.setImageResource(R.drawable.ic_club19_repair_clean);
            // Only the combined type uses the server's Thai label, and only when the device
            // language is Thai; the other types use string resources.
            if (language != null && language.equals("th")) {
                titleText.setText(jobRecord.jobTypeTh);
            } else {
                titleText.setText("Repair & Cleaning");
            }
        }
        else {
            typeImage.setImageResource(R.drawable.ic_club19_clean);
            titleText.setText(R.string.home_tab_cleaning);
        }

        fullName = jobRecord.name + " " + jobRecord.lastName;
        userNameText.setText(fullName);
        timeText.setText(jobRecord.appointmentDate + " " + jobRecord.appointmentTime);
        airText.setText(jobRecord.serial);
        repairText.setText(jobRecord.symptom);
        // Street address on the first line, then sub-district, district and province separated by
        // spaces.
        addressText.setText(jobRecord.address + "\n" + jobRecord.subDistrict + " " + jobRecord.district + " " + jobRecord.province);

        // Status code "4" replaces the label updateButtons set with a fixed text; statusCode must
        // be non-null.
        if (jobRecord.statusCode.equals("4")) {
            telButtonText.setText("แสดงรายงาน");
        }

        // The map is set up last, after every text field is filled.
        Thread mapLoadThread = new Thread(){
            public void run(){
                new MapLoadTask().execute(mapView);
            }
        };
        mapLoadThread.start();
    }

    private void updateButtons() {
        // Without a type the buttons keep their look from the layout.
        if (jobType == null) {

        }
        else if (jobType.equals("1")) {
            infoButtonLayout.setVisibility(View.GONE);
            telButtonLayout.setBackgroundResource(R.drawable.bg_btn_install);
            telButtonText.setText(R.string.home_tab_call);
        }
        else if (jobType.equals("2")) {
            infoButtonLayout.setVisibility(View.GONE);
            telButtonLayout.setBackgroundResource(R.drawable.bg_btn_report);
            telButtonText.setText(R.string.home_tab_summary);
        }
        else if (jobType.equals("3")) {
            // Type 3 keeps the info button visible and leaves the tel button's background and
            // label from the layout.
            infoButtonLayout.setVisibility(View.VISIBLE);
        }

        // Stays disabled until the job record has been loaded
        acceptButton.setEnabled(false);
    }

    private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
        int index = 0;

        public ImageLoadTask(){
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            Bitmap result = null;
            String url = strings[0];

            // Any failure, whether a bad URL, a network error or data that cannot be decoded, is
            // printed, and a null result is returned.
            try {
                URL urlConnection = new URL(url);
                InputStream in = urlConnection.openStream();

                result = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return  result;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null bitmap leaves the profile image as it was.
            if (result == null){
                Log.i("onPostExecute", "result = null");
            }else {
                Bitmap result2 = resizeBitmap(result);
                profileImage.setImageBitmap(result2);
            }
        }

        // Scales the bitmap down to at most 720px and crops a centered square
        private Bitmap resizeBitmap(Bitmap bitmap){
            int max_size = 720;
            int srcWidth = bitmap.getWidth();
            int srcHeight = bitmap.getHeight();
            Log.i("JobRecInfo_Dialog", "imgResize1: Width: " + bitmap.getWidth() + " Height: " + bitmap.getHeight());

            int max_width = 0;
            int max_height = 0;

            if ((srcWidth > max_size) || (srcHeight > max_size)){
                if (srcWidth > srcHeight){
                    // When either side exceeds 720 the longer side becomes 720 and the other
                    // scales in proportion with integer division: 1440x960 gives 720x480, and
                    // 900x1200 gives 540x720. Images within 720 keep their size.
                    max_width = (srcWidth * max_size) / srcWidth;
                    max_height = (srcHeight * max_size) / srcWidth;
                } else {
                    max_width = (srcWidth * max_size) / srcHeight;
                    max_height = (srcHeight * max_size) / srcHeight;
                }
            } else{
                max_width = bitmap.getWidth();
                max_height = bitmap.getHeight();
            }

            int widthMax = max_width;
            int heightMax = max_height;

            int size = heightMax;
            int height_along_width = 0;
            int width_along_height = 0;

            // The shorter side becomes the square's side, and half the difference of the sides is
            // the offset along the longer one; height_along_width is the x offset and
            // width_along_height the y offset. For 720x480 the side is 480 and x is 360-240=120;
            // for 540x720 y is 360-270=90.
            if (widthMax > heightMax) {
                height_along_width = (widthMax / 2) - (heightMax / 2);
                width_along_height = 0;
            } else {
                size = widthMax;
                height_along_width = 0;
                width_along_height = (heightMax / 2) - (widthMax / 2);
            }
            Log.i("JobRecInfo_Dialog", "imgResize2: Width: " + max_width + " Height: " + max_height + " size: " + size);

            bitmap = Bitmap.createScaledBitmap(bitmap, max_width, max_height, true);
            // The crop side is size-1, so a 720x480 image yields a 479x479 bitmap taken from
            // (120,0).
            bitmap = Bitmap.createBitmap(bitmap, height_along_width, width_along_height, size-1, size-1);
            return bitmap;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    private class MapLoadTask extends AsyncTask<MapView, Void, MapView> {
        MapView mapView;
        public MapLoadTask(){
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected MapView doInBackground(MapView... mapViews) {
            // No map work happens off the main thread: this only stores the view and posts its
            // onCreate to the UI thread.
            mapView = mapViews[0];
            JobRecInfo_Dialog.this.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    mapView.onCreate(null);
                }
            });
            return mapView;
        }

        @Override
        protected void onPostExecute(MapView mapView) {
            JobRecInfo_Dialog.this.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    // getMapAsync delivers the GoogleMap later, and the marker is placed only once
                    // the map has finished loading.
                    MapLoadTask.this.mapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        @SuppressLint("LongLogTag")
                        public void onMapReady(final GoogleMap map) {
                            googleMap = map;
                            if (googleMap != null) {
                                Log.w("ManagementLocation_Fragment", "googleMap = " + map);
                                map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                                    @Override
                                    public void onMapLoaded() {
                                        Log.e("ManagementLocation_Fragment", "googleMap = onMapLoaded");
                                        map.clear();

                                        // parseDouble throws on null or non-numeric coordinate
                                        // strings, which ends this callback before any marker is
                                        // added.
                                        Double latitudeDou = Double.parseDouble(jobRecord.latitude);
                                        Double longitudeDou = Double.parseDouble(jobRecord.longitude);

                                        // Same type-to-icon mapping as bindJobView, with the
                                        // cleaning icon as the fallback.
                                        int iconLocation = R.drawable.ic_club19_location_clean;
                                        if (jobRecord.jobTypeEn.equals("repair")) {
                                            iconLocation = R.drawable.ic_club19_location_repair;
                                        } else if (jobRecord.jobTypeEn.equals("cleaning")) {
                                            iconLocation = R.drawable.ic_club19_location_clean;
                                        } else if (jobRecord.jobTypeEn.equals("repair & cleaning")) {
                                            iconLocation = R.drawable.ic_club19_location_repair_clean;
                                        } else {
                                            iconLocation = R.drawable.ic_club19_location_clean;
                                        }
                                        markImage.setImageResource(iconLocation);

                                        BitmapDrawable bitmapdraw = (BitmapDrawable) getResources().getDrawable(iconLocation);
                                        Bitmap b = bitmapdraw.getBitmap();
                                        // The chosen icon is shown in markImage, while the marker
                                        // itself gets a copy of it scaled to 1x1 pixel.
                                        Bitmap smallMarker = Bitmap.createScaledBitmap(b, 1, 1, false);

                                        LatLng latLng = new LatLng(latitudeDou, longitudeDou);
                                        // Centers on the job's position at street-level zoom 15.
                                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));

                                        MarkerOptions marker = new MarkerOptions();
                                        marker.position(latLng);
                                        // Bottom-center anchoring puts the icon's tip on the
                                        // coordinate.
                                        marker.anchor(0.5f, 1.0f);
                                        marker.icon(BitmapDescriptorFactory.fromBitmap(smallMarker));

                                        map.addMarker(marker);
                                    }
                                });

                                // Either fine or coarse permission is enough to turn on the
                                // my-location layer; with neither, it stays off, and no permission
                                // is requested here.
                                int permissionCheck1 = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
                                int permissionCheck2 = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
                                if ((permissionCheck1 == PackageManager.PERMISSION_GRANTED) || (permissionCheck2 == PackageManager.PERMISSION_GRANTED)) {
                                    map.setMyLocationEnabled(true);
                                }
                            }
                        }
                    });
                }
            });

        }
    }

}
