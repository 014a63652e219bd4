/*
 * Lets the user choose a home location by panning a Google map; the point saved is the map's
 * camera centre. Tapping the mark button writes that centre into AppConfig.appState latitude and
 * longitude, then calls a profile update. Success returns RESULT_OK with a "LOCATION_SUCCESS"
 * extra and closes the screen. The starting camera point comes from the saved appState
 * coordinates, else from AccessLoginFirstState's last location, else from the built-in defaults. A
 * GoogleApiClient built in onCreate is connected in onStart and disconnected in onStop. Once
 * connected, and only with location permission, it reloads the start point; if there is no last
 * fix, it requests fused updates and checks location settings, and the settings outcome is only
 * logged.
 */
package app.landenor.landenor_denki_club;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import app.landenor.libs.AirDataHolder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class Club_UserConfirm_AddressMark extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, ResultCallback<Status>
{
	protected GoogleApiClient googleApiClient;
	protected LocationRequest locationRequest;
	protected LocationSettingsRequest locationSettingsRequest;

	private Context appContext;

	public GoogleMap googleMap;
	private SupportMapFragment mapFragment;

	private Button markHomeButton;

	/**
	 * Point the first camera animation moves to. loadInitialLocation overwrites each coordinate
	 * when a saved or last-known value exists.
	 */
	double latitude = 13.846409;
	double longitude = 100.53295;

	/**
	 * Current camera centre, updated on every camera change. These are the values the mark button
	 * saves, so without any camera change the starting values are saved.
	 */
	double cameraLatitude = 13.846409;
	double cameraLongitude = 100.53295;

	double defaultLatitude = 13.846409;
	double defaultLongitude = 100.53295;

	View rootView;

	private Handler uiHandler = new Handler();

	private int retryDelayMs;

	private AirDataHolder locationHelper = new AirDataHolder();

	private LandenorApiTask userApi;

	/**
	 * Resolves latitude and longitude independently. For example, a saved latitude "13.9" with an
	 * empty saved longitude gives latitude 13.9 and takes longitude from the last location. A
	 * saved value that is not numeric makes Double.parseDouble throw NumberFormatException.
	 */
	private void loadInitialLocation()
	{
		// Fetched even when both saved values exist. It may be null, in which case that coordinate
		// keeps its current value.
		Location curLocation = AccessLoginFirstState.fetchLastLocation();

		// Get only first location and don't update it.

		if (AppConfig.appState.latitude != null && !AppConfig.appState.latitude.equals(""))
		{
			latitude = Double.parseDouble(AppConfig.appState.latitude);
		}
		else
		{
			if (curLocation != null)
			{
				latitude = curLocation.getLatitude();
				Log.i("Connect", "Latitude = " + curLocation.getLatitude());
			}
			else
				Log.i("Connect", "Location = " + curLocation);
		}

		if (AppConfig.appState.longitude != null && !AppConfig.appState.longitude.equals(""))
		{
			longitude = Double.parseDouble(AppConfig.appState.longitude);
		}
		else
		{
			if (curLocation != null)
			{
				longitude = curLocation.getLongitude();
				Log.i("Connect", "Longitude = " + curLocation.getLongitude());
			}
			else
				Log.i("Connect", "Location = " + curLocation);
		}

		if (mapFragment != null)
		{
			// The callback receives the map once it is available. Both onCreate and onConnected
			// call this method, so these listeners are registered again on the same map.
			mapFragment.getMapAsync(new OnMapReadyCallback()
			{
				@SuppressLint("LongLogTag")
				@Override
				public void onMapReady(GoogleMap argGoogleMap)
				{
					googleMap = argGoogleMap;

					if (googleMap != null)
					{
						Log.w("ManagementLocation_Fragment", "googleMap = " + googleMap);

						googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback()
						{

							@Override
							public void onMapLoaded()
							{
								Log.e("ManagementLocation_Fragment", "googleMap = " + "onMapLoaded");
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										// latitude and longitude are read when this runs, not when
										// the callback was registered, so the latest resolved
										// start point is used.
										GoogleMap map = argGoogleMap;

										map.clear();

										// Animate the camera to the initial location.

										map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 16));

									}
								});
							}
						});

						// Every camera move clears the map and records its target. The first
						// animation also passes through here, so afterwards the camera fields hold
						// the start point.
						googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
						{
							@Override
							public void onCameraChange(CameraPosition arg0)
							{
								double latVal = arg0.target.latitude;
								double lonVal = arg0.target.longitude;

								googleMap.clear();

								cameraLatitude = latVal;
								cameraLongitude = lonVal;
							}
						});

						// Without either location permission this returns after the camera
						// listener is registered.
						if (androidx.core.content.ContextCompat.checkSelfPermission(Club_UserConfirm_AddressMark.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || androidx.core.content.ContextCompat.checkSelfPermission(Club_UserConfirm_AddressMark.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
						{
							googleMap.setMyLocationEnabled(true); // true : your
																	// location
																	// shows the
																	// blue dot
																	// on Maps
																	// and false :
																	// it's
																	// disable
						}
						else
						{
							return;
						}

					}
				}
			});
		}
	}

	/**
	 * Uses appState.address1, or a fixed placeholder text when address1 is null or empty. The
	 * coordinates are not passed here; they travel through appState, set just before this call.
	 */
	private void uploadAddress()
	{
		String address;

		if (AppConfig.appState.address1 != null && !AppConfig.appState.address1.equals(""))
			address = AppConfig.appState.address1;
		else
			address = new String("ที่อยู่");

		// Only the address argument is filled; all other arguments are null. On failure the reason
		// is only logged and the screen stays open, so the user can tap again.
		userApi.updateProfile(null, null, null, null, address, null, null, new LandenorApiTask.ProfileListener() {
			@Override
			public void onFailure(String reason)
			{
				Log.i("privUploadText", "onFailed : " + reason);
				runOnUiThread(new Runnable()
				{
					public void run()
					{
					}
				});
			}

			@Override
			public void onSuccess()
			{
				Log.i("privUploadText", "onSuccess");
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						// The caller reads the "result" extra to tell a location save apart from
						// other results.
						Intent intent = new Intent();
						intent.putExtra("result", "LOCATION_SUCCESS");
						setResult(RESULT_OK, intent);
						finish();
					}
				});
			}
		});
	}

	/**
	 * Registers this activity for connect and failure callbacks. It must run before onStart calls
	 * connect, and onCreate ensures that.
	 */
	protected synchronized void buildGoogleApiClient()
	{
		googleApiClient = new GoogleApiClient.Builder(appContext).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
	}

	/**
	 * Reads locationRequest, so createLocationRequest must run first, as it does in onCreate.
	 */
	protected void createLocationSettingsRequest()
	{
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest).setAlwaysShow(true);

		locationSettingsRequest = builder.build();
	}

	/**
	 * Check if the device's location settings are adequate for the app's needs
	 * using the
	 * {@link com.google.android.gms.location.SettingsApi#checkLocationSettings(GoogleApiClient, LocationSettingsRequest)}
	 * method, with the results provided through a {@code PendingResult}.
	 */
	protected void checkLocationSettings()
	{
		PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, locationSettingsRequest);
		result.setResultCallback(new ResultCallback<LocationSettingsResult>()
		{
			@SuppressLint("LongLogTag")
			@Override
			public void onResult(LocationSettingsResult result)
			{
				final Status status = result.getStatus();
				
				// Request code 1 used here is the code onActivityResult handles. Status codes
				// other than the three listed are ignored.
				switch (status.getStatusCode())
				{
					case LocationSettingsStatusCodes.SUCCESS:
						Log.i("Club_UserConfirm_AddressMark", "All location settings are satisfied.");
						break;
					case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
						Log.i("Club_UserConfirm_AddressMark", "Location settings are not satisfied. Show the user a dialog to" + "upgrade location settings ");

						try
						{
							// Show the dialog by calling
							// startResolutionForResult(), and check the result
							// in onActivityResult().

							status.startResolutionForResult(Club_UserConfirm_AddressMark.this, 1);
						}
						catch (IntentSender.SendIntentException e)
						{
							Log.i("Club_UserConfirm_AddressMark", "PendingIntent unable to execute request.");
						}
						break;
					case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
						Log.i("Club_UserConfirm_AddressMark", "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
						break;
				}
			}
		});
	}

	@SuppressLint("RestrictedApi")
	protected void createLocationRequest()
	{
		// onConnected calls this again, replacing locationRequest with one of the same settings.
		// locationSettingsRequest keeps the request built in onCreate.
		locationRequest = new LocationRequest();

		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		// This interval is inexact. You may not receive updates at all if no
		// location sources are available, or you may
		// receive them slower than requested. You may also receive updates
		// faster than requested if other applications are requesting location
		// at a faster interval.

		locationRequest.setInterval(30 * 1000);

		// Sets the fastest rate for active location updates. This interval is
		// exact, and your application will never receive updates faster than
		// this value.

		locationRequest.setFastestInterval(10 * 1000);
	}

	@Override
	public void onResult(Status status)
	{
		if (status.isSuccess()) { }
	}

	@SuppressLint(
	{ "LongLogTag", "MissingSuperCall" })
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		Log.i("Club_UserConfirm_AddressMark", "onActivityResult.");

		// Only request code 1, from checkLocationSettings, is handled. Both outcomes are only
		// logged, and the map is not reloaded.
		switch (requestCode)
		{
			case 1:
				switch (resultCode)
				{
					case Activity.RESULT_OK:
						// All required changes were successfully made
						Log.i("Club_UserConfirm_AddressMark", "User agreed to make required location settings changes.");

						break;

					case Activity.RESULT_CANCELED:
						// The user was asked to change settings, but chose not
						// to
						Log.i("Club_UserConfirm_AddressMark", "User chose not to make required location settings changes.");
						break;
				}
				break;
		}
	}

	@SuppressLint("LongLogTag")
	@Override
	public void onConnected(Bundle bundle)
	{
		Log.i("Club_UserConfirm_AddressMark", "Connected to GoogleApiClient");

		// Nothing in this class asks for permission. Without fine or coarse location access,
		// connecting stops here and the map keeps its earlier start point.
		if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{ }
		else
		{
			return;
		}

		// Permission was granted.

		Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

		// The map may not be ready yet when the client connects.
		if (googleMap != null)
			googleMap.clear();

		// Runs a second time after connecting, so any saved or last-known point that has become
		// available since onCreate is used for the camera.
		loadInitialLocation();

		// If a last fix exists, the update request and settings check are skipped. That fix is not
		// used directly for the camera, which takes its point from loadInitialLocation.
		if (lastLocation == null)
		{
			if (lastLocation == null)
			{
				// Updates are requested only when fused location reports itself available, and
				// onLocationChanged only logs each fix.
				if (LocationServices.FusedLocationApi.getLocationAvailability(googleApiClient).isLocationAvailable())
				{
					createLocationRequest();
					LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
				}

				if (rootView != null)
				{
					rootView.post(new Runnable()
					{
						public void run()
						{

						}
					});
				}

				// Runs whenever there was no last fix, whether or not updates were requested, and
				// may show the resolution dialog.
				checkLocationSettings();
			}
		}
	}

	@SuppressLint("LongLogTag")
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{
		// Failures are only logged with their error code and no resolution is tried; the map keeps
		// working with the start point.
		Log.i("Club_UserConfirm_AddressMark", "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
	}

	@SuppressLint("LongLogTag")
	@Override
	public void onConnectionSuspended(int cause)
	{
		Log.i("Club_UserConfirm_AddressMark", "Connection suspended");
	}

	/**
	 * @see androidx.fragment.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.club_user_confirm_address_mark);

		appContext = getApplicationContext();

		userApi = new LandenorApiTask();

		retryDelayMs = 3000;

		markHomeButton = (Button) findViewById(R.id.btnMarkHome);

		mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.fgmGeofenceMap);

		// If the layout has no map fragment, one is created in that container.
		if (mapFragment == null)
		{
			mapFragment = SupportMapFragment.newInstance();

			getSupportFragmentManager().beginTransaction().replace(R.id.fgmGeofenceMap, mapFragment).commit();
		}

		// Must follow the mapFragment lookup, because loadInitialLocation asks the map for its
		// callbacks only when mapFragment is non-null.
		loadInitialLocation();

		markHomeButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Save home location

				AppConfig.appState.latitude = new String("" + cameraLatitude);
				// "" + double gives Double.toString. For example 13.846409 becomes "13.846409",
				// which parseDouble reads back the next time this screen opens.
				AppConfig.appState.longitude = new String("" + cameraLongitude);

				uploadAddress();
			}
		});

		// Kick off the process of building the GoogleApiClient,
		// LocationRequest, and
		// LocationSettingsRequest objects.

		buildGoogleApiClient();
		// Order matters: the settings request is built from the location request created just
		// before it.
		createLocationRequest();
		createLocationSettingsRequest();
	}

	@SuppressLint("LongLogTag")
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.e("Club_UserConfirm_AddressMark", "ManagementLocation onDestroy");
	}

	@SuppressLint("LongLogTag")
	@Override
	public void onLocationChanged(Location location)
	{
		Log.i("Club_UserConfirm_AddressMark", location.toString());
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The connection is asynchronous, and onConnected follows once it succeeds.
		googleApiClient.connect();
	}

	@Override
	public void onStop()
	{
		// Updates are removed while the client is still connected, and only then is it
		// disconnected.
		if (googleApiClient.isConnected())
		{
			LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
			googleApiClient.disconnect();
		}
		super.onStop();
	}
}
