/*
 * Shows one job's details on a page and lets the user check in to the job when the map is close
 * enough to it. onCreateView finds the views and starts loadJobInfo. On success, bindJobInfo fills
 * the text, lists and problem photos, then sets up two maps. The preview MapView gets a job marker
 * through MapLoadTask. The SupportMapFragment follows the user's location, and each time its
 * camera stops it re-decides which check-in buttons of JobRecInfo_Dialog2 are shown. checkIn sends
 * the last camera position, and on success stores today's date for the job so later camera stops
 * treat it as already checked in.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.landenor.libs.UserSession.JobRecord;
import app.landenor.landenor_denki_club.AccessLoginFirstState;
import app.landenor.landenor_denki_club.ApiClient;
import app.landenor.landenor_denki_club.AppConfig;
import app.landenor.landenor_denki_club.MainActivity;
import app.landenor.landenor_denki_club.R;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page fragment created through newInstance or the one-argument constructor; the job id is also
 * read back from the arguments in onCreateView.
 */
@SuppressLint({"LongLogTag", "ValidFragment"})
public class JobRecInfoPage1Fragment extends Fragment {
    // Application context, used for the location-permission checks inside the map callbacks, which
    // can run after the views were built.
    private Context appContext;
    private String jobId;

    // The system uses this no-argument constructor when it rebuilds the fragment; jobId then comes
    // only from the arguments.
    public JobRecInfoPage1Fragment() {
    }

    @SuppressLint("ValidFragment")
    public JobRecInfoPage1Fragment(String jobId) {
        this.jobId = jobId;
        // Kept in the arguments too, so the fragment the system rebuilds after a rotation has it.
        setArguments(new Bundle());
        getArguments().putString("job_id", jobId);
    }

    private ApiClient jobApi;
    private JobRecord jobInfo;
    private ViewGroup container;
    private TextView statusView;
    private TextView appointmentView;
    private TextView serialView;
    private TextView priceView;
    private TextView problemsView;
    private TextView commentView;
    private TextView addressView;
    private TextView distanceView;
    private TextView installTitleView;
    private LinearLayout serialLayout;
    private LinearLayout installLayout;
    private LinearLayout deviceLayout;
    private LinearLayout priceLayout;
    private LinearLayout problemsLayout;
    private LinearLayout problemImagesLayout;
    private LinearLayout commentLayout;
    private LinearLayout installListLayout;
    private LinearLayout deviceListLayout;
    private LinearLayout rootLayout;
    private ImageView problemImage1;
    private ImageView problemImage2;
    private ImageView problemImage3;
    private ImageView markImage;
    // Replaced in onCreateView by the device locale's language code; only "th" selects the Thai
    // fields in bindJobInfo.
    private String language = "en";
    private String[] textValues = new String[3];
    // Fallback job coordinates as strings; bindJobInfo overwrites them only with non-empty values
    // from the job, and the marker callback parses them with Double.parseDouble.
    private String destinationLatitude = "13.846409";
    private String destinationLongitude = "100.532950";
    // Non-clickable preview map that shows the job marker; its lifecycle is forwarded by hand in
    // onCreateView, onResume and onDestroyView.
    private MapView pageMapView;
    private GoogleMap previewMap;
    // Child map fragment looked up by id in onCreateView; if it is null, setupMap does nothing and
    // the check-in buttons are never updated.
    SupportMapFragment mapFragment;
    // Static, so they are shared by every instance of this page. The camera-idle listener writes
    // them and checkIn reads the coordinates.
    public static double lastLatitude;
    public static double lastLongitude;
    public static double distanceMeters;
    public GoogleMap locationMap;



