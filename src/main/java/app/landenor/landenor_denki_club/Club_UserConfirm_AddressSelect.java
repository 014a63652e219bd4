/*
 * Lets the user pick a photo source for an upload step, shows the stored address, and displays a
 * read-only map centred on a stored or last known coordinate. The mode passed in by the caller
 * chooses the label text and is forwarded to the picture editor as its list position. When the
 * mode equals 8, a tap on the address area opens the text editor. Child screens are started for
 * results with request codes 1 (text edit), 2 (picture edit) and 8 (address mark), and
 * onActivityResult routes their replies. A successful upload finishes this screen with RESULT_OK
 * and "SUCCESS"; cancel and back finish it through finishWithResult.
 */
package app.landenor.landenor_denki_club;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;

public class Club_UserConfirm_AddressSelect extends Activity {

    private Context context = null;
    private TextView titleText;
    private TextView topicText;
    private TextView addressText;
    private Button cameraButton;
    private Button albumButton;
    private Button cancelButton;
    private LinearLayout addressLayout;

    private String permissionOption;
    private final String logTag = "Club_UserConfirm_PictSelect";
    private LandenorApiTask helper;
    /**
     * Set from the EXTRA_ADD_SELECT_POS extra in onCreate; stays 0 when the activity is started
     * without extras, and getInt also yields 0 for a missing key.
     */
    private int mode = 0;
    private final int noneCode = 0;
    /**
     * Becomes true only when the text editor (request 1) returns SUCCESS; finishWithResult reports
     * it to the caller.
     */
    private boolean addressSaved = false;
    private final int confirmCode = 1;
    private final int maxSize = 100;
    private File photoFile = null;

    private MapView mapView;
    private GoogleMap googleMap;
    private Button toMapButton;

    /**
     * Map centre used when neither AppConfig.appState nor the last known location gives a
     * coordinate.
     */
    double latitude = 13.846409;
    double longitude = 100.53295;

    /**
     * Reached from the camera button when storage permission is already held, or from
     * onRequestPermissionsResult once it is granted.
     */
    private void takePhoto() {
        openPictEdit(0, mode);
    }


    private void chooseFromLibrary() {
        openPictEdit(1, mode);
    }

    private void finishWithResult() {
        String status;

        if (addressSaved == true)
            status = new String("ADDR_SUCCESS");
        else
            status = new String("ADDR_FAILED");

        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", status);

        // The caller always receives RESULT_CANCELED here; only the "result" extra, ADDR_SUCCESS
        // or ADDR_FAILED, tells whether an address was saved during this visit.
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    private void openAddressMark() {
        Intent editMap = new Intent(Club_UserConfirm_AddressSelect.this, Club_UserConfirm_AddressMark.class);
        // Request code 8 routes the reply to the branch that re-runs initMap.
        startActivityForResult(editMap, 8);
    }

    // setInputType: 0 = camera, 1 = album
    private void openPictEdit(int setInputType, int ListPos) {
        Intent editPict = new Intent(Club_UserConfirm_AddressSelect.this, Club_UserConfirm_Pict_Edit.class);
        editPict.putExtra("EXTRA_PICT_EDIT_POS", ListPos);
        editPict.putExtra("EXTRA_PICT_EDIT", setInputType);
        startActivityForResult(editPict, 2);
    }

    private void openTextEdit(int ListPos) {
        // context is assigned in onCreate, so this must only run after onCreate; the cast works
        // because context is this activity.
        Intent editText = new Intent(context, Club_UserConfirm_Text_Edit.class);
        editText.putExtra("EXTRA_TXT_EDIT_POS", ListPos);
        ((Activity) context).startActivityForResult(editText, 1);
    }

    /**
     * Each coordinate is resolved on its own: a non-empty AppConfig.appState string wins, then the
     * last known location, else the field keeps its value. For example, a stored latitude "13.9"
     * with an empty longitude and no location gives 13.9 and 100.53295. Double.parseDouble throws
     * NumberFormatException if a stored string is not numeric.
     */
    private void initMap() {
        Location location = AccessLoginFirstState.fetchLastLocation();

        if (AppConfig.appState.latitude != null && !AppConfig.appState.latitude.equals(""))
            latitude = Double.parseDouble(AppConfig.appState.latitude);
        else {
            if (location != null) {
                latitude = location.getLatitude();
                Log.i("Connect", "Latitude = " + location.getLatitude());
            } else {
                Log.i("Connect", "Location = " + location);
            }
        }

        if (AppConfig.appState.longitude != null && !AppConfig.appState.longitude.equals(""))
            longitude = Double.parseDouble(AppConfig.appState.longitude);
        else {
            if (location != null) {
                longitude = location.getLongitude();
                Log.i("Connect", "Longitude = " + location.getLongitude());
            } else {
                Log.i("Connect", "Location = " + location);
            }
        }

        mapView.setEnabled(false);
        mapView.setClickable(false);
        // MapView.onCreate must run before getMapAsync; the callback fires later and reads
        // latitude and longitude as they are at that moment.
        mapView.onCreate(null);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @SuppressLint("LongLogTag")
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
                if (googleMap != null) {
                    Log.w("ManagementLocation_Fragment", "googleMap = " + map);

                    googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            Log.e("ManagementLocation_Fragment", "googleMap = " + "onMapLoaded");
                        }
                    });
                    // Zoom level 16 on the resolved coordinate; this runs again each time initMap
                    // is re-run after request 8.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 16));

