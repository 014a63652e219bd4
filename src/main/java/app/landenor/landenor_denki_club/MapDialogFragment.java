/*
 * Shows a dialog that holds a ViewPager of pages built from a list of strings, an embedded map
 * marking a destination, and a button that hands a route to an external maps app. The destination
 * comes from the "lat" and "lon" arguments. The strings come from the constructor or, after
 * recreation, from the saved-state bundle. The MapView is brought up late: onCreateView launches
 * MapLoadTask, which runs MapView.onCreate on the UI thread and sets mapCreated. Every lifecycle
 * override forwards to the MapView only while that flag is set. After the map has finished
 * loading, a marker and a camera move are placed at the destination.
 */
package app.landenor.landenor_denki_club;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import app.club.adapter.TabPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lint warns about fragments with non-default constructors. The no-arg constructor plus the saved
 * "items" bundle entry let the system recreate this dialog.
 */
@SuppressLint("ValidFragment")
public class MapDialogFragment extends DialogFragment {
    private ImageView exitButton;
    private TextView modelText, modelNoText, serialNoText;
    private Button mapButton;
    private String logTag = "Schedule_DialogFragment";
    /**
     * destLatitude and destLongitude are read from the arguments. latitude and longitude are the
     * route start, filled only when the map button is clicked.
     */
    private Double latitude, longitude, destLatitude, destLongitude;

    /**
     * Static, so one view is shared by all instances and outlives each of them. That is why
     * onCreateView detaches it before replacing it.
     */
    private static View rootView;
    private ViewPager pager;
    private TabPagerAdapter adapter;
    private List<String> items;
    FragmentManager childFragmentManager;
    private MapView mapView;
    private GoogleMap googleMap;
    /**
     * Set on the UI thread once MapView.onCreate has run, and cleared in onDestroyView. It keeps
     * every forwarded lifecycle call from reaching the MapView before onCreate or after onDestroy.
     */
    private boolean mapCreated;

    /**
     * When Android recreates the fragment it uses the no-arg constructor, which leaves items null
     * until onCreate restores it.
     */
    public  MapDialogFragment (List<String> items) {
        this.items = items;
    }