    // Shows a non-cancelable dialog with a bold centred header and a centred message; its Done
    // button only closes it.
    private void showMessageDialog(String header, String message){
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
        TextView tvHeading= new TextView(getActivity());
        TextView messageHeading= new TextView(getActivity());

        tvHeading.setTypeface(null, Typeface.BOLD);
        tvHeading.setGravity(Gravity.CENTER);
        tvHeading.setTextSize(20);
        tvHeading.setPadding(20,20,20,20);

        messageHeading.setGravity(Gravity.CENTER);
        messageHeading.setTextSize(16);
        messageHeading.setPadding(20,20,20,20);

        tvHeading.setText(header);
        messageHeading.setText(message);

        dlgAlert.setCustomTitle(tvHeading);
        dlgAlert.setView(messageHeading);
        dlgAlert.setPositiveButton("Done",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                    }
                });
        dlgAlert.setCancelable(false);
        dlgAlert.create();
        dlgAlert.show();
    }



    // Fills the page from a loaded job. populateInstallList and populateDeviceList read the
    // jobInfo field rather than this parameter, so loadJobInfo assigns jobInfo before calling
    // here.
    private void bindJobInfo(final JobRecord job){
        String jobStatus;
        String jobAppointment;
        String jobAddress;
        String jobPrice = null;
        // Groups thousands without decimals, so a cost of "12500" is shown as "12,500" followed by
        // a space and the unit or currency.
        NumberFormat formatter = new DecimalFormat("#,###");

        // Type "1": only serial, price and the basic fields stay visible; the price comes from
        // serviceCost and serviceUnit.
        if(job.jobTypeCode.equals("1")){
            installLayout.setVisibility(View.GONE);
            deviceLayout.setVisibility(View.GONE);
            problemsLayout.setVisibility(View.GONE);
            problemImagesLayout.setVisibility(View.GONE);
            commentLayout.setVisibility(View.GONE);
            // serviceCost must be a plain integer string, because Integer.parseInt throws on
            // anything else, such as "1500.00".
            jobPrice = String.valueOf(formatter.format(Integer.parseInt(job.serviceCost))) + " " + job.serviceUnit;
        }else if(job.jobTypeCode.equals("2")){
            installLayout.setVisibility(View.GONE);
            deviceLayout.setVisibility(View.GONE);
            priceLayout.setVisibility(View.GONE);
            commentLayout.setVisibility(View.GONE);
            jobPrice = "0";
        }else if(job.jobTypeCode.equals("4")){
            serialLayout.setVisibility(View.GONE);
            problemsLayout.setVisibility(View.GONE);
            problemImagesLayout.setVisibility(View.GONE);
            jobPrice = String.valueOf(formatter.format(Integer.parseInt(job.installTotal))) + " " + job.currency;
        }else if(job.jobTypeCode.equals("5")){
            serialLayout.setVisibility(View.GONE);
            problemsLayout.setVisibility(View.GONE);
            problemImagesLayout.setVisibility(View.GONE);
            jobPrice = String.valueOf(formatter.format(Integer.parseInt(job.installTotal))) + " " + job.currency;
        }else if(job.jobTypeCode.equals("6")){
            installTitleView.setText("รายการซ่อม");
            problemsLayout.setVisibility(View.GONE);
            problemImagesLayout.setVisibility(View.GONE);
            jobPrice = String.valueOf(formatter.format(Integer.parseInt(job.installTotal))) + " " + job.currency;
        }else{
            installLayout.setVisibility(View.GONE);
            deviceLayout.setVisibility(View.GONE);
            problemsLayout.setVisibility(View.GONE);
            problemImagesLayout.setVisibility(View.GONE);
            commentLayout.setVisibility(View.GONE);
            jobPrice = "0";
        }


        // A null language or any language other than "th" falls back to the English type, status
        // and date fields.
        if(language!=null){
            if(language.equals("th")){
                jobStatus = job.jobTypeTh + " - " + job.jobStatusTh;
                jobAppointment = job.appointmentDateTh + " - " + job.appointmentTime;
            }else{
                jobStatus = job.jobTypeEn + " - " + job.jobStatusEn;
                jobAppointment = job.appointmentDateEn + " - " + job.appointmentTime;
            }

        }else{
            jobStatus = job.jobTypeEn + " - " + job.jobStatusEn;
            jobAppointment = job.appointmentDateEn + " - " + job.appointmentTime;
        }


        // Address on the first line, then sub-district, district and province separated by spaces,
        // for example "12 Main Rd" then "A B C".
        jobAddress = job.address + "\n" + job.subDistrict + " " + job.district + " " + job.province;

        statusView.setText(jobStatus);
        appointmentView.setText(jobAppointment);

        serialView.setText(job.serial);
        // Install rows are added to installListLayout, and device rows are built from the symptom
        // field.
        populateInstallList(job.installList);
        priceView.setText(jobPrice);

        commentView.setText(job.comment);

        populateDeviceList(job.symptom);
        // The same symptom text is also shown raw here, whether or not it parsed as a JSON array.
        problemsView.setText(job.symptom);
        // problemImg holds comma-separated file names; when it is empty, all three photo slots are
        // made invisible but keep their space in the layout.
        if(!job.problemImg.equals("")){
            loadProblemImages(job.problemImg);
        }else{
            problemImage1.setVisibility(View.INVISIBLE);
            problemImage2.setVisibility(View.INVISIBLE);
            problemImage3.setVisibility(View.INVISIBLE);
        }

        addressView.setText(jobAddress);
        distanceView.setText(job.radius);
        // Empty coordinates from the job leave the fallback destination in place.
        if(!job.latitude.equals("")){
            destinationLatitude = job.latitude;
        }
        if(!job.longitude.equals("")){
            destinationLongitude = job.longitude;
        }

        // Launches the marker task from a new thread; the task's onPostExecute then requests the
        // preview map.
        Thread thread = new Thread() {
            @SuppressLint("StaticFieldLeak")
            public void run() {
                new MapLoadTask().execute(pageMapView);
            }
        };
        thread.start();

        // Runs right after the marker task is started, so jobLatLng may still hold its default
        // when the first camera-idle distance is computed.
        setupMap(job);
    }

    // Carries the preview MapView through an AsyncTask. doInBackground only returns it, and
    // onPostExecute asks it for the map and draws the job marker.
    private class MapLoadTask extends AsyncTask<MapView, Void, MapView> {

        MapView mapView;

        public MapLoadTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected MapView doInBackground(MapView... paramnames) {
            // Keeps the view in a field so that onPostExecute's map callback can use it.
            mapView = paramnames[0];
            getActivity().runOnUiThread(new Runnable(){
                @Override
                public void run() {

                }
            });
            return mapView;
        }

        @Override
        protected void onPostExecute(MapView result) {
            // A page that was closed or rebuilt (after a rotation) meanwhile has no activity.
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable(){
                @SuppressLint("LongLogTag")
                @Override
                public void run() {
                    mapView.getMapAsync(new OnMapReadyCallback() {
                        @SuppressLint("LongLogTag")
                        @Override
                        public void onMapReady(GoogleMap googleMap) {

                            // Initializes the Maps SDK with the activity before the returned map
                            // is used.
                            MapsInitializer.initialize(getActivity());
                            previewMap = googleMap;
                            if(previewMap != null){

                                Log.w("JobRecInfo_Dialog_page1_2", "mapView = " + previewMap);
                                // Removes any marker from an earlier binding so that only one job
                                // marker shows.
                                previewMap.clear();

                                // A malformed coordinate string throws here, and no marker is
                                // drawn.
                                Double lat = Double.parseDouble(destinationLatitude);
                                Double lng = Double.parseDouble(destinationLongitude);

                                // Starts from the install icon; only the English type names
                                // "repair", "cleaning" and "repair & cleaning" swap it, so codes
                                // "5", "6" and the rest keep the install icon.
                                int markerIcon = R.drawable.ic_club19_location_install;
                                if(jobInfo.jobTypeEn.equals("repair")){
                                    markerIcon = R.drawable.ic_club19_location_repair;
                                }else if(jobInfo.jobTypeEn.equals("cleaning")){
                                    markerIcon = R.drawable.ic_club19_location_clean;
                                }else if(jobInfo.jobTypeEn.equals("repair & cleaning")){
                                    markerIcon = R.drawable.ic_club19_location_repair_clean;
                                }else if(jobInfo.jobTypeCode.equals("5")){

                                }else if(jobInfo.jobTypeCode.equals("6")){

                                }else{

                                }

                                Bitmap mapBitmap = ((BitmapDrawable)getResources().getDrawable(markerIcon)).getBitmap();
                                // The marker bitmap is scaled to 1 by 1 pixel; the full-size icon
                                // is shown in markImage instead.
                                mapBitmap = Bitmap.createScaledBitmap(mapBitmap, 1, 1, false);

                                LatLng place = new LatLng(lat, lng);
                                // Stored for the distance check in setupMap's camera-idle
                                // listener, which compares the camera target against this point.
                                jobLatLng = new LatLng(lat, lng);

                                // Zoom 14 shows the neighbourhood around the job.
                                previewMap.animateCamera(CameraUpdateFactory.newLatLngZoom(place, 14));
                                MarkerOptions markerOptions = new MarkerOptions();
                                markerOptions.position(place);
                                markerOptions.anchor(0.5f, 0.5f);
                                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(mapBitmap));
                                previewMap.addMarker(markerOptions);

                                markImage.setImageResource(markerIcon);


                                // Without fine or coarse location permission the method stops
                                // here, after the marker and icon are already shown.
                                if ((ContextCompat.checkSelfPermission(appContext,android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(appContext,android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                                    return;
                                }
                                // The preview map never shows the my-location layer; only the map
                                // fragment in setupMap does.
                                previewMap.setMyLocationEnabled(false);
                                previewMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                                    @Override
                                    public void onCameraIdle() {

                                    }
                                });
                            }
                        }
                    });
                }
            });
        }
    }

    // Fallback position, the same point as the default destination. setupMap replaces it with the
    // last known location, and cameraLatLng and jobLatLng start there so that a distance is always
    // computable.
    double currentLatitude = 13.846409;
    double currentLongitude = 100.532950;
    LatLng cameraLatLng = new LatLng(currentLatitude, currentLongitude);
    LatLng jobLatLng = new LatLng(currentLatitude, currentLongitude);

    // Sets up the location map. Each camera stop decides whether JobRecInfo_Dialog2 shows the info
    // buttons, a live check-in button or a grey out-of-range button.
    private void setupMap(final JobRecord job) {
        // A null last location keeps the fallback coordinates.
        Location currentLocation = AccessLoginFirstState.fetchLastLocation();

        if(currentLocation != null){
            currentLatitude = currentLocation.getLatitude();
        }

        if(currentLocation != null){
            currentLongitude = currentLocation.getLongitude();
        }


        Log.e("JobRecInfo_Dialog_page1_2", "mapFragment = " + mapFragment);

        if (mapFragment != null) {


            Log.e("JobRecInfo_Dialog_page1_2", "mapFragment = " + mapFragment);

            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {

                    MapsInitializer.initialize(getActivity());

                    locationMap = googleMap;

                    if (locationMap != null){
                        Log.e("JobRecInfo_Dialog_page1_2", "googleMap = " + locationMap);

                        locationMap.clear();

                        // Zoom 16 centres closely on the user's position or the fallback point.
                        locationMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLatitude, currentLongitude), 16));

                        // Without either location permission, neither the my-location layer nor
                        // the idle listener is installed.
                        if ((ContextCompat.checkSelfPermission(appContext,android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(appContext,android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                            return;
                        }
                        locationMap.setMyLocationEnabled(true);

                        // Fires whenever the camera stops moving, including after the initial
                        // animation and after the user pans.
                        locationMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                            @Override
                            public void onCameraIdle() {
                                Log.e("JobRecInfo_Dialog_page1_2", "googleMap = onCameraIdle");

                                // Dates are compared as yyyyMMdd strings, for example 20240105,
                                // against the day saved by checkIn's onSuccess for this job.
                                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
                                String currentDate = dateFormatter.format(new Date());
                                String checkInDate = AppConfig.getLastCheckInDay(getActivity(), jobId);
                                // Already checked in today: status codes "1" and "6" get the info
                                // buttons, other codes hide them, and the check-in button is
                                // hidden either way.
                                if(checkInDate.equals(currentDate)){
                                    if(job.statusCode.equals("1") || job.statusCode.equals("6")){
                                        JobRecInfo_Dialog2.infoButtonLayout.setVisibility(View.VISIBLE);
                                    }else{
                                        JobRecInfo_Dialog2.infoButtonLayout.setVisibility(View.GONE);
                                    }
                                    JobRecInfo_Dialog2.secondaryButtonText.setVisibility(View.GONE);
                                }else{
                                    // Not yet checked in today: the distance is measured from the
                                    // camera target, not from the device location.
                                    double cameraLatitude = locationMap.getCameraPosition().target.latitude;
                                    double cameraLongitude = locationMap.getCameraPosition().target.longitude;
                                    cameraLatLng = new LatLng(cameraLatitude, cameraLongitude);
                                    // SphericalUtil returns metres along the earth's surface
                                    // between the two points.
                                    distanceMeters = com.google.maps.android.SphericalUtil.computeDistanceBetween(cameraLatLng, jobLatLng);

                                    if (job.statusCode.equals("3") || job.statusCode.equals("7") || job.statusCode.equals("8")){
                                        // For example, 120 m becomes 0.12 km, which is below 0.16
                                        // and enables check-in; 250 m becomes 0.25 km and gives
                                        // the grey button.
                                        double distanceKiloMeters = distanceMeters / 1000;
                                        JobRecInfo_Dialog2.secondaryButtonText.setVisibility(View.VISIBLE);
                                        // Check-in is offered only when the map centre is within 0.16 km of the job
                                        if (distanceKiloMeters < .16){
                                            JobRecInfo_Dialog2.secondaryButtonText.setText(R.string.home_tab_dialog_check_in);
                                            JobRecInfo_Dialog2.secondaryButtonText.setBackgroundResource(R.drawable.bg_btn_report);
                                            JobRecInfo_Dialog2.secondaryButtonText.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    checkIn();
                                                }
                                            });
                                        }else{
                                            // Out of range: the grey style and alternate text are
                                            // applied, and no new click listener is attached here.
                                            JobRecInfo_Dialog2.secondaryButtonText.setText(R.string.home_tab_dialog_check_in2);
                                            JobRecInfo_Dialog2.secondaryButtonText.setBackgroundResource(R.drawable.bg_gray);
                                        }


                                    }else{
                                        if(job.statusCode.equals("1") || job.statusCode.equals("6")){
                                            JobRecInfo_Dialog2.infoButtonLayout.setVisibility(View.VISIBLE);
                                        }else{
                                            JobRecInfo_Dialog2.infoButtonLayout.setVisibility(View.GONE);
                                        }
                                        JobRecInfo_Dialog2.secondaryButtonText.setVisibility(View.GONE);
                                    }

                                    // Clears overlays on the location map after every idle pass in
                                    // this branch.
                                    if (locationMap != null){
                                        locationMap.clear();
                                    }

                                    // Saved so that checkIn sends the camera position from the
                                    // most recent stop.
                                    lastLatitude = cameraLatitude;
                                    lastLongitude = cameraLongitude;
                                }
                            }
                        });

                    }
                }
            });
        }
    }

    // Maps the first three comma-separated names to the three photo slots in order and ignores any
    // further names. With one name, for example "a.jpg", only the first slot loads
    // "problem_img/a.jpg" under AppConfig.imageUrl.
    private void loadProblemImages(String imageNames){
        String[] nameList = imageNames.split(",");

        // Runs once, before any of the download tasks start.
        MainActivity.installCertificateTrust();

        for(int i=0; i<nameList.length; i++){
            if(i==0){
                new ImageLoadTask(problemImage1).execute(AppConfig.imageUrl + "problem_img/"+nameList[i]);
            }else if(i==1){
                new ImageLoadTask(problemImage2).execute(AppConfig.imageUrl + "problem_img/"+nameList[i]);
            }else if(i==2){
                new ImageLoadTask(problemImage3).execute(AppConfig.imageUrl + "problem_img/"+nameList[i]);
            }
        }
    }

    // Downloads one image URL off the UI thread and shows it in its target view, scaled down if
    // either side exceeds 1024 pixels.
    private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
        ImageView target;

        int retryCount = 0;

        public ImageLoadTask(ImageView target) {
            this.target = target;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Any exception from opening or decoding the stream is printed and yields a null
            // bitmap.
            String urlString = params[0]; // URL to call
            Bitmap bmp = null;
            try {
                InputStream iStream = new URL(urlString).openStream();
                bmp = BitmapFactory.decodeStream(iStream);


            } catch (Exception ex) {

                ex.printStackTrace();

            }

            return bmp;
        }

        /**
         * Fits the longer side to 1024 and keeps the aspect ratio: 2048x1536 becomes 1024x768, and
         * 800x3000 becomes 273x1024 after integer division; 600x400 stays the same.
         */
        private Bitmap resizeBitmap(Bitmap bmpi) throws IOException {
            Bitmap bmpo;

            int nw,nh,w,h;
            w = bmpi.getWidth();
            h = bmpi.getHeight();
            Log.i("imgResize1", "Width: " + bmpi.getWidth() + " Height: " + bmpi.getHeight());
            if(w>1024 || h>1024){
                if(w>h){
                    nw = w * 1024 / w;
                    nh = h * 1024 / w;
                }else{
                    nw = w * 1024 / h;
                    nh = h * 1024 / h;
                }
            }else{
                nw = bmpi.getWidth();
                nh = bmpi.getHeight();
            }
            Log.i("imgResize2", "Width: " + nw + " Height: " + nh);
            bmpo  = Bitmap.createScaledBitmap(bmpi , nw, nh, true);
            return bmpo;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A failed download leaves the target view showing whatever it already had.
            if(result==null){
                Log.i("onPostExecute", "result = null");
            }else{
                try{
                    result = resizeBitmap(result);
                }catch(IOException e){
                    e.printStackTrace();
                    result = null;
                }
                target.setImageBitmap(result);
            }
        }
    }

    // Posts the last camera coordinates and the job id through jobApi; an error shows a failure
    // dialog, and nothing is saved locally in that case.
    private void checkIn() {
        Map<String, String> params = new HashMap<>();
        // The doubles become strings through concatenation, so they are sent in Java's default
        // decimal form, for example "13.846409".
        params.put("latitude", new String("" + lastLatitude));
        params.put("longitude", new String("" + lastLongitude));
        params.put("job_id", new String("" + jobId));
        jobApi.checkIn(params, new ApiClient.CheckInCallback() {
            @Override
            public void onError(String message) {
                showMessageDialog("", "เช็คอิน ไม่สำเร็จ");
            }

            // Saving today's date makes the next camera stop take the already-checked-in branch in
            // setupMap.
            @Override
            public void onSuccess() {
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
                String currentDate = dateFormatter.format(new Date());
                AppConfig.saveCheckInDay(getActivity(), jobId, currentDate);
                showCheckInSuccessDialog("", "Check in เรียบร้อยแล้ว");
            }
        });
    }

    // Parses the text as a JSON array of objects with item, note, qt and unit. Each object becomes
    // a row whose name is item and note on two lines; null or empty text adds nothing.
    private void populateDeviceList(String itemList){
        if(itemList!=null){
            if(!itemList.equals("")){
                try {
                    JSONArray itemArray = new JSONArray(itemList);
                    if(itemArray.length()>0){
                        for (int i = 0; i < itemArray.length(); i++) {
                            JSONObject jsonItem = itemArray.getJSONObject(i);

                            String serviceName = this.getJsonString(jsonItem, "item") + "\n" + this.getJsonString(jsonItem, "note");
                            // Quantity and unit are joined with no space, so qt "2" and unit "set"
                            // give "2set"; missing keys become empty strings.
                            String servicePrice = this.getJsonString(jsonItem, "qt") + this.getJsonString(jsonItem, "unit");

                            View packageHeaderLayout = LayoutInflater.from(container.getContext()).inflate(R.layout.club19_joblist_dialog_install_item, container, false);
                            // Device rows use ids from 200 and install rows use ids from 100,
                            // which keeps the two lists apart for up to 100 rows each.
                            packageHeaderLayout.setId(i + 200);
                            TextView nameText = (TextView) packageHeaderLayout.findViewById(R.id.txtInstallList);
                            TextView priceText = (TextView) packageHeaderLayout.findViewById(R.id.txtInstallPrice);
                            nameText.setText(serviceName);
                            // Only job types "5" and "6" show the right-hand value column.
                            if(jobInfo.jobTypeCode.equals("5") || jobInfo.jobTypeCode.equals("6")){
                                priceText.setText(servicePrice);
                            }else{
                                priceText.setText("");
                            }

                            deviceListLayout.addView(packageHeaderLayout);
                        }
                    }
                }catch (JSONException e){
                    // Text that is not a JSON array becomes a single row holding the trimmed raw
                    // text.
                    View packageHeaderLayout = LayoutInflater.from(container.getContext()).inflate(R.layout.club19_joblist_dialog_install_item, container, false);
                    TextView nameText = (TextView) packageHeaderLayout.findViewById(R.id.txtInstallList);
                    nameText.setText(itemList.trim());
                    deviceListLayout.addView(packageHeaderLayout);
                    e.printStackTrace();
                }
            }
        }
    }

    // Builds one row per object in a JSON array of item, cost and unit into installListLayout;
    // null or empty text adds nothing.
    private void populateInstallList(String itemList){
        if(itemList!=null){
            if(!itemList.equals("")){
                try {
                    NumberFormat formatter = new DecimalFormat("#,###");

                    JSONArray itemArray = new JSONArray(itemList);
                    if(itemArray.length()>0){
                        for (int i = 0; i < itemArray.length(); i++) {
                            JSONObject jsonItem = itemArray.getJSONObject(i);

                            String serviceName = this.getJsonString(jsonItem, "item");

                            View packageHeaderLayout = LayoutInflater.from(container.getContext()).inflate(R.layout.club19_joblist_dialog_install_item, container, false);
                            packageHeaderLayout.setId(i + 100);
                            TextView nameText = (TextView) packageHeaderLayout.findViewById(R.id.txtInstallList);
                            TextView priceText = (TextView) packageHeaderLayout.findViewById(R.id.txtInstallPrice);
                            nameText.setText(serviceName);
                            if(jobInfo.jobTypeCode.equals("5") || jobInfo.jobTypeCode.equals("6")){
                                // For types "5" and "6", cost must be an integer string: "3000"
                                // with unit "THB" shows "3,000THB". A missing cost becomes "" and
                                // makes parseInt throw.
                                priceText.setText(formatter.format(Integer.parseInt(this.getJsonString(jsonItem, "cost"))) + this.getJsonString(jsonItem, "unit"));
                            }else{
                                priceText.setText("");
                            }

                            installListLayout.addView(packageHeaderLayout);
                        }
                    }
                }catch (JSONException e){
                    // Text that is not a JSON array becomes a single row with the untrimmed raw
                    // text.
                    View packageHeaderLayout = LayoutInflater.from(container.getContext()).inflate(R.layout.club19_joblist_dialog_install_item, container, false);
                    TextView nameText = (TextView) packageHeaderLayout.findViewById(R.id.txtInstallList);
                    nameText.setText(itemList);
                    installListLayout.addView(packageHeaderLayout);
                    e.printStackTrace();
                }
            }
        }
    }

    // Uses the ApiClient of this package, not the one imported for jobApi. onFailure does nothing,
    // so the page keeps its layout contents, and a null result binds nothing.
    private void loadJobInfo(String jobId) {
        new app.landenor.landenor_denki_club.club_2019.ApiClient().loadJobDetail(jobId, new app.landenor.landenor_denki_club.club_2019.ApiClient.JobDetailCallback() {
            @Override
            public void onFailure(String message) {

            }

            @Override
            public void onSuccess(JobRecord data) {
                // Assigned before bindJobInfo because the list builders and the marker callback
                // read this field.
                jobInfo = data;
                if(jobInfo!=null){
                    bindJobInfo(data);
                }
            }
        });
    }

    // Returns the value as a string, or "" when the key is missing or reading it fails in any way.
    private String getJsonString(JSONObject jSon, String param){
        String iString = "";
        try {
            iString = new String(jSon.getString(param));
        } catch (Exception e) {
        }
        return iString;
    }

    // Factory that puts the job id into the arguments through the one-argument constructor.
    public static JobRecInfoPage1Fragment newInstance(String jobId){
        return new JobRecInfoPage1Fragment(jobId);
    }

    // Same layout as showMessageDialog, but Done also hides both button areas of
    // JobRecInfo_Dialog2 after a successful check-in.
    private void showCheckInSuccessDialog(String header, String message){
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
        TextView tvHeading= new TextView(getActivity());
        TextView messageHeading= new TextView(getActivity());

        tvHeading.setTypeface(null, Typeface.BOLD);
        tvHeading.setGravity(Gravity.CENTER);
        tvHeading.setTextSize(20);
        tvHeading.setPadding(20,20,20,20);

        messageHeading.setGravity(Gravity.CENTER);
        messageHeading.setTextSize(16);
        messageHeading.setPadding(20,20,20,20);

        tvHeading.setText(header);
        messageHeading.setText(message);

        dlgAlert.setCustomTitle(tvHeading);
        dlgAlert.setView(messageHeading);
        dlgAlert.setPositiveButton("Done",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        JobRecInfo_Dialog2.infoButtonLayout.setVisibility(View.GONE);
                        JobRecInfo_Dialog2.secondaryButtonText.setVisibility(View.GONE);
                    }
                });
        dlgAlert.setCancelable(false);
        dlgAlert.create();
        dlgAlert.show();
    }

    // The current enlarged-image dialog, kept so that its exit button can dismiss it.
    AlertDialog imageDialog;
    Bitmap enlargedImage;

    // Opens a non-cancelable dialog with the given bitmap, or does nothing when it is null; the
    // bitmap is kept in a field for the UI-thread runnable.
    private void showEnlargedImage(Bitmap image) {
        enlargedImage = image;
        if (image != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    LayoutInflater inflater = getLayoutInflater();
                    View promptView = inflater.inflate(R.layout.club19_joblist_dialog_imgview, null);
                    ImageView imgView = (ImageView) promptView.findViewById(R.id.imgView);
                    ImageButton exitButton = (ImageButton) promptView.findViewById(R.id.imBtnExit);

                    imgView.setImageBitmap(enlargedImage);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setView(promptView);
                    builder.setCancelable(false);

                    exitButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(imageDialog!=null){
                                imageDialog.dismiss();
                            }
                        }
                    });

                    // Assigned before show, so the exit button's listener finds the dialog when it
                    // is tapped.
                    imageDialog = builder.create();
                    imageDialog.show();
                }
            });
        }
    }

    @SuppressLint("MissingPermission")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the page without attaching it; the parent container is kept for inflating list
        // rows later.
        View root_layout = inflater.inflate(R.layout.club19_joblist_dialog_page1, container, false);
        // Reads the id from the arguments so that a rebuilt fragment, whose jobId field is empty,
        // still gets it.
        jobId = getArguments().getString("job_id");
        appContext = this.getActivity().getApplicationContext();
        this.container = container;
        // Only the language code, for example "th" or "en", is used in bindJobInfo.
        language = this.getActivity().getResources().getConfiguration().locale.getLanguage();
        rootLayout = (LinearLayout) root_layout.findViewById(R.id.club19_joblist_dialog_page1);
        // Client used only by checkIn; loading job details uses a separate client in loadJobInfo.
        jobApi = new ApiClient();

        statusView = (TextView) root_layout.findViewById(R.id.txtJobStatus);
        appointmentView = (TextView) root_layout.findViewById(R.id.txtAppointment);
        serialView = (TextView) root_layout.findViewById(R.id.txtSerial);
        priceView = (TextView) root_layout.findViewById(R.id.txtPrice);
        problemsView = (TextView) root_layout.findViewById(R.id.txtProblems);
        commentView = (TextView) root_layout.findViewById(R.id.txtComment);
        addressView = (TextView) root_layout.findViewById(R.id.txtAddress);
        distanceView = (TextView) root_layout.findViewById(R.id.txtDistant);
        installTitleView = (TextView) root_layout.findViewById(R.id.txtInstallTitle);
        serialLayout = (LinearLayout) root_layout.findViewById(R.id.layoutSerial);
        installLayout = (LinearLayout) root_layout.findViewById(R.id.layoutInstall);
        installListLayout = (LinearLayout) root_layout.findViewById(R.id.layoutInstallList);
        deviceLayout = (LinearLayout) root_layout.findViewById(R.id.layoutDevice);
        deviceListLayout = (LinearLayout) root_layout.findViewById(R.id.layoutDeviceList);
        priceLayout = (LinearLayout) root_layout.findViewById(R.id.layoutPrice);
        problemsLayout = (LinearLayout) root_layout.findViewById(R.id.layoutProblems);
        problemImagesLayout = (LinearLayout) root_layout.findViewById(R.id.layoutProblemsImg);
        commentLayout = (LinearLayout) root_layout.findViewById(R.id.layoutComment);
        problemImage1 = (ImageView) root_layout.findViewById(R.id.imgViewProblem1);
        problemImage2 = (ImageView) root_layout.findViewById(R.id.imgViewProblem2);
        problemImage3 = (ImageView) root_layout.findViewById(R.id.imgViewProblem3);
        markImage = (ImageView) root_layout.findViewById(R.id.imgMark);

        // The preview map is made non-interactive, and MapView needs its lifecycle calls
        // forwarded, starting with onCreate here.
        pageMapView = (MapView) root_layout.findViewById(R.id.mapView);
        pageMapView.invalidate();
        pageMapView.setEnabled(false);
        pageMapView.setClickable(false);
        pageMapView.onCreate(savedInstanceState);

        FragmentManager fm = getChildFragmentManager();
        // The map fragment must be declared in this page's layout, because it is looked up in the
        // child fragment manager.
        mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.google_map);

        // Loading runs after every view field is assigned, because bindJobInfo uses all of them.
        loadJobInfo(jobId);

        // Each photo slot opens its currently shown bitmap in the enlarged-image dialog.
        problemImage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bitmap largeBmp = ((BitmapDrawable)problemImage1.getDrawable()).getBitmap();
                showEnlargedImage(largeBmp);
            }
        });
        problemImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bitmap largeBmp = ((BitmapDrawable)problemImage2.getDrawable()).getBitmap();
                showEnlargedImage(largeBmp);
            }
        });
        problemImage3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bitmap largeBmp = ((BitmapDrawable)problemImage3.getDrawable()).getBitmap();
                showEnlargedImage(largeBmp);
            }
        });

        return root_layout;
    }

    // Tears down the preview MapView together with this fragment's view.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Do not forget to add this
        pageMapView.onDestroy();
    }

    // Resumes the preview MapView before the fragment itself resumes.
    @Override
    public void onResume() {
        pageMapView.onResume();
        super.onResume();
    }
}
