/*
 * Shows one schedule job on a card and lets the technician accept it. onCreateView gets the job
 * back from the "job" argument when the field is empty, inflates the card, and fills the texts
 * through bindDetails. It then adds a SupportMapFragment as a child whose onMapReady callback
 * marks the coordinates that bindDetails parsed. An accept tap goes to TechJobService.acceptJob,
 * and its listener shows a result dialog. After a success, the dialog's OK button calls
 * ScheduleTab.restartWithJob with the job's id and type code.
 */
package app.landenor.landenor_denki_club;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

import app.landenor.libs.AppState;

/**
 * Card for one schedule job: the time, air conditioner serials, symptom and address, a map with a
 * marker at the job's location, and an accept button. The job comes in through the constructor and
 * is kept in the arguments as JSON too, so the card the system rebuilds after a rotation has it.
 */
@SuppressLint("ValidFragment")
public class JobCardFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Kept across onCreateView calls. If it is still attached to a parent from an earlier call, it
     * is detached before a new view is inflated.
     */
    View rootView;
    private CardView cardView;

    public TextView typeText;
    public TextView userNameText;
    public TextView timeText;
    public TextView airText;
    public TextView symptomText;
    public TextView addressText;

    private ImageView typeIcon;
    private Button acceptButton;
    private Button cancelButton;

    /**
     * Set by the one-argument constructor, or decoded from the "job" argument when the system
     * recreated the fragment through the empty constructor.
     */
    private AppState.ScheduleItem job;
    private String tag = "CardFragment";

    private TechJobService jobRepository;

    private androidx.fragment.app.FragmentTransaction fragmentTransaction;
    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;
    /**
     * Parsed from the job's strings in bindDetails and read in onMapReady. They stay null until
     * bindDetails has run.
     */
    private Double latitude;
    private Double longitude;

    public JobCardFragment() {
    }

    @SuppressLint("ValidFragment")
    public JobCardFragment(AppState.ScheduleItem job) {
        this.job = job;
        // setArguments has to come first, because getArguments() returns null on a fragment that
        // has no arguments bundle.
        setArguments(new Bundle());
        getArguments().putString("job", new Gson().toJson(job));
    }

    public static JobCardFragment newInstance(AppState.ScheduleItem job) {
        return new JobCardFragment(job);
    }

    // Fragment Lifecycle

    @Override
    @SuppressLint("DefaultLocale")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        // A fragment rebuilt through the no-argument constructor has no job, so it is read back
        // from the JSON string the other constructor stored.
        if (job == null) {
            job = new Gson().fromJson(getArguments().getString("job"), AppState.ScheduleItem.class);
        }
        try {
            rootView = inflater.inflate(R.layout.item_viewpager_2, container, false);
        } catch (InflateException e) {
        }

        jobRepository = new TechJobService();

        cardView = (CardView) rootView.findViewById(R.id.cardView);
        // The maximum elevation is eight times the current one. For example, an elevation of 2
        // gives a maximum of 16.
        cardView.setMaxCardElevation(cardView.getCardElevation() * 8.0F);

        typeText = (TextView) rootView.findViewById(R.id.txtType);
        userNameText = (TextView) rootView.findViewById(R.id.txtUserName);
        timeText = (TextView) rootView.findViewById(R.id.txtTime);
        airText = (TextView) rootView.findViewById(R.id.txtAir);
        symptomText = (TextView) rootView.findViewById(R.id.txtSymptom);
        addressText = (TextView) rootView.findViewById(R.id.txtAddress);

        typeIcon = (ImageView) rootView.findViewById(R.id.imgType);

        acceptButton = (Button) rootView.findViewById(R.id.btnAccept);
        cancelButton = (Button) rootView.findViewById(R.id.btnCancel);

        acceptButton.setOnClickListener(onAcceptClickListener);

        // Runs before getMapAsync's callback can fire, so latitude and longitude are already set
        // when onMapReady reads them.
        bindDetails();

        // Set Map

        mapFragment = SupportMapFragment.newInstance();
        mapFragment.getMapAsync(this);

        // A new SupportMapFragment is added into R.id.map through the child fragment manager on
        // each onCreateView. It lives inside this card's own view.
        fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.map, mapFragment);
        fragmentTransaction.commit();

        return rootView;
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {

        this.googleMap = googleMap;

        this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // createScaledBitmap works in pixels, so the marker is 48 by 48 pixels whatever the screen
        // density. Passing false turns off filtering.
        int height = 48;
        int width = 48;
        // The cast needs ic_schedule_marker to resolve to a BitmapDrawable. Any other drawable
        // type throws ClassCastException.
        BitmapDrawable bitmapdraw = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_schedule_marker);
        Bitmap b = bitmapdraw.getBitmap();
        Bitmap smallMarker = Bitmap.createScaledBitmap(b, width, height, false);

        LatLng latLng = new LatLng(latitude, longitude);
        // Zoom level 16 is centred on the job's coordinates.
        this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
        MarkerOptions options = new MarkerOptions()
                .position(latLng);
        options.icon(BitmapDescriptorFactory.fromBitmap(smallMarker));
        this.googleMap.addMarker(options);

    }

    // View Binding

    private void bindDetails() {

        // The stored time is read as GMT, and the output uses the device's default zone. The
        // seconds are always printed as the literal 00. On a device at GMT+7, a stored time of
        // 03:04:05 shows as 10:04:00.
        SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdfOutput = new SimpleDateFormat("MMM dd, yyyy  HH:mm:00");

        try {
            sdfInput.setTimeZone((TimeZone.getTimeZone("GMT")));
            // If parsing fails, the exception is caught and timeText keeps its layout text.
            final String time1 = sdfOutput.format(sdfInput.parse(job.appointmentDateTime));
            timeText.setText(new String(time1));

        } catch (Exception e) {
        }

        // Set Icon
        if (job.typeCode.equals("1")) {
            // Type codes "1", "2" and "3" pick the clean, repair and install icons. Any other code
            // leaves the layout's icon. typeCode must not be null.
            typeIcon.setImageResource(R.drawable.ic_clean);
        }

        if (job.typeCode.equals("2")) {
            typeIcon.setImageResource(R.drawable.ic_repair);
        }

        if (job.typeCode.equals("3")) {
            typeIcon.setImageResource(R.drawable.ic_install);
        }

        // Set air conditioners
        String airs = "";
        try {
            // serials is a JSON array string whose entries are joined with commas. ["A","B"]
            // builds ",A,B", which becomes "A,B". If the string is not valid JSON, the text is set
            // empty.
            JSONArray serial = new JSONArray(job.serials);

            for (int t = 0; t < serial.length(); t++) {
                airs += "," + serial.getString(t);
                Log.e(tag, "serials : " + airs);
            }

            // Drop the leading comma
            if (airs.length() > 0) {
                airs = airs.substring(1);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        airText.setText(airs);

        // Set Symptom

        if (job.typeCode.equals("1")) {
            // Only the repair type shows the job's own symptom text. Cleaning and install show
            // fixed strings, and unknown codes show "-".
            symptomText.setText(getActivity().getString(R.string.jobs_clearing));
        } else if (job.typeCode.equals("2")) {
            symptomText.setText(job.symptom);
        } else if (job.typeCode.equals("3")) {
            symptomText.setText(getActivity().getString(R.string.jobs_install));
        } else {
            symptomText.setText("-");
        }

        // Set Address

        latitude = Double.parseDouble(job.latitude);
        // parseDouble throws on a null or non-numeric string, and nothing here catches that, so
        // both fields must hold numbers.
        longitude = Double.parseDouble(job.longitude);

        String address = "";

        List<Address> listAddresses = null;
        // getFromLocation blocks until the reverse lookup returns, and it asks for at most one
        // result.
        Geocoder mGeocoder = new Geocoder(getActivity(), Locale.getDefault());

        try {
            listAddresses = mGeocoder.getFromLocation(latitude, longitude, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // After an IOException or an empty result, address stays "" and the address text is blank.
        // Otherwise the first address line is shown.
        if (null != listAddresses && listAddresses.size() > 0) {
            address = listAddresses.get(0).getAddressLine(0);
            listAddresses.get(0).getLocality();
            listAddresses.get(0).getAdminArea();
            listAddresses.get(0).getCountryName();
            listAddresses.get(0).getPostalCode();
            listAddresses.get(0).getFeatureName();

        }

        addressText.setText(address);
    }

    // Accept / reject booking

    private View.OnClickListener onAcceptClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Sends the job this card displays, not one passed in from the click.
            acceptJob(job);
        }

    };

    private View.OnClickListener onRejectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Posted with runOnUiThread, so it can be called from whatever thread the service's listener
     * uses. Any result other than "SUCCESS" shows the already-taken message.
     */
    private void showResultDialog(final String result) {


        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {


                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());


                // Custom TextViews give a bold, centred title and a centred message. setTextSize
                // uses sp, and the padding is 20 pixels on each side.
                TextView title = new TextView(getActivity());
                TextView message = new TextView(getActivity());


                title.setTypeface(null, Typeface.BOLD);
                message.setGravity(Gravity.CENTER);
                title.setGravity(Gravity.CENTER);
                title.setTextSize(20);
                title.setPadding(20, 20, 20, 20);
                message.setTextSize(16);
                message.setPadding(20, 20, 20, 20);
                if (result.equals("SUCCESS")) {
                    title.setText(getString(R.string.jobs_done));
                    message.setText(getString(R.string.jobs_accepted));
                } else {
                    title.setText(getString(R.string.jobs_sorry));
                    message.setText(getString(R.string.jobs_already_taken));
                }


                alert.setCustomTitle(title);
                alert.setView(message);


                alert.setNegativeButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (result.equals("SUCCESS")) {
                            // Only a successful accept calls ScheduleTab.restartWithJob, and only
                            // when OK is pressed.
                            ScheduleTab.restartWithJob(job.id,job.typeCode);
                        }


                    }
                });

                // Not cancelable, so the dialog closes only through OK. That keeps the success
                // path from skipping restartWithJob.
                alert.setCancelable(false);
                alert.create();
                alert.show();



            }
        });
    }

    // Take Action
    private void acceptJob(final AppState.ScheduleItem job) {
        // The error string from onError is not passed on. Every failure shows the same
        // already-taken dialog.
        jobRepository.acceptJob(job, new TechJobService.AcceptJobListener() {
            @Override
            public void onError(String error) {

                showResultDialog("failed");
            }

            @Override
            public void onSuccess() {
                Log.i("DIALOG","Success");
                showResultDialog("SUCCESS");
            }
        });
    }



}