    public MapDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores only when no list was given to the constructor, so a list passed in directly is
        // never overwritten.
        if (savedInstanceState != null && items == null) {
            items = savedInstanceState.getStringArrayList("items");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (items != null) {
            // Bundle.putStringArrayList takes an ArrayList, hence the copy of whatever List was
            // passed in.
            outState.putStringArrayList("items", new ArrayList<>(items));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mapCreated) mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapCreated) mapView.onResume();
    }

    @Override
    public void onPause() {
        // The teardown calls reach the MapView before the fragment's own super call. This mirrors
        // onStart and onResume, which forward after super.
        if (mapCreated) mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        if (mapCreated) mapView.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The MapView is destroyed together with the view hierarchy it belongs to. Resetting the
        // flag lets a newly created view run the whole cycle again.
        if (mapCreated) {
            mapView.onDestroy();
            mapCreated = false;
        }
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapCreated) mapView.onLowMemory();
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is cached statically; detach it from its previous parent before reuse
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        try {
            rootView = inflater.inflate(R.layout.schedule_dialog, container, false);
        } catch (InflateException e) {

        }

        childFragmentManager = this.getChildFragmentManager();
        modelText = (TextView) rootView.findViewById(R.id.txtModel);
        modelNoText = (TextView) rootView.findViewById(R.id.txtModelNo);
        serialNoText = (TextView) rootView.findViewById(R.id.txtSerialNo);
        mapView = (MapView) rootView.findViewById(R.id.mapView);
        mapButton = (Button) rootView.findViewById(R.id.btnOpenMap);
        exitButton = (ImageView) rootView.findViewById(R.id.btnDialogExit);

        // Setup Adapter
        adapter = new TabPagerAdapter(childFragmentManager, items);
        pager = (ViewPager)rootView.findViewById(R.id.pagerAirInfo);
        pager.setAdapter(adapter);

        mapButton.setOnClickListener(mapClickListener);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // requestWindowFeature must come before the dialog's content is set, and DialogFragment
        // sets that content only after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // getDouble yields 0.0 for a missing key, so an absent argument puts the destination at
        // 0,0. The fragment must be given an arguments bundle, because getArguments is
        // dereferenced directly.
        destLatitude = getArguments().getDouble("lat");
        destLongitude = getArguments().getDouble("lon");

        mapView.invalidate();
        // With touches disabled, the embedded map acts as a preview. Navigation goes through the
        // map button instead.
        mapView.setEnabled(false);
        mapView.setClickable(false);

        // doInBackground immediately posts the MapView calls back to the UI thread, and
        // getMapAsync follows in onPostExecute. All MapView work therefore still happens on the
        // main thread.
        new Thread() {
            @Override
            public void run() {
                new MapLoadTask().execute(mapView);
            }
        }.start();

        return rootView;
    }

    private View.OnClickListener mapClickListener = new View.OnClickListener() {
        @Override
        public void  onClick(View view) {
            // GoogleMap start
            dismiss();
            // The start point is the last known device location. Without one, the start equals the
            // destination.
            Location location = AccessLoginFirstState.fetchLastLocation();

            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            } else {
                latitude = destLatitude;
                longitude = destLongitude;
            }

            // Example: start 13.7,100.5 and destination 13.8,100.6 give the query
            // saddr=13.7,100.5&daddr=13.8,100.6.
            Intent intent =
                    new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?" + "saddr=" + String.valueOf(latitude) + "," + String.valueOf(longitude) + "&daddr=" + String.valueOf(destLatitude) + "," + String.valueOf(destLongitude)));
            // Pins the intent to the Google Maps activity instead of letting the system choose a
            // handler.
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            startActivity(intent);
        }
    };

    /**
     * The task's own mapView field shadows the fragment's field but holds the same instance, since
     * onCreateView passes that instance to execute.
     */
    private class MapLoadTask extends AsyncTask<MapView, Void, MapView> {
        MapView mapView;

        public MapLoadTask(){}

        @Override
        protected MapView doInBackground(MapView... params) {
            mapView = params[0];

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Passing null means no earlier map state is restored into the MapView.
                    mapView.onCreate(null);
                    mapCreated = true;
                    // The fragment may already be started or resumed by now, and the mapCreated
                    // guard skipped those forwards. They are replayed here so the MapView catches
                    // up with the fragment's current state.
                    if (MapDialogFragment.this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) mapView.onStart();
                    if (MapDialogFragment.this.isResumed()) mapView.onResume();
                }
            });

            return mapView;
        }

        @Override
        protected void onPostExecute(MapView mapView) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        @SuppressLint("LongLogTag")
                        public void onMapReady(final GoogleMap currentGoogleMap) {
                            googleMap = currentGoogleMap;
                            if (googleMap != null) {
                                Log.w("ManagementLocation_Fragment", "googleMap = " + googleMap);

                                // The marker and camera move wait until the map has loaded.
                                // clear() first removes anything left from an earlier load.
                                currentGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                                    @Override
                                    public void onMapLoaded() {
                                        Log.e("ManagementLocation_Fragment", "googleMap = onMapLoaded");
                                        currentGoogleMap.clear();

                                        Double lat = destLatitude;
                                        Double lon = destLongitude;

                                        Drawable drawable = getResources().getDrawable(R.drawable.ic_schedule_marker);
                                        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                                        // Scales the marker image to 64 by 64 pixels. The cast
                                        // requires R.drawable.ic_schedule_marker to be a
                                        // BitmapDrawable.
                                        Bitmap color = Bitmap.createScaledBitmap(bitmap, 64, 64, false);
                                        LatLng latLang = new LatLng(lat, lon);
                                        // Zoom level 15 centres the camera on the destination at
                                        // street scale.
                                        currentGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLang, 15.0f));

                                        MarkerOptions markerOptions = new MarkerOptions();
                                        markerOptions.position(latLang);
                                        markerOptions.title("Current Position");
                                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(color));

                                        currentGoogleMap.addMarker(markerOptions);

                                    }
                                });

                                // The my-location layer is turned on when either fine or coarse
                                // location permission is granted. With neither, nothing is enabled
                                // and no permission is requested.
                                if (ContextCompat.checkSelfPermission(MapDialogFragment.this.getActivity().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(MapDialogFragment.this.getActivity().getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                                } else {
                                    currentGoogleMap.setMyLocationEnabled(true);
                                }
                            }
                        }
                    });
                }
            });
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
