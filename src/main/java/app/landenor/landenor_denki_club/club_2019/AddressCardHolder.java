/*
 * Shows a card in the user-info list with the stored address and a small, non-interactive map
 * centred on the user's coordinates. The constructor finds the views and calls setupListeners.
 * That method wires the two edit buttons, then runs bindAddress and setupMap in that order. Both
 * read the shared session and write the latitude and longitude fields, and the map callback reads
 * those fields later, once the map is ready. Both edit buttons start another activity for result
 * with request code 1, so the hosting activity receives their results.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.landenor.landenor_denki_club.AccessLoginFirstState;
import app.landenor.landenor_denki_club.AppConfig;
import app.landenor.landenor_denki_club.R;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

public class AddressCardHolder extends RecyclerView.ViewHolder {

    public final int type = 1;

    protected Context context;
    protected int position;
    protected TextView titleView;
    protected TextView addressView;
    protected ImageButton editAddressButton;
    protected ImageButton editMapButton;
    protected MapView mapView;

    protected GoogleMap map;
    /**
     * Fallback coordinates, kept only when neither the session nor the device's last location
     * supplies a value; bindAddress and setupMap overwrite them.
     */
    double latitude = 13.846409;
    double longitude = 100.53295;

    /**
     * pos is stored as given; the adapter passes the card's view type, which equals its index in
     * the list.
     */
    public AddressCardHolder(View itemView, int pos) {
        super(itemView);
        context = itemView.getContext();
        position = pos;
        titleView = itemView.findViewById(R.id.txtTitle);
        addressView = itemView.findViewById(R.id.txtAddress);
        editAddressButton = itemView.findViewById(R.id.imgBtnEditAddr);
        editMapButton = itemView.findViewById(R.id.imgBtnEditMap);
        mapView = itemView.findViewById(R.id.mapView);

        // All setup happens here, once per holder, including reading the session and starting the
        // map, because the adapter's bind step does nothing.
        setupListeners();

    }

    /**
     * Fills the address text from the session's address, district, province and postal_code
     * values. All four must be non-null, or the view keeps its layout text.
     */
    private void bindAddress() {
        if (AppConfig.session.userInfo != null) {
            // These string defaults are overwritten by the session reads below before they are
            // used.
            String lati = latitude + "";
            String longi = longitude + "";
            String userAddressStr = "";
            String userAddress;
            String userDistrict;
            String userProvince;
            String userPostCode;


            userAddress = AppConfig.session.getValue("address");
            userDistrict = AppConfig.session.getValue("district");
            userProvince = AppConfig.session.getValue("province");
            userPostCode = AppConfig.session.getValue("postal_code");
            lati = AppConfig.session.getValue("latitude");
            longi = AppConfig.session.getValue("longitude");

            if (userAddress != null && userDistrict != null && userProvince != null && userPostCode != null) {
                //add userAddress to view
                userAddressStr = userAddress + "\n" + userDistrict + " " + userProvince + " " + userPostCode;
                Log.e("userAddress", userAddressStr);
                // trim removes the newline and spaces, so four empty values give an empty string
                // and leave the view unchanged.
                if (!userAddressStr.trim().equals("")) {
                    addressView.setText(userAddressStr);
                }
            }

            // Only non-empty values are parsed; Double.parseDouble throws NumberFormatException
            // for text that is not a number.
            if (lati != null && !lati.equals("") && longi != null && !longi.equals("")) {
                latitude = Double.parseDouble(lati);
                longitude = Double.parseDouble(longi);
            }
        }

    }

    /**
     * Opens the location-marking screen; its result reaches the hosting activity with request code
     * 1. The context must be an Activity for the cast to succeed.
     */
    private void openAddressMap() {
        Intent editIntent = new Intent(context, UserInfo_AddressMark_2.class);
        ((Activity) context).startActivityForResult(editIntent, 1);
    }

    /**
     * Opens the text-edit screen, with editPos in EXTRA_TXT_EDIT_POS naming the field to edit;
     * this card only passes "ADDRESS".
     */
    private void openEditText(String editPos) {
        Intent editTextIntent = new Intent(context, UserInfo_Edit_Text.class);
        editTextIntent.putExtra("EXTRA_TXT_EDIT_POS", editPos);
        ((Activity) context).startActivityForResult(editTextIntent, 1);
    }

    /**
     * Chooses each coordinate on its own: the session value when non-empty, else the last known
     * device location, else whatever the field already holds. It then drives the MapView lifecycle
     * by hand and centres the camera when the map is ready.
     */
    private void setupMap() {
        Location mLastLocation = AccessLoginFirstState.fetchLastLocation();
        String userLatitude = (AppConfig.session.userInfo != null) ? AppConfig.session.getValue("latitude") : "";
        String userLongitude = (AppConfig.session.userInfo != null) ? AppConfig.session.getValue("longitude") : "";
        if (userLatitude != null && !userLatitude.equals("")) {
            latitude = Double.parseDouble(userLatitude);
        } else {
            if (mLastLocation != null) {
                latitude = mLastLocation.getLatitude();
            }
        }
        if (userLongitude != null && !userLongitude.equals("")) {
            longitude = Double.parseDouble(userLongitude);
        } else {
            if (mLastLocation != null) {
                longitude = mLastLocation.getLongitude();
            }
        }

        mapView.invalidate();
        // Disabling and unclicking the view keeps the preview from acting on touches.
        mapView.setEnabled(false);
        mapView.setClickable(false);
        // MapView needs onCreate and onResume forwarded before getMapAsync can deliver a map; a
        // null bundle means no saved state is restored.
        mapView.onCreate(null);
        mapView.onResume();
        mapView.getMapAsync(new OnMapReadyCallback() {
            @SuppressLint("LongLogTag")
            @Override
            public void onMapReady(GoogleMap googleMap) {
                Log.e("UserInfo_ViewHolder_Address", "mapView = onMapReady");
                map = googleMap;
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                if (map != null) {
                    Log.w("ManagementLocation_Fragment", "googleMap = " + map);
                    // Zoom 16 frames the point at street level. The fields are read when the
                    // callback runs, so the values chosen above are used.
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 16.0f));
                    // The call below is reached only when fine or coarse location permission is
                    // granted; otherwise the callback returns right after the camera move.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                    } else {
                        return;
                    }
                    map.setMyLocationEnabled(false);

                }
            }
        });
    }

    /**
     * Attaches both button handlers, then loads data. setupMap reads the session coordinates again
     * after bindAddress, so its choice is the one the map uses.
     */
    private void setupListeners() {
        editAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditText("ADDRESS");
            }
        });

        editMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddressMap();
            }
        });

        bindAddress();
        setupMap();
    }
}
