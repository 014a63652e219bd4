/*
 * Lets the user pan a map and uploads the map centre as a latitude and longitude. setupMap picks a
 * starting point, taking each coordinate from the session, then the last known location, then
 * built-in defaults. It centres the camera once the map loads and records the camera target
 * whenever the camera stops. Confirm uploads that recorded target through ApiClient.uploadFiles,
 * then returns RESULT_OK with "SUCCESS". The GoogleApiClient built in onCreate connects in
 * onStart, and onConnected re-runs setupMap when a last location exists or checks location
 * settings when no fused client is returned.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.landenor.libs.AirDataHolder;
import app.landenor.libs.UserSession;
import app.landenor.landenor_denki_club.AccessLoginFirstState;
import app.landenor.landenor_denki_club.AppConfig;
import app.landenor.landenor_denki_club.ApiClient;
import app.landenor.landenor_denki_club.R;
import app.landenor.landenor_denki_club.LandenorApiTask;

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
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class UserInfo_AddressMark extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener, ResultCallback<Status> {

	/**
	 * The three location objects are built in onCreate. googleApiClient must exist before onStart
	 * connects it and before onDestroy checks it.
	 */
	protected GoogleApiClient googleApiClient;

	protected LocationRequest locationRequest;

	protected LocationSettingsRequest locationSettingsRequest;

	private Context appContext;

	private Button confirmButton;
	private Button cancelButton;

	private SupportMapFragment mapFragment;

    private ApiClient warrantyApi;

    private LandenorApiTask mapHelper;

	private int requestTimeout;

	private Handler mainHandler = new Handler();
	private AirDataHolder locationTracker = new AirDataHolder();

	public GoogleMap googleMap;

	/**
	 * lat and lon are where the camera is first centred; setupMap overwrites them.
	 */
	double lat = 13.846409;
	double lon = 100.532950;

	/**
	 * cursorLat and cursorLon are what Confirm uploads. They change only when the camera goes
	 * idle, so confirming before any idle event uploads these defaults.
	 */
	double cursorLat = 13.846409;
	double cursorLon = 100.532950;

	double oLat = 13.846409;
	double oLon = 100.532950;

	/**
	 * The launching intent is reused to carry "result" back, and the caller receives it in its
	 * onActivityResult.
	 */
	private void finishWithResult(String result) {
		Intent returnIntent = getIntent();
		returnIntent.putExtra("result", result);
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * Each coordinate is chosen on its own. For example, a saved latitude "13.9" with an empty
	 * longitude and a last location of (14.0, 100.6) gives lat 13.9 and lon 100.6.
	 */
	private void setupMap() {
		Location l = AccessLoginFirstState.fetchLastLocation();

		String latText = "";
		String lonText = "";

		UserSession sess = AppConfig.session;
		// Session values are read only when userInfo is set. Otherwise both texts stay "" and fall
		// through to the last location.
		if (sess.userInfo != null) {
			latText = sess.getValue("latitude");
			lonText = AppConfig.session.getValue("longitude");
		}

		if (latText != null && !latText.equals("")) {
			lat = Double.parseDouble(latText);
		} else if (l != null) {
			lat = l.getLatitude();
		}

		if (lonText != null && !lonText.equals("")) {
			lon = Double.parseDouble(lonText);
		} else if (l != null) {
			lon = l.getLongitude();
		}

		// Callbacks are registered again on every call, so a later call from onConnected
		// re-centres on the lat and lon current at that time.
		if (mapFragment != null)
			mapFragment.getMapAsync(new OnMapReadyCallback() {
				@SuppressLint("LongLogTag")
				@Override
				public void onMapReady(GoogleMap mapObj) {
					googleMap = mapObj;
					mapObj.setMapType(GoogleMap.MAP_TYPE_NORMAL);

					if (googleMap != null) {
						Log.w("ManagementLocation_Fragment", "googleMap = " + googleMap);
						// Centring waits for the map to finish loading. It then clears overlays
						// and zooms to level 16 at the lat and lon read at that moment.
						googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
							@Override
							public void onMapLoaded() {
								Log.e("ManagementLocation_Fragment", "googleMap = onMapLoaded");

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										googleMap.clear();
										LatLng MSU = new LatLng(lat, lon);
										googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(MSU, 16));
									}
								});
							}
						});

						// Without either location permission the my-location layer is skipped.
						// The idle listener is installed either way.
						if (ContextCompat.checkSelfPermission(UserInfo_AddressMark.this,
								Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
								|| ContextCompat.checkSelfPermission(UserInfo_AddressMark.this,
								Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager
								.PERMISSION_GRANTED) {
							// The permission check above happens before this call, because
							// enabling the my-location layer without either permission would fail.
							googleMap.setMyLocationEnabled(true);
						}
						// The target is read before the map is cleared, and it becomes the point
						// that Confirm will save.
						googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
							@Override
							public void onCameraIdle() {
								double cLat = googleMap.getCameraPosition().target.latitude;
								double cLon = googleMap.getCameraPosition().target.longitude;

								// Cleaning all the markers.
								if (googleMap != null) {
									googleMap.clear();
								}
								cursorLat = cLat;
								cursorLon = cLon;
							}
						});
					}
				}
			});
	}

	/**
	 * The coordinates are sent as decimal text, so 13.846409 becomes "13.846409". Only a
	 * successful upload closes the screen; an error leaves the user on the map.
	 */
	private void saveAddress() {
		Map<String, String> data = new HashMap<>();

		data.put("latitude", new String("" + cursorLat));
		data.put("longitude", new String("" + cursorLon));

		warrantyApi.uploadFiles(null, data, new ApiClient.UploadCallback() {
			@Override
			public void onSuccess() {
				finishWithResult("SUCCESS");
			}

            @Override
            public void onError(String errorCode) {

            }
        });
	}
	
	/**
	 * This activity receives the connect and failure callbacks, and only the location services API
	 * is added. Connecting is left to onStart.
	 */
	protected synchronized void buildGoogleApiClient() {
		googleApiClient = new GoogleApiClient.Builder(appContext)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API).build();
	}

	/**
	 * setAlwaysShow(true) makes the settings dialog always offered when a change is needed. The
	 * request must be created first, because it is read here.
	 */
	protected void buildLocationSettingsRequest() {
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
				.addLocationRequest(locationRequest).setAlwaysShow(true);
		locationSettingsRequest = builder.build();
	}

	/**
	 * When settings need a change, the system dialog is started with request code 1, and its
	 * outcome reaches onActivityResult. Satisfied settings and SETTINGS_CHANGE_UNAVAILABLE lead to
	 * no further action.
	 */
	protected void checkLocationSettings3() {
		LocationServices.getSettingsClient(this).checkLocationSettings(locationSettingsRequest)
				.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
					@Override
					public void onComplete(Task<LocationSettingsResponse> task) {
						try {
							LocationSettingsResponse response = task.getResult(ApiException.class);
						} catch (ApiException exception) {
							switch (exception.getStatusCode()) {
								case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
									try {
										ResolvableApiException resolvable = (ResolvableApiException) exception;
										resolvable.startResolutionForResult(UserInfo_AddressMark.this,
												1);
									} catch (IntentSender.SendIntentException e) {
									} catch (ClassCastException e) {
									}
									break;
								case LocationSettingsStatusCodes
										.SETTINGS_CHANGE_UNAVAILABLE:
									break;
							}
						}
					}
				});
	}

	@SuppressLint("RestrictedApi")
	protected void createLocationRequest() {
		// High accuracy, with a 30-second normal interval and a 10-second fastest interval. This
		// request is used only to build the settings check.
		locationRequest = new LocationRequest();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest.setInterval(30000L);
		locationRequest.setFastestInterval(10000L);
	}

	@Override
	public void onResult(Status status) {
		status.isSuccess();
	}

	@SuppressLint({"LongLogTag", "MissingSuperCall"})
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		Log.i("Club_UserConfirm_AddressMark", "onActivityResult.");
		// Only request code 1, started by checkLocationSettings3, is handled, and both outcomes
		// are only logged.
		switch (requestCode) {
			case 1:
				switch (resultCode) {
					case Activity.RESULT_OK:
						Log.i("Club_UserConfirm_AddressMark", "User agreed to make required " +
								"location settings changes.");
						break;
					case Activity.RESULT_CANCELED:
						Log.i("Club_UserConfirm_AddressMark", "User chose not to make required " +
								"location settings changes.");
						break;
				}
				break;
		}
	}

	@SuppressLint("LongLogTag")
	@Override
	public void onConnected(Bundle arg0) {
		Log.i("Club_UserConfirm_AddressMark", "Connected to GoogleApiClient");
		// At least one of fine or coarse location is needed. Without both, the map keeps the start
		// point setupMap already chose.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
				PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(this);
		if (locationClient != null) {
			Task<Location> locationTask = locationClient.getLastLocation();
			locationTask.addOnSuccessListener(new OnSuccessListener<Location>() {
				@Override
				public void onSuccess(Location location) {
					Log.e("Club_UserConfirm_AddressMark", "OnSuccessListener<Location> onSuccess");
					// A non-null last location triggers a fresh setupMap. setupMap reads its own
					// location through AccessLoginFirstState.fetchLastLocation, and saved session
					// coordinates still take priority.
					if (location != null) {
						// The map may not be ready yet when the last location arrives.
						if (googleMap != null) {
							googleMap.clear();
						}
						setupMap();
					}
				}
			});
		} else {
			// The settings check runs only when no fused location client is returned.
			Log.e("Club_UserConfirm_AddressMark", "checkLocationSettings");
			checkLocationSettings3();
		}
	}

	@SuppressLint("LongLogTag")
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.i("Club_UserConfirm_AddressMark", "Connection failed: ConnectionResult.getErrorCode() = "
				+ result.getErrorCode());
	}

	@SuppressLint("LongLogTag")
	@Override
	public void onConnectionSuspended(int cause) {
		Log.i("Club_UserConfirm_AddressMark", "Connection suspended");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = this.getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

		if (Build.VERSION.SDK_INT >= 21) {
			View decor = getWindow().getDecorView();
			decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			window.setStatusBarColor(ContextCompat.getColor(this.getApplicationContext(), R.color.club19_main_status_white_bar));
		}

		// ADJUST_NOTHING keeps the map layout from resizing when the keyboard opens.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

		setContentView(R.layout.club19_user_update_map);

		appContext = getApplicationContext();

		mapHelper = new LandenorApiTask();
		warrantyApi = new ApiClient();

		requestTimeout = 3000;

		confirmButton = (Button) findViewById(R.id.btnConfirm);
		cancelButton = (Button) findViewById(R.id.btnCancel);

		// Both buttons get the shared font at AppConfig.fontPath.
		Typeface font = Typeface.createFromAsset(getAssets(), AppConfig.fontPath);
		confirmButton.setTypeface(font);
		cancelButton.setTypeface(font);

		// The map fragment declared in the layout is reused when present; otherwise a new one is
		// created and placed in that container.
		mapFragment = (SupportMapFragment) getSupportFragmentManager().
				findFragmentById(R.id.fgmGeofenceMap);
		if (mapFragment == null) {
			mapFragment = SupportMapFragment.newInstance();
			getSupportFragmentManager().beginTransaction()
				.replace(R.id.fgmGeofenceMap, mapFragment).commit();
		}

		// setupMap is called with mapFragment already set, so the map callbacks are registered
		// from the first call.
		setupMap();

		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveAddress();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		buildGoogleApiClient();
		createLocationRequest();
		buildLocationSettingsRequest();
	}

	@Override
	@SuppressLint("LongLogTag")
	public void onDestroy() {
		super.onDestroy();
		// googleApiClient is always built in onCreate; it is disconnected only if it is still
		// connected.
		if (googleApiClient.isConnected()) googleApiClient.disconnect();
		Log.e("Club_UserConfirm_AddressMark", "ManagementLocation onDestroy");
	}

	@SuppressLint("LongLogTag")
	@Override
	public void onLocationChanged(Location location) {
		// Location updates are only logged.
		Log.i("Club_UserConfirm_AddressMark", location.toString());
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Connecting here leads to onConnected or onConnectionFailed.
		googleApiClient.connect();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
