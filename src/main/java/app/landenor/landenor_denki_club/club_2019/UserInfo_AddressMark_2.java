/*
 * Lets the user pick a point on a map and upload it as their latitude and longitude. onCreate sets
 * up the screen and requests the map. onMapReady centers the camera through moveCameraToLocation,
 * which prefers the coordinates stored in the session, then the stored last location, then
 * whatever latitude and longitude already hold. Each time the camera stops, its center is copied
 * into markedLatitude and markedLongitude, and the confirm button sends those two values through
 * ApiClient.uploadFiles. A successful upload closes the screen with result "SUCCESS", while cancel
 * closes it without setting a result.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.landenor.libs.AirDataHolder;
import app.landenor.libs.UserSession;
import app.landenor.landenor_denki_club.AccessLoginFirstState;
import app.landenor.landenor_denki_club.ApiClient;
import app.landenor.landenor_denki_club.AppConfig;
import app.landenor.landenor_denki_club.R;
import app.landenor.landenor_denki_club.LandenorApiTask;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.HashMap;
import java.util.Map;

public class UserInfo_AddressMark_2 extends FragmentActivity implements OnMapReadyCallback {


    private Context appContext;
    private Button btnConfirm, btnCancel;

    private AirDataHolder airDataHolder = new AirDataHolder();

    private LandenorApiTask requestHelper;
    private ApiClient apiClient;

    private Handler handler = new Handler();
    // 遅延

    private int delayMillis;

    /*緯度と経度のデフォルト値*/
    double latitude = 13.846409;
    double longitude = 100.53295;

    /**
     * Null until onMapReady assigns it, which is why moveCameraToLocation only touches the camera
     * when it is set.
     */
    public GoogleMap googleMap;
    private SupportMapFragment mapFragment;

    /**
     * These are the coordinates that submitAddress sends. Only the camera idle listener changes
     * them, so a confirm before the camera first stops sends these initial values.
     */
    double markedLatitude = 13.846409;
    double markedLongitude = 100.53295;
    double fallbackLatitude = 13.846409;
    double fallbackLongitude = 100.53295;

    /**
     * Sends the last camera-center coordinates with no files. On success the screen closes with
     * "SUCCESS".
     */
    private void submitAddress() {
        Map<String, String> address = new HashMap<>();
        // String concatenation uses Double.toString, so the initial 100.53295 becomes "100.53295";
        // values under 0.001 in magnitude would be written in E notation.
        address.put("latitude", new String(""+markedLatitude));
        address.put("longitude", new String(""+markedLongitude));

        apiClient.uploadFiles(null, address, new ApiClient.UploadCallback() {
            @Override
            public void onSuccess() {
                finishWithResult("SUCCESS");
            }

            @Override
            public void onError(String error) {

            }
        });
    }

    /**
     * Reuses the intent that started this activity as the result intent, so the caller gets back
     * its own extras plus "result" before the activity finishes.
     */
    private void finishWithResult(String result) {
        Intent intent = getIntent();
        intent.putExtra("result", result);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // On API 21 and later the status bar takes its color from a resource, and the
        // light-status-bar flag asks for dark icons on it.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.club19_main_status_white_bar));
        }

        // The window is neither resized nor panned when the soft keyboard shows.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        setContentView(R.layout.club19_user_update_map);
        // 初期化処理やセッティング

        appContext = getApplicationContext();

        requestHelper = new LandenorApiTask();
        apiClient = new ApiClient();

        delayMillis = 3000;

        btnConfirm = findViewById(R.id.btnConfirm);
        btnCancel = findViewById(R.id.btnCancel);
        // Both buttons share one Typeface loaded from the asset path in AppConfig.fontPath.
        String uniTFName = AppConfig.fontPath;
        Typeface tf_Uni = Typeface.createFromAsset(getAssets(), uniTFName);
        // Button系設定
        btnConfirm.setTypeface(tf_Uni);
        btnCancel.setTypeface(tf_Uni);

        // The cast assumes the layout's fgmGeofenceMap is a SupportMapFragment. getMapAsync calls
        // onMapReady later, on the main thread.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fgmGeofenceMap);
        mapFragment.getMapAsync(this);
        // The map is not ready yet here, so this call only loads the saved or last-known
        // coordinates into latitude and longitude; the camera moves once onMapReady runs.
        moveCameraToLocation();

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAddress();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Finishing without setResult gives the caller RESULT_CANCELED.
                finish();
            }
        });
    }

    /**
     * Only request code 1 is handled, and then only by logging. A result code other than OK or
     * CANCELED returns before logging, and other request codes are ignored.
     */
    @Override
    @SuppressLint({"LongLogTag", "MissingSuperCall"})
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("Club_UserConfirm_AddressMark", "onActivityResult.");
        String message;
        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    case RESULT_OK:
                        // 同意時
                        message = "User agreed to make required location settings changes.";
                        break;
                    case RESULT_CANCELED:
                        // 拒否時
                        message = "User chose not to make required location settings changes.";
                        break;
                    default:
                        return;
                }
                Log.i("Club_UserConfirm_AddressMark", message);
                break;
        }
    }

    @Override
    @SuppressLint("LongLogTag")
    public void onDestroy() {
        super.onDestroy();

        Log.e("Club_UserConfirm_AddressMark", "ManagementLocation onDestroy");
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        // The camera goes to the saved or last-known point and follows the user's moves, with or
        // without a fix below.
        moveCameraToLocation();
        // Without fine or coarse permission the method stops after the camera move, so no fused
        // location is requested.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        FusedLocationProviderClient mFusedLocationClient;
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        if (mFusedLocationClient != null) {
            // getLastLocation answers asynchronously. The listener below runs later, after the
            // camera has already moved once.
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            Log.e("UserInfo_AddressMark_2", "OnSuccessListener<Location> onSuccess");
                            // If getLastLocation gives null, the camera stays where onMapReady
                            // put it.
                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                                // moveCameraToLocation reads the session and the stored last
                                // location again, and those take precedence over this fix. The fix
                                // stays only for a coordinate that neither source supplies.
                                moveCameraToLocation();
                            }
                        }
                    });
        } else {
            Log.e("UserInfo_AddressMark_2", "checkLocationSettings");
        }
    }

    /**
     * Resolves each coordinate separately: a non-empty session value wins, otherwise the last
     * location from AccessLoginFirstState, otherwise the field keeps its current value. Example:
     * with session latitude "13.9", an empty session longitude and a stored location at longitude
     * 100.6, the camera goes to 13.9, 100.6.
     */
    private void moveCameraToLocation(){
        Double editTextLatitude = 0.0;
        Double editTextLongitude = 0.0;

        Location lastLocation = AccessLoginFirstState.fetchLastLocation();
        UserSession session = AppConfig.session;
        String latitudeStr = "";
        String longitudeStr = "";
        // Session values are read only when userInfo is set. Otherwise both strings stay empty and
        // the last-location branches are used.
        if (!(session.userInfo == null)) {
            latitudeStr = session.getValue("latitude");
            longitudeStr = AppConfig.session.getValue("longitude");
        }

        // 保存済みの座標を優先し、なければ最後の現在位置を使う
        if (latitudeStr != null && !latitudeStr.equals("")) {
            // parseDouble throws NumberFormatException if the stored text is not a number. A null
            // string fails the check and falls through to the last location.
            editTextLatitude = Double.parseDouble(latitudeStr);
            latitude = editTextLatitude;
        } else {
            if (lastLocation != null) {
                editTextLatitude = lastLocation.getLatitude();
                latitude = editTextLatitude;
            }
        }

        if (longitudeStr != null && !longitudeStr.equals("")) {
            editTextLongitude = Double.parseDouble(longitudeStr);
            longitude = editTextLongitude;
        } else {
            if (lastLocation != null) {
                editTextLongitude = lastLocation.getLongitude();
                longitude = editTextLongitude;
            }
        }

        if (googleMap != null) {
            Log.w("UserInfo_AddressMark_2", "googleMap = " + googleMap);
            // clear removes any markers or shapes drawn earlier. The camera then animates to the
            // resolved point at zoom level 16.
            googleMap.clear();

            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 16));

            // Without location permission only the my-location layer is skipped.
            if (!(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)) {
                googleMap.setMyLocationEnabled(true);
            }

            // カメラ停止位置を登録対象の座標として保持
            googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    // The camera target is the center of the visible map, and this center is what
                    // becomes the marked point.
                    double endLatitude = googleMap.getCameraPosition().target.latitude;
                    double endLongitude = googleMap.getCameraPosition().target.longitude;
                    if (googleMap != null) {
                        googleMap.clear();
                    }
                    markedLatitude = endLatitude;
                    markedLongitude = endLongitude;
                }
            });
        }
    }

    /**
     * Only delegates to the superclass, as do onSaveInstanceState, onStart and onStop below.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Nothing extra goes into the bundle. After the activity is recreated, the marked coordinates
     * start over from their initial values until the camera next stops.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


}
