/*
 * Shows one job in a dialog-style screen and lets the user accept or dismiss it. onCreate gets the
 * ScheduleItem from the JOB_ID extra through JobParcel and binds the views and one shared click
 * listener. It then starts MapLoadTask to set up the MapView and fills the text views through
 * showJobDetails. Accepting passes the job to TechJobService; on success the schedule tab is
 * opened with the job's id and type, and this screen closes. The job's latitude and longitude
 * strings feed both the map marker and the geocoded address line.
 */
package app.landenor.landenor_denki_club;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.landenor.libs.AppState.ScheduleItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

public class Notification_Dialog extends Activity {

    /**
     * Set in onCreate to the application context. It is only read by the map callback for its
     * location permission checks.
     */
    private Context context;

    /**
     * Stays null until onMapReady delivers the map.
     */
    private GoogleMap googleMap;
    private MapView mapView;

    Double latitude ,longitude ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.notification_dialog2);

        // The job arrives as a JobParcel under the JOB_ID key. See JobParcel for how the key
        // becomes a ScheduleItem.
        Bundle b = getIntent().getExtras();
        String bundle = "bundle = Null" ;
        if(b != null){
            // The JobParcel is rebuilt through CREATOR, which looks the job up in the static
            // table. Reading the same parcel a second time yields the same job.
            JobParcel job = (JobParcel) b.getParcelable("JOB_ID");
            jobData = job.getJob();
            bundle = "bundle = " + bundleLabel;
        }

        Log.i("Notification_Dialog",bundle);

        // Must be set before the map callback can run, because that callback checks permissions
        // against it.
        this.context = getApplicationContext();
        this.jobService = new TechJobService();

        exitButton = this.findViewById(R.id.btnNotiExit);
        acceptButton = this.findViewById(R.id.btnAccept);
        cancelButton = this.findViewById(R.id.btnCancel);

        titleText = this.findViewById(R.id.txtTitle);
        userNameText = this.findViewById(R.id.txtUserName);
        timeText = this.findViewById(R.id.txtTime);
        airText = this.findViewById(R.id.txtAir);
        repairTitleText = this.findViewById(R.id.txtRepairTitle);
        repairText= this.findViewById(R.id.txtRepair);
        addressText= this.findViewById(R.id.txtAddress);

        typeIcon = this.findViewById(R.id.imgType);

        mapView = (MapView) this.findViewById(R.id.mapView);

        mapView.invalidate();
        // Disabled and not clickable, so the map only displays the job location and takes no
        // gestures.
        mapView.setEnabled(false);
        mapView.setClickable(false);


        // One listener serves all three buttons and dispatches on the view id.
        exitButton.setOnClickListener(clickListener);
        acceptButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);

        // The task is started from a new thread, but each MapView call inside it is posted back to
        // the UI thread.
        Thread t = new Thread() {
            public void run() {
                new MapLoadTask().execute(mapView);
            }
        };
        t.start();

        // Runs on the UI thread right after map loading is started and does not wait for it. This
        // includes the blocking Geocoder lookup.
        this.showJobDetails();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // MapView needs its host's lifecycle forwarded. Pause and destroy reach the map before
        // super so it shuts down while the activity is still intact.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    private ImageButton exitButton ;
    private Button acceptButton ;
    private Button cancelButton ;

    private TextView titleText ;
    private TextView userNameText;
    private TextView timeText;
    private TextView airText;
    private TextView repairTitleText;
    private TextView repairText;
    private TextView addressText;

    private ImageView typeIcon ;

    /**
     * Exit and Cancel both just finish, without contacting the service, so the job stays
     * unaccepted.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            switch (view.getId()){

                case R.id.btnNotiExit: {
                    finish();
                    break;
                }
                case R.id.btnOpenMap: {
                    openMap();
                    break;
                }
                case R.id.btnCancel: {
                    finish();
                    break;
                }
                case R.id.btnAccept: {
                    // The dialog stays open while the request runs. The schedule tab is opened
                    // and this dialog closed from the success callback.
                    acceptJob(jobData);
                    break;
                }
                default:
                    break;
            }

        }
    };

    private TechJobService jobService;
    private ScheduleItem jobData;

    private String bundleLabel ;

    /**
     * The listener callbacks are wrapped in runOnUiThread because the Toast and the navigation
     * must run on the UI thread. On error only a Toast is shown, and the dialog stays open for
     * another try.
     */
    private void acceptJob(ScheduleItem job) {

        jobService.acceptJob(job, new TechJobService.AcceptJobListener() {
            @Override
            public void onError(final String message) {
                Log.i("DIALOG",message);
                Notification_Dialog.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Notification_Dialog.this, message, Toast.LENGTH_LONG).show();
                    }
                });
            }
            @Override
            public void onSuccess() {

                Notification_Dialog.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("DIALOG", "Success");
                        // Reads jobData rather than the job parameter. The button handler passes
                        // jobData, so both refer to the same item.
                        openScheduleTab(jobData.id,jobData.typeCode);
                        finish();
                    }
                });

            }
        });
    }

    /**
     * ScheduleTab reads these two extras into its static acceptJobId and acceptJobType.
     */
    private void openScheduleTab(String job,String type) {
        Intent i = new Intent(this , ScheduleTab.class);
        i.putExtra("ACCEPT_JOB_ID",job);
        i.putExtra("ACCEPT_JOB_TYPE",type);

        startActivity(i);
    }

    /**
     * Builds a Google Maps directions URL from a fixed start point to the latitude and longitude
     * fields. ACTION_VIEW lets the system choose a maps app or a browser to open it.
     */
    private void openMap() {

        Intent navigation = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?saddr=13.846409,100.53295" + "&daddr=" + latitude + "," + longitude));
        startActivity(navigation);

    }

    /**
     * Fills the time, serials, type and address views from jobData, which must be set and hold
     * numeric latitude and longitude strings. Double.parseDouble throws on anything else, and
     * nothing here catches it.
     */
    private void showJobDetails() {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy  HH:mm:00");

        Date date ;
        try {
            // The stored time is read as GMT, and format, which has no zone set, prints it in the
            // device's default zone. If parsing fails, the time text is left as the layout had it.
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            date = formatter.parse(jobData.appointmentDateTime);
            String reportDate = format.format(date);
            timeText.setText(new String(reportDate));
        }catch (Exception e){

        }

        String serialsJson = "";
        try {
            // serials holds a JSON array string. For example, ["A1","B2"] builds ",A1,B2", and the
            // first character is then cut to give "A1,B2". A JSON error is logged, and whatever
            // was built up to that point is shown.
            JSONArray serialsArray = new JSONArray(jobData.serials);
            for (int i = 0 ; i < serialsArray.length() ; i++){
                serialsJson += "," + serialsArray.getString(i);
            }
            // Drop the leading separator
            if (!serialsJson.isEmpty()) {
                serialsJson = serialsJson.substring(1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        airText.setText(serialsJson);


        // Types "1", "2" and "3" are clearing, repair and install. Only repair shows the job's own
        // symptom text. Any other type leaves the title unchanged and shows "-".
        if (jobData.typeCode.equals("1")) {
           titleText.setText(getString(R.string.jobs_clearing));
           repairText.setText(getString(R.string.jobs_clearing));
           typeIcon.setImageResource(R.drawable.ic_clean);

        } else if (jobData.typeCode.equals("2")) {
            titleText.setText(getString(R.string.jobs_repair));
            repairText.setText(jobData.symptom);
            typeIcon.setImageResource(R.drawable.ic_repair);

        } else if (jobData.typeCode.equals("3")) {
            titleText.setText(getString(R.string.jobs_install));
            repairText.setText(getString(R.string.jobs_install));
            typeIcon.setImageResource(R.drawable.ic_install);

        } else {
            repairText.setText("-");
        }

        String address = "";

        // Reverse geocoding runs synchronously on the UI thread.
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());

        Double lat = Double.parseDouble(jobData.latitude);
        Double lng = Double.parseDouble(jobData.longitude);

        List<Address> addresses = null;
        try {
            // Asks for at most one result. An IOException is logged and leaves address empty, so
            // the view shows an empty string.
            addresses = geocoder.getFromLocation(lat, lng, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (addresses != null && addresses.size() > 0) {
            // Only the first address line is shown on screen.
            address = addresses.get(0).getAddressLine(0);
            String city = addresses.get(0).getLocality();
            String state = addresses.get(0).getAdminArea();
            String country = addresses.get(0).getCountryName();
            String postalCode = addresses.get(0).getPostalCode();
            String knownName = addresses.get(0).getFeatureName(); // Only if available else return NULL
        }

        addressText.setText(address);

    }

    /**
     * doInBackground posts mapView.onCreate(null) to the UI thread. That post is queued on the
     * main looper before onPostExecute is delivered, so onCreate runs before getMapAsync, as
     * MapView requires.
     */
    private class MapLoadTask extends AsyncTask<MapView, Void, MapView> {

        /**
         * Holds the MapView passed to execute. It shadows the activity's field of the same name.
         */
        MapView mapView;

        public MapLoadTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected MapView doInBackground(MapView... params) {
            mapView = params[0];
            Notification_Dialog.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mapView.onCreate(null);
                }
            });
            return mapView;
        }

        @Override
        protected void onPostExecute(MapView result) {
            Notification_Dialog.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mapView.getMapAsync(new OnMapReadyCallback() {

                        @SuppressLint("LongLogTag")
                        @Override
                        public void onMapReady(final GoogleMap map) {

                            googleMap = map;

                            if (googleMap != null) {
                                android.util.Log.w("ManagementLocation_Fragment", "googleMap = " + map);

                                // The marker waits for the map to finish loading. The map is
                                // cleared first, then the icon is scaled to 64 by 64 pixels and
                                // the camera zooms to level 15 on the job location.
                                map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

                                    @Override
                                    public void onMapLoaded() {

                                        android.util.Log.e("ManagementLocation_Fragment", "googleMap = onMapLoaded");

                                        map.clear();

                                        Double lat = Double.parseDouble(jobData.latitude) ;
                                        Double lng = Double.parseDouble(jobData.longitude);

                                        BitmapDrawable bitmapdraw = (BitmapDrawable)getResources().getDrawable(R.drawable.ic_schedule_marker);
                                        Bitmap b = bitmapdraw.getBitmap();
                                        Bitmap smallMarker = Bitmap.createScaledBitmap(b, 64, 64, false);

                                        LatLng latlng = new LatLng(lat, lng);
                                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 15));
                                        MarkerOptions marker = new MarkerOptions();
                                        marker.position(latlng);
                                        marker.title("Current Position");
                                        marker.icon(BitmapDescriptorFactory.fromBitmap(smallMarker));
                                        map.addMarker(marker);

                                    }
                                });

                                // The my-location layer needs fine or coarse location, and
                                // setMyLocationEnabled throws a SecurityException without it. If
                                // neither permission is granted, the method returns before that
                                // call.
                                if ( ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context,Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    return;
                                }
                                googleMap.setMyLocationEnabled(true);
                            }


                        }
                    });

                }
            });
        }
    }

    // Hands the job over in-process: the parcel only carries a key into pendingJobs.
    public static class JobParcel implements Parcelable {
        private ScheduleItem job ;
        /**
         * Static, so all JobParcel instances share it. The key written to the parcel is looked up
         * here, so a parcel read in another process finds an empty table.
         */
        private static Hashtable<Long, ScheduleItem> pendingJobs =
                new Hashtable<Long, ScheduleItem>();
        public static final Parcelable.Creator<JobParcel> CREATOR =
                new Parcelable.Creator<JobParcel>() {
                    public JobParcel createFromParcel(Parcel in) {
                        return new JobParcel(in);
                    }

                    public JobParcel[] newArray(int size) {
                        return new JobParcel[size];
                    }
                };

        /**
         * Used by the sender. The job is held directly until writeToParcel stores it.
         */
        public JobParcel(ScheduleItem job) {
            this.job = job;
        }

        /**
         * The entry stays in the table, so a second read of the same key returns the same job.
         */
        private synchronized ScheduleItem takeJob(long id) {
            return pendingJobs.get(Long.valueOf(id));
        }

        /**
         * Used by CREATOR on the receiving side. It resolves the job from the key alone.
         */
        public JobParcel(Parcel in) {
            readJob(in);
        }

        private synchronized void storeJob(long key , ScheduleItem value) {
            pendingJobs.put(key, value);
        }
        private void readJob(Parcel in) {
            // Hashtable.get returns null for an unknown key, so getJob then returns null.
            job = takeJob(in.readLong());
        }

        ScheduleItem getJob() {
            return job;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The key is the milliseconds since boot at the moment of writing. It is written to
            // the parcel first and then mapped to this parcel's job in the table.
            long key = SystemClock.elapsedRealtime();
            dest.writeLong(key);
            storeJob(key ,  this.job);
        }
    }

}
