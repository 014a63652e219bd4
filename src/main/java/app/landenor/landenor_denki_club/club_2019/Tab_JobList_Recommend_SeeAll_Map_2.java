/*
 * Shows a full-screen map that centres on the device's last known location, shades a circle around
 * it and places one marker per job in AppConfig.session.recommendJobs. onCreate adds a
 * SupportMapFragment and asks it for the map. onMapReady keeps the map and, if a location
 * permission is granted, requests the last location; on success initMapCamera moves the camera,
 * draws the circle and adds the markers. Tapping a marker's info window opens the job detail
 * screen for a result, and an "ACCEPT" answer removes that marker. That answer is returned to the
 * caller in the "result" extra when the screen closes by the exit button or back.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.landenor.libs.AirDataHolder;
import app.landenor.libs.UserSession;
import app.landenor.landenor_denki_club.AppConfig;
import app.landenor.landenor_denki_club.R;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Hashtable;

@SuppressLint("LongLogTag")
public class Tab_JobList_Recommend_SeeAll_Map_2 extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Null until onMapReady runs. drawRadiusCircle, addJobMarkers and initMapCamera each check it
     * before drawing.
     */
    public GoogleMap googleMap;

    private final String logTag = "Tab_JobList_Recommend_SeeAll_Map";
    /**
     * Stays "" unless a job is accepted in the detail screen. It then becomes "ACCEPT" and is sent
     * back by finishWithResult.
     */
    private String resultCode = "";
    Context appContext;
    private ImageButton mapExitButton;
    private SupportMapFragment mapFragment;

    /**
     * The current pair starts equal to the default pair. It is overwritten by the last known
     * location just before initMapCamera runs.
     */
    double currentLatitude = 13.846409;
    double currentLongitude = 100.53295;
    double defaultLatitude = 13.846409;
    double defaultLongitude = 100.53295;
    /**
     * Set to 10000 in onCreate and read by drawRadiusCircle as the circle radius in metres.
     */
    private int radiusMeters;

    private Handler handler = new Handler();
    private AirDataHolder locationHelper = new AirDataHolder();

    /**
     * markersById maps jobId to its marker so onActivityResult can take an accepted job off the
     * map. iconResById keeps each job's drawable so the click and close listeners can rescale the
     * same icon.
     */
    private Hashtable<String, Marker> markersById = new Hashtable<String, Marker>();
    private Hashtable<String, Integer> iconResById = new Hashtable<String, Integer>();
    /**
     * Overwritten for every job inside the addJobMarkers loop; only its value during that
     * iteration matters.
     */
    int markerIconRes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        // Removing the translucent flag and letting the window draw bar backgrounds lets
        // setStatusBarColor below take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            window.setStatusBarColor(ContextCompat.getColor(this.getApplicationContext(), R.color.club19_main_status_bar));
        }

        this.setContentView(R.layout.club19_joblist_jobrecommand_seeall_map);
        appContext = this.getApplicationContext();

        // 10km
        radiusMeters = 10000;

        // close button
        mapExitButton = (ImageButton) findViewById(R.id.imgBtnMapExit);
        mapExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithResult();
            }
        });

        // The map fragment is created here and placed in the fgmGeofenceMap container. getMapAsync
        // later calls onMapReady on this activity.
        mapFragment = SupportMapFragment.newInstance();
        getSupportFragmentManager()
            .beginTransaction()
            .add(R.id.fgmGeofenceMap, mapFragment)
            .commit();

        mapFragment.getMapAsync(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        // The map is stored and the location request is started from the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                googleMap = map;

                // Either fine or coarse permission is enough. With neither, nothing else happens:
                // no camera move, circle or markers.
                if (ContextCompat.checkSelfPermission(Tab_JobList_Recommend_SeeAll_Map_2.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(Tab_JobList_Recommend_SeeAll_Map_2.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    FusedLocationProviderClient fusedLocationProviderClient;
                    fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(Tab_JobList_Recommend_SeeAll_Map_2.this);

                    if (fusedLocationProviderClient != null) {
                        // getLastLocation can deliver null, for example when no fix is cached. The
                        // null check then skips initMapCamera, so no markers are shown.
                        fusedLocationProviderClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                Log.e(logTag, "OnSuccessListener<Location> onSuccess");
                                if (location != null) {
                                    // Logic to handle location object
                                    currentLatitude = location.getLatitude();
                                    currentLongitude = location.getLongitude();

                                    // Zoom
                                    initMapCamera();

                                }
                            }
                        });
                    } else {
                        Log.e(logTag, "checkLocationSettings");
                    }
                }

            }
        });
    }

    /**
     * Draws one circle of radiusMeters (10000 m) around the given point. The stroke colour has
     * alpha 00, so only the tinted fill is visible.
     */
    private void drawRadiusCircle(double iLat, double iLong) {
        if (googleMap != null) {
            googleMap.addCircle(new CircleOptions()
                    .center(new LatLng(iLat, iLong))
                    .radius(radiusMeters)
                    .strokeColor(Color.parseColor("#00ffffff"))
                    .fillColor(Color.parseColor("#26008BF1")));
        }
    }

    /**
     * Adds one marker per entry of AppConfig.session.recommendJobs. Clearing markersById does not take
     * markers off the map, so each call adds a full new set.
     */
    private void addJobMarkers() {
        if (googleMap != null) {
            markersById.clear();
            for (int i = 0; i < AppConfig.session.recommendJobs.size(); i++) {
                UserSession.JobInfo jobInfo = AppConfig.session.recommendJobs.get(i);

                // The type strings must match exactly, including case. Any other value, such as
                // "Repair", falls through to the install icon.
                if (jobInfo.jobTypeEn.equals("repair")) {
                    markerIconRes = R.drawable.ic_club19_location_repair;
                } else if (jobInfo.jobTypeEn.equals("cleaning")) {
                    markerIconRes = R.drawable.ic_club19_location_clean;
                } else if (jobInfo.jobTypeEn.equals("repair & cleaning")) {
                    markerIconRes = R.drawable.ic_club19_location_repair_clean;
                } else {
                    markerIconRes = R.drawable.ic_club19_location_install;
                }
                // Every marker is drawn at 100x120 px; the click listener redraws a tapped one at
                // 140x166.
                Bitmap imageBitmap = ((BitmapDrawable) getResources().getDrawable(markerIconRes)).getBitmap();
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(imageBitmap, 100, 120, false);

                // The job's coordinates arrive as strings. A value Double.parseDouble cannot read
                // throws NumberFormatException and stops the loop.
                LatLng latLng = new LatLng(Double.parseDouble(jobInfo.latitude), Double.parseDouble(jobInfo.longitude));
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latLng);
                // Anchoring at (0.5, 1) puts the bottom centre of the pin image on the job's
                // position.
                markerOptions.anchor(0.5f, 1f);
                markerOptions.title(jobInfo.name + " " + jobInfo.lastName);
                markerOptions.snippet(jobInfo.snippet);
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(resizedBitmap));

                Marker marker = googleMap.addMarker(markerOptions);
                // The jobId tag is how every listener below finds the job behind a marker, through
                // getTag().toString().
                marker.setTag(jobInfo.jobId);
                markersById.put(jobInfo.jobId, marker);
                iconResById.put(jobInfo.jobId, markerIconRes);

            }
            // These listeners are set on the map itself, so each call to addJobMarkers replaces
            // the ones set before.
            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Enlarges the tapped marker to 140x166. Returning false keeps the map's
                    // default handling, which centres the marker and opens its info window.
                    Bitmap imageBitmap = ((BitmapDrawable) getResources().getDrawable(iconResById.get(marker.getTag().toString()))).getBitmap();
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(imageBitmap, 140, 166, false);
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(resizedBitmap));

                    return false;
                }
            });
            googleMap.setOnInfoWindowCloseListener(new GoogleMap.OnInfoWindowCloseListener() {
                @Override
                public void onInfoWindowClose(Marker marker) {
                    // Shrinks the marker back to 100x120 once its info window closes, undoing the
                    // enlargement from the click listener.
                    Bitmap imageBitmap = ((BitmapDrawable) getResources().getDrawable(iconResById.get(marker.getTag().toString()))).getBitmap();
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(imageBitmap, 100, 120, false);
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(resizedBitmap));
                }
            });
            googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    String jobId = marker.getTag().toString();
                    openJobDetail(jobId);
                }
            });
        }
    }

    /**
     * Request code 1 is the value onActivityResult checks for. JOB_TYPE is always sent as "1" from
     * this screen.
     */
    private void openJobDetail(String jobId) {
        Intent intent = new Intent(this.appContext, JobRecInfo_Dialog2.class);
        intent.putExtra("JOB_ID", jobId);
        intent.putExtra("JOB_TYPE", "1");
        startActivityForResult(intent, 1);
    }

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an "ACCEPT" answer changes anything. The marker is removed from the map and from
        // markersById, and resultCode is kept for finishWithResult.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String result = data.getStringExtra("result");
            String jobId = data.getStringExtra("job_id");
            if (result.equals("ACCEPT")) {
                this.resultCode = "ACCEPT";
                markersById.get(jobId).remove();
                markersById.remove(jobId);
            }
        }
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    /**
     * Reuses the launching intent to carry "result" back. It always reports RESULT_OK, even when
     * resultCode is still "".
     */
    private void finishWithResult() {
        Intent intent = getIntent();
        intent.putExtra("result", this.resultCode);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Zooms to level 11.5 on the current coordinates, then draws the circle and the markers before
     * the permission check, so both appear even if the method returns early.
     */
    private void initMapCamera() {
        if (googleMap != null) {
            Log.w(logTag, "googleMap = " + googleMap);
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLatitude, currentLongitude), 11.5f));

            drawRadiusCircle(currentLatitude, currentLongitude);
            addJobMarkers();

            // The map's own location layer needs a granted permission. Without one, the method
            // returns before enabling the blue dot and before setting the camera-idle listener.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            googleMap.setMyLocationEnabled(true);
            googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    double lat = googleMap.getCameraPosition().target.latitude;
                    double lon = googleMap.getCameraPosition().target.longitude;
                }
            });
        }
    }
}
