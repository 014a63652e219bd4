/*
 * Hosts the main pager of jobs and ties it to job lookups, the online status call and location
 * updates. In onCreate it reads a pending job id from the "my_prefs" preferences and, if there is
 * one, loads the job and opens Notification_Dialog for it. Several fields are static and shared:
 * fetchJob works only after onCreate has set jobHelper and appContext. Location updates arrive
 * once the Google API client connects, and each one is written to "my_prefs" as text. The client
 * connects in onStart and disconnects in onStop and onDestroy.
 */
package app.landenor.landenor_denki_club;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.landenor.libs.AppState.ScheduleItem;
import app.landenor.ui_lib.VerticalViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class ClubPager extends FragmentActivity
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences prefs;

    private JobPagerAdapter pagerAdapter;
    /**
     * Static so other classes can reach the pager; it holds the view from the newest onCreate.
     */
    public static VerticalViewPager pager;
    public static FragmentManager fragmentManager;
    private static FragmentTransaction transaction;
    /**
     * The application context is used so the static helpers below can start activities without
     * holding this activity.
     */
    private static Context appContext;

    String tag = "ClubPager";

    /**
     * Set in onCreate, and fetchJob and setOnlineStatus need it set before they run.
     */
    private static TechJobService jobHelper;
    /*
     *  Notification
     */
    private int notiFlag;
    private String jobId;
    private String lastNotifiedId = "";

    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private Location lastLocation;
    private Double latitude;
    private Double longitude;
    /*
     * Method : fetch job detail and show it
     */
    public static void fetchJob(final String jobId) {
        // The lookup reports back through the listener, so the dialog opens after this method has
        // returned and the log below runs first.
        jobHelper.loadJobDetail(jobId, new TechJobService.JobDetailListener() {
            @Override
            public void onSuccess(final ScheduleItem job) {
                Log.i( "FIRE_BASE", "onRetrieveJobSuccess " + jobId);
                ClubPager.showNotification(job);
            }

            @Override
            public void onError(String message) {
                Log.i( "FIRE_BASE" , "OnRetrieveJobFailed " + message);
            }
        });

        Log.i( "FIRE_BASE" , "JOB ID = " + jobId);
    }

    /*
     * Method :
     *  show the notification dialog for the job.
     */
    private static void showNotification(final ScheduleItem jobItem) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the dialog is started from the application
        // context, not from an activity.
        Intent dialog = new Intent(appContext, Notification_Dialog.class);

        dialog.putExtra("JOB_ID", new Notification_Dialog.JobParcel(jobItem));
        dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(dialog);
    }

    /*
     * Method :
     *  set the technician's online status.
     */
    private void setOnlineStatus() {
        // Sends status 1 with the stored token; a failure is ignored.
        jobHelper.updateOnlineStatus(AppConfig.appState.token, 1, new TechJobService.OnlineStatusListener() {
            @Override
            public void onSuccess() {
                Log.i("ACCOUNT_LOG", "ONLINE STATUS SUCCESS");
            }
            @Override
            public void onError(String message) {}
        });
    }

    protected synchronized void buildApiClient() {
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        apiClient.connect();
    }

    /**
     * Asks for an update about every 1000 ms, but only when fine location permission has been
     * granted; otherwise no updates arrive.
     */
    @Override
    public void onConnected(Bundle bundle) {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_viewpager);

        pagerAdapter = new JobPagerAdapter(getSupportFragmentManager());

        // Stored in the static fields so fetchJob and showNotification can work from static code.
        appContext = getApplicationContext();
        fragmentManager = getSupportFragmentManager();
        transaction = fragmentManager.beginTransaction();

        pager = (VerticalViewPager) findViewById(R.id.pagerControl);
        pager.setAdapter(pagerAdapter);

        jobHelper = new TechJobService();

        // Mode 0 is private mode, and these preferences also receive the location written by
        // onLocationChanged.
        prefs = getSharedPreferences("my_prefs", 0);
        /*
         * Notification check key
         */
        notiFlag = prefs.getInt("noti", 0);

        // An absent or empty "job_id" means there is no pending job to show.
        jobId = prefs.getString("job_id", "");

        Log.i(tag, "noti job_id: = " + jobId);

        // The dialog only opens when a job id was saved.
        if (!jobId.equals("")) {
            fetchJob(jobId);

            Log.i("LOG_TAG ", "noti value: " + jobId);
        }

        setOnlineStatus();

        // Builds and connects the location client; onStart also calls connect on it.
        buildApiClient();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.w(tag, "onDestroy");

        if (apiClient.isConnected()) {
            apiClient.disconnect();
            Log.e(tag, "ManagementLocation disconnect");
        }

    }

    /**
     * Stores each fix as text under "curr_lat" and "curr_lon", replacing the previous one.
     */
    @Override
    public void onLocationChanged(Location location) {

        lastLocation = location;

        Log.i(tag, "onLocationChanged");

        latitude = location.getLatitude();
        longitude = location.getLongitude();

        prefsEditor = prefs.edit();
        prefsEditor.putString("curr_lat", "" + latitude);
        prefsEditor.putString("curr_lon", "" + longitude);

        // commit writes to disk before it returns, so the values are saved when this method ends.
        prefsEditor.commit();
        Log.i(tag, "SharedPreferences " + latitude + "  || " + longitude);

    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.w(tag, "onPause");
    }

    /**
     * If either logout flag is set, both are reset and this screen closes.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        Log.w(tag, "onRestart");

        SessionPrefs sessionPrefs =  new SessionPrefs(getApplicationContext());

        if(sessionPrefs.isLoggedOut() || AppConfig.appState.isLoggedOut) {
            sessionPrefs.setLoggedOut(false);
            AppConfig.appState.isLoggedOut = false;
            this.finish();
        }

        fragmentManager = getSupportFragmentManager();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Nothing is written to outState here.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onStart() {
        super.onStart();

        apiClient.connect();
    }

    /**
     * Location updates stop while the screen is hidden and start again with the connect in
     * onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        Log.w(tag, "onStop");

        fragmentManager = getSupportFragmentManager();

        if (apiClient.isConnected()) {
            apiClient.disconnect();
            Log.e(tag, "ManagementLocation disconnect");
        }

    }
}