                    // setMyLocationEnabled throws SecurityException without a location permission,
                    // so the layer is turned on only if fine or coarse location is granted.
                    if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                        googleMap.setMyLocationEnabled(true);
                    }
                }
            }
        });
    }

    /**
     * Only modes 5, 6 and 7 change the title and topic; any other mode keeps the text from the
     * layout.
     */
    private void updateLabels() {
        switch (mode) {
            case 5:
                setIdCardLabels();
                break;

            case 6:
                setBankBookLabels();
                break;

            case 7:
                setRegAddrLabels();
                break;

            default:
                break;
        }
    }

    private void setBankBookLabels() {
        titleText.setText(getString(R.string.account_copy_book_bank));
        topicText.setText(getString(R.string.account_upload_copy_book_bank));
    }

    private void setRegAddrLabels() {
        titleText.setText(getString(R.string.account_copy_reg_addr));
        topicText.setText(getString(R.string.account_upload_copy_reg_addr));
    }

    private void setIdCardLabels() {
        titleText.setText(getString(R.string.account_copy_id_card));
        topicText.setText(getString(R.string.account_upload_copy_id_card));
    }

    @SuppressLint("LongLogTag")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("Club_UserConfirm_PictSelect", "onActivityResult");
        // Each reply is matched by request code; a RESULT_OK reply must carry a "result" extra,
        // because status.equals is called on it directly.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String status = data.getStringExtra("result");
                if (status.equals("SUCCESS")) {
                    // The address is read back from AppConfig.appState, not from the returned
                    // intent.
                    addressText.setText(AppConfig.appState.address1);
                    addressSaved = true;
                }
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                String status = data.getStringExtra("result");
                if (status.equals("UPLOAD_SUCCESS")) {
                    // An upload success closes this screen at once and passes SUCCESS with
                    // RESULT_OK up to the caller, while the address branches keep the screen open.
                    Intent i = new Intent();
                    i.putExtra("result", "SUCCESS");
                    setResult(RESULT_OK, i);
                    finish();
                }
            }
        } else if (requestCode == 8) {
            if (resultCode == RESULT_OK) {
                String status = data.getStringExtra("result");
                if (status.equals("LOCATION_SUCCESS")) {
                    // The mark screen is expected to have updated the AppConfig.appState
                    // coordinates, so initMap re-centres the map on them.
                    initMap();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back takes the same path as the cancel button, so the caller gets the address status
        // extra either way.
        finishWithResult();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.club_user_confirm_address);

        helper = new LandenorApiTask();
        context = this;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mode = extras.getInt("EXTRA_ADD_SELECT_POS");
        }

        titleText = (TextView) findViewById(R.id.txtTitle);
        topicText = (TextView) findViewById(R.id.txtTopic);
        addressText = (TextView) findViewById(R.id.txtAddress);
        addressLayout = (LinearLayout) findViewById(R.id.layoutAdd);
        cameraButton = (Button) findViewById(R.id.btnSelectCamera);
        albumButton = (Button) findViewById(R.id.btnSelectAlbum);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        mapView = (MapView) findViewById(R.id.mapView);
        toMapButton = (Button) findViewById(R.id.btnToMap);

        Typeface font = Typeface.createFromAsset(getAssets(), AppConfig.fontPath);
        cancelButton.setTypeface(font);

        // Labels change only when cusValid is exactly "1".
        if (AppConfig.appState.cusValid.equals("1")) {
            updateLabels();
        }

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // permissionOption is stored before the check so that a later granted result with
                // request code 123 resumes this action; when the check fails no editor opens here.
                permissionOption = "Take Photo";
                if (StoragePermissionHelper.checkStoragePermission(Club_UserConfirm_AddressSelect.this))
                    takePhoto();
            }
        });

        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionOption = "Choose from Library";
                if (StoragePermissionHelper.checkStoragePermission(Club_UserConfirm_AddressSelect.this))
                    chooseFromLibrary();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });

        toMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddressMark();
            }
        });

        addressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.w("ViewHolder", "OnClick pos = " + mode);
                // Only mode 8 opens the text editor; taps in other modes only log.
                if (mode == 8)
                    openTextEdit(mode);
            }
        });

        // Shows the stored address before any edit; request 1 refreshes it from the same field.
        addressText.setText(AppConfig.appState.address1);

        // Runs after findViewById so mapView is already set.
        initMap();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 123 with its first permission granted continues; a denial or an empty
        // result array leaves the screen unchanged.
        if (requestCode == 123) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (permissionOption.equals("Take Photo")) {
                    takePhoto();
                } else if (permissionOption.equals("Choose from Library")) {
                    chooseFromLibrary();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwarding onResume lets the MapView render; its onCreate was forwarded earlier inside
        // initMap.
        mapView.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
