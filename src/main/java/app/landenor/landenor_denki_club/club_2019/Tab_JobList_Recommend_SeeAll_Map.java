/*
 * Shows the recommended jobs from the shared session list as markers on a Google Map centred on
 * the device's last known location. onCreate builds a GoogleApiClient, a location request and a
 * settings request; onStart connects the client, and onConnected, if a location permission is
 * granted, reads the last location and calls loadMap. Once the map has loaded it is cleared, the
 * camera zooms to the location, a 10 km circle is drawn and addJobMarkers adds one marker per job.
 * Two tables tie markers to job ids and to icon resources so that tapping enlarges a marker,
 * closing its info window shrinks it back, and accepting a job in the detail dialog removes its
 * marker. finishWithResult returns "ACCEPT" to the caller once any job was accepted here.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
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

import app.landenor.landenor_denki_club.R;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.Hashtable;

@SuppressLint("LongLogTag")
public class Tab_JobList_Recommend_SeeAll_Map extends FragmentActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        ResultCallback<Status> {

    Context context;

    private ImageButton exitButton;
    private SupportMapFragment mapFragment;
    public GoogleMap googleMap;

    /**
     * Circle radius in metres, set to 10000 (10 km) in onCreate and read by addRadiusCircle.
     */
    private int radius;

    protected GoogleApiClient googleApiClient;
    protected LocationRequest locationRequest;
    protected LocationSettingsRequest locationSettingsRequest;

    /**
     * Default coordinates that the last known location overwrites in onConnected; loadMap reads
     * these two fields for the camera target and the circle centre.
     */
    double latitude = 13.846409;
    double longitude = 100.53295;
    double fallbackLatitude = 13.846409;
    double fallbackLongitude    = 100.53295;

    private final String logTag = "Tab_JobList_Recommend_SeeAll_Map";
    /**
     * Empty until a job is accepted through the detail dialog, then "ACCEPT", passed back by
     * finishWithResult.
     */
    private String resultCode = "";

    private Handler handler = new Handler();
    private app.landenor.libs.AirDataHolder jobHelper = new app.landenor.libs.AirDataHolder();
    /**
     * Job id to marker, filled by addJobMarkers and used by onActivityResult to take the accepted
     * job's marker off the map.
     */
    private Hashtable<String, Marker> markers = new Hashtable<>();
    /**
     * Marker id to drawable resource, so the click and info-window-close handlers redraw a marker
     * with the icon it was created with.
     */
    private Hashtable<String, Integer> markerIcons = new Hashtable<>();

    /**
     * Icon resource of the last marker built in addJobMarkers; iconResFor falls back to it when a
     * marker is not in markerIcons.
     */
    int markerIconRes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();

        //Colored status bar with dark icons
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP){
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), app.landenor.landenor_denki_club.R.color.club19_main_status_bar));
        }

        setContentView(app.landenor.landenor_denki_club.R.layout.club19_joblist_jobrecommand_seeall_map);

        this.context = getApplicationContext();

        this.radius = 10000;

        this.exitButton = findViewById(app.landenor.landenor_denki_club.R.id.imgBtnMapExit);
        this.exitButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                finishWithResult();
            }
        });

        // Reuses the map fragment declared in the layout; only when none is found is a new one
        // created and placed in the same container.
        this.mapFragment = (SupportMapFragment) this.getSupportFragmentManager().findFragmentById(app.landenor.landenor_denki_club.R.id.fgmGeofenceMap);

        if (this.mapFragment == null) {

            this.mapFragment = SupportMapFragment.newInstance();

            this.getSupportFragmentManager().beginTransaction().replace(app.landenor.landenor_denki_club.R.id.fgmGeofenceMap,
                    this.mapFragment).commit();
        }

        // Order matters: createLocationSettings adds locationRequest to the settings request, so
        // createLocationRequest must run first, and the client must exist before onStart calls
        // connect.
        this.buildApiClient();
        this.createLocationRequest();
        this.createLocationSettings();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {

        // Request code 1 is shared by openJobDetail and by the settings resolution started in
        // checkLocationSettings2; both results arrive here.
        if (requestCode == 1) {

            if (resultCode == Activity.RESULT_OK) {

                String myCode = data.getStringExtra("result");
                String jobId = data.getStringExtra("job_id");

                if (myCode.equals("ACCEPT")) {

                    this.resultCode = "ACCEPT";

                    // The returned job id must match a marker added by addJobMarkers, since remove
                    // is called on the lookup result directly.
                    Marker m = this.markers.get(jobId);
                    m.remove();
                    // The marker is removed from the map and then from the table, so a later
                    // accept of the same id finds no marker.
                    this.markers.remove(jobId);

                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        this.finishWithResult();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Connecting in onStart and disconnecting in onStop ties the client to the visible
        // lifetime; each connect leads to a new onConnected call.
        googleApiClient.connect(); // 接続
    }

    @Override
    public void onStop() {
        googleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.e("Tab_JobList_Recommend_SeeAll_Map", "Connected to GoogleApiClient");

        // Either fine or coarse permission is enough; with neither, nothing more happens, so the
        // map is never loaded from here.
        if (ContextCompat.checkSelfPermission(Tab_JobList_Recommend_SeeAll_Map.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(Tab_JobList_Recommend_SeeAll_Map.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }

        // getLastLocation returns a cached location and does not wait for a fresh fix.
        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        // When no provider client is returned, the location settings check is run instead and no
        // location is read.
        if (fusedLocationProviderClient != null) {

            fusedLocationProviderClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {

                    Log.e("Tab_JobList_Recommend_SeeAll_Map", "OnSuccessListener<Location> onSuccess");

                    // The location is null when no last location is cached; loadMap is then not
                    // called and the map shows no circle or markers.
                    if (location != null) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();

                        loadMap();
                    }
                }
            });

        } else {

            Log.e("Tab_JobList_Recommend_SeeAll_Map", "checkLocationSettings");
            this.checkLocationSettings2();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i("Tab_JobList_Recommend_SeeAll_Map", "Connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i("Tab_JobList_Recommend_SeeAll_Map", "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.i("Tab_JobList_Recommend_SeeAll_Map", location.toString());
        double latitude  = location.getLatitude();
        double longitude = location.getLongitude();
    }

    @Override
    public void onResult(Status status) {
    }

    private void loadMap() {

        if (this.mapFragment != null) {

            // The map is delivered asynchronously; the remaining setup waits for this callback.
            this.mapFragment.getMapAsync(new OnMapReadyCallback() {
                @SuppressLint("LongLogTag")
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    Log.w("Tab_JobList_Recommend_SeeAll_Map", "getMapAsync = onMapReady");
                    Tab_JobList_Recommend_SeeAll_Map.this.googleMap = googleMap;
                    Tab_JobList_Recommend_SeeAll_Map.this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                    if (Tab_JobList_Recommend_SeeAll_Map.this.googleMap != null) {
                        Log.w("Tab_JobList_Recommend_SeeAll_Map", "googleMap = " + Tab_JobList_Recommend_SeeAll_Map.this.googleMap);
                        // Camera, circle and markers are deferred until the map has finished
                        // loading.
                        Tab_JobList_Recommend_SeeAll_Map.this.googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                            @Override
                            public void onMapLoaded() {
                                Log.e("Tab_JobList_Recommend_SeeAll_Map", "googleMap = onMapLoaded");

                                Tab_JobList_Recommend_SeeAll_Map.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Clearing first removes any earlier circle and markers
                                        // from the map, so a repeated load does not draw them
                                        // twice; addJobMarkers clears its tables to match.
                                        Tab_JobList_Recommend_SeeAll_Map.this.googleMap.clear();
                                        // Zoom level 11.5 around the current location fields.
                                        Tab_JobList_Recommend_SeeAll_Map.this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Tab_JobList_Recommend_SeeAll_Map.this.latitude, Tab_JobList_Recommend_SeeAll_Map.this.longitude), 11.5f));

                                        Tab_JobList_Recommend_SeeAll_Map.this.addRadiusCircle(Tab_JobList_Recommend_SeeAll_Map.this.latitude, Tab_JobList_Recommend_SeeAll_Map.this.longitude);

                                        addJobMarkers();
                                    }
                                });
                            }
                        });

                        // setMyLocationEnabled needs a location permission, so it is checked again
                        // here; returning early leaves the loaded callback above in place.
                        if (ContextCompat.checkSelfPermission(Tab_JobList_Recommend_SeeAll_Map.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(Tab_JobList_Recommend_SeeAll_Map.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                            return;
                        }

                        Tab_JobList_Recommend_SeeAll_Map.this.googleMap.setMyLocationEnabled(true);

                        Tab_JobList_Recommend_SeeAll_Map.this.googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                            @Override
                            public void onCameraIdle() {

                                double newLatitude =
                                        Tab_JobList_Recommend_SeeAll_Map.this.googleMap.getCameraPosition().target.latitude;
                                double newLongitude =
                                        Tab_JobList_Recommend_SeeAll_Map.this.googleMap.getCameraPosition().target.longitude;
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Draws the search-radius circle of radius metres around the given point; does nothing before
     * the map is ready.
     */
    private void addRadiusCircle(double latitude, double longitude) {

        if (this.googleMap != null) {

            this.googleMap.addCircle(new CircleOptions()
                    .center(new LatLng(latitude, longitude))
                    .radius(this.radius)
                    .strokeColor(Color.parseColor("#00ffffff"))
                    .fillColor(Color.parseColor("#26008BF1")));
        }
    }

    private void addJobMarkers() {

        if (this.googleMap != null) {

            // The map was just cleared, so both tables are emptied to drop entries for markers
            // that no longer exist.
            this.markers.clear();
            this.markerIcons.clear();

            // Requires a non-null session list; each job's latitude and longitude must be
            // parseable numeric strings, as Double.parseDouble throws on null or malformed input.
            for (int i = 0; i < app.landenor.landenor_denki_club.AppConfig.session.recommendJobs.size(); i++) {

                app.landenor.libs.UserSession.JobInfo job = app.landenor.landenor_denki_club.AppConfig.session.recommendJobs.get(i);

                // "repair" gets the repair icon, "repair & cleaning" the combined icon, and every
                // other job type the cleaning icon.
                if (job.jobTypeEn.equals("repair")) {

                    markerIconRes = R.drawable.ic_club19_location_repair;

                } else if (job.jobTypeEn.equals("cleaning") || !job.jobTypeEn.equals("repair & cleaning")) {

                    markerIconRes = R.drawable.ic_club19_location_clean;

                } else {

                    markerIconRes = R.drawable.ic_club19_location_repair_clean;
                }

                // The resource must be a bitmap drawable, because the cast to BitmapDrawable
                // throws for other drawable types.
                BitmapDrawable bitmapdraw = (BitmapDrawable)this.getResources().getDrawable(markerIconRes);
                Bitmap b = bitmapdraw.getBitmap();
                // Normal marker size is 100 x 120 px; a tapped marker is redrawn at 140 x 166 px
                // and shrinks back to 100 x 120 when its info window closes.
                Bitmap smallMarker = Bitmap.createScaledBitmap(b, 100, 120, false);

                double latitudeD = Double.parseDouble(job.latitude);
                double longitudeD = Double.parseDouble(job.longitude);

                LatLng latlng = new LatLng(latitudeD, longitudeD);
                MarkerOptions options = new MarkerOptions();

                options.position(latlng);
                // Anchored at bottom centre so the icon's tip sits on the job's coordinates.
                options.anchor(0.5f, 1.0f);
                options.title(job.name + " " + job.lastName);
                options.snippet(job.snippet);
                options.icon(BitmapDescriptorFactory.fromBitmap(smallMarker));

                Marker m = Tab_JobList_Recommend_SeeAll_Map.this.googleMap.addMarker(options);
                // The job id stored as the tag is what the info-window click handler passes to
                // openJobDetail.
                m.setTag(job.jobId);
                Tab_JobList_Recommend_SeeAll_Map.this.markerIcons.put(m.getId(), markerIconRes);

                // A duplicate job id overwrites the table entry, leaving the earlier marker on the
                // map but no longer removable through this table.
                Tab_JobList_Recommend_SeeAll_Map.this.markers.put(job.jobId, m);
            }

            Tab_JobList_Recommend_SeeAll_Map.this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {

                    BitmapDrawable bitmapdraw = (BitmapDrawable)getResources().getDrawable(iconResFor(marker));
                    Bitmap b = bitmapdraw.getBitmap();
                    Bitmap smallMarker = Bitmap.createScaledBitmap(b, 140, 166, false);

                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(smallMarker));

                    // Returning false keeps the map's default behaviour, which centres the camera
                    // on the marker and opens its info window.
                    return false;
                }
            });

            Tab_JobList_Recommend_SeeAll_Map.this.googleMap.setOnInfoWindowCloseListener(new GoogleMap.OnInfoWindowCloseListener() {
                @Override
                public void onInfoWindowClose(Marker marker) {

                    // Restores the normal 100 x 120 size with the marker's own icon once its info
                    // window closes.
                    BitmapDrawable bitmapdraw = (BitmapDrawable)getResources().getDrawable(iconResFor(marker));
                    Bitmap b = bitmapdraw.getBitmap();
                    Bitmap smallMarker = Bitmap.createScaledBitmap(b, 100, 120, false);

                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(smallMarker));
                }
            });

            Tab_JobList_Recommend_SeeAll_Map.this.googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {

                    // The tag is the job id set in addJobMarkers.
                    openJobDetail(marker.getTag().toString());
                }
            });
        }
    }

    /**
     * Looks up the icon the marker was created with; for an unknown marker it returns
     * markerIconRes, the icon of the last marker added.
     */
    private int iconResFor(Marker marker) {
        Integer res = this.markerIcons.get(marker.getId());
        return res != null ? res : markerIconRes;
    }

    private void openJobDetail(String jobId) {

        Intent i = new Intent(Tab_JobList_Recommend_SeeAll_Map.this.context, JobRecInfo_Dialog2.class);
        i.putExtra("JOB_ID", jobId);
        i.putExtra("JOB_TYPE", "1");
        // Request code 1 is the one whose "ACCEPT" result removes the job's marker in
        // onActivityResult.
        startActivityForResult(i, 1);
    }

    /**
     * Built with the application context and connected in onStart; its connection callbacks and
     * failure listener are this activity.
     */
    protected synchronized void buildApiClient() {
        googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @SuppressLint("RestrictedApi")
    protected void createLocationRequest() {
        this.locationRequest = new LocationRequest();
        // High accuracy, updates every 30 s and no faster than every 10 s; here the request is
        // only used to build the settings request.
        this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        this.locationRequest.setInterval(30000);
        this.locationRequest.setFastestInterval(10000);
    }

    protected void createLocationSettings() {

        this.locationSettingsRequest = new LocationSettingsRequest
                .Builder()
                .addLocationRequest(locationRequest)
                .setAlwaysShow(true)
                .build();

        SettingsClient settingsClient = LocationServices.getSettingsClient(this);

        // Only success is logged; no failure listener is attached to this check.
        settingsClient.checkLocationSettings(locationSettingsRequest)

                .addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {

                        Log.e("Tab_JobList_Recommend_SeeAll_Map", "OnSuccessListener<LocationSettingsResponse>  onSuccess");
                    }
                });
    }
    /**
     * Called from onConnected only when no fused location provider client is returned.
     */
    protected void checkLocationSettings2() {

        SettingsClient settingsClient = LocationServices.getSettingsClient(this);

        settingsClient.checkLocationSettings(this.locationSettingsRequest)

                .addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                    @Override
                    public void onComplete(Task<LocationSettingsResponse> task) {
                        try {
                            // getResult throws ApiException when the device's location settings do
                            // not meet the request.
                            LocationSettingsResponse response = task.getResult(ApiException.class);
                        } catch (ApiException ex) {
                            switch (ex.getStatusCode()) {
                                // Only RESOLUTION_REQUIRED is handled: the system settings dialog
                                // is shown with request code 1, and its result comes back through
                                // onActivityResult.
                                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                    try {

                                        ((ResolvableApiException) ex).startResolutionForResult(Tab_JobList_Recommend_SeeAll_Map.this, 1);
                                    } catch (IntentSender.SendIntentException e) { } catch (ClassCastException e) { }
                                    break;
                            }
                        }
                    }
                });
    }

    private void finishWithResult() {

        // Reuses the launching intent; the result is always RESULT_OK, with "" when no job was
        // accepted on this screen.
        Intent myIntent = getIntent();
        myIntent.putExtra("result", this.resultCode);
        setResult(Activity.RESULT_OK, myIntent);
        finish();
    }
}
