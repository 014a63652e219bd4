/*
 * Scans serial-number barcodes with the device camera, checks each scanned serial with a remote
 * service, and looks up the warranty once an indoor and an outdoor serial, or a single air
 * purifier serial, are known. Camera frames go from previewCallback into the zbar ImageScanner. A
 * hit stops the preview and shows a confirm dialog, and its confirm button sends the serial
 * through submitSerial to handleResponse. Scanning resumes only through restartPreview, which also
 * restarts a one-second autofocus loop controlled by autoFocusActive and handler. The preview runs
 * only while the shared view pager shows page 2, and preview is non-null only when the camera
 * opened, so most handlers use it as the test for a usable camera.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.landenor.libs.UserSession;
import app.landenor.landenor_denki_club.CameraPreview;
import app.landenor.landenor_denki_club.R;
import app.landenor.landenor_denki_club.WarrantyFetcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.json.JSONException;
import org.json.JSONObject;

public class QrCodeFragment extends Fragment {

    private WarrantyFetcher settings;
    /**
     * Client for the serial-check and warranty-lookup requests. It is created in onCreateView, so
     * submitSerial and lookupWarranty need the view to exist first.
     */
    private ApiClient warrantyService;
    private Context appContext;

    String TAG = "Tab_QRCode_Fragment";

    /**
     * Created in onCreateView and used by previewCallback for every frame, so no frame can be
     * scanned before the view has been created.
     */
    ImageScanner scanner;
    /**
     * Null until openCamera succeeds, and null again after releaseCamera or onDestroy. The
     * preview, page and lifecycle code all act on this single instance.
     */
    private Camera camera;
    /**
     * Parameters taken when the camera opens. The flash methods re-read them from the camera
     * before each change, so the zoom and preview size set in onCreateView carry over.
     */
    private Camera.Parameters cameraParams;
    /**
     * Posts the delayed autofocus retries. It is created with no looper argument in onCreateView,
     * so the retries run on that thread's looper.
     */
    private Handler handler;
    /**
     * Stays null when the camera failed to open. Every page and lifecycle handler returns early or
     * skips its camera work when this is null.
     */
    private CameraPreview preview = null;
    private FrameLayout cameraContainer;
    private ViewPager.OnPageChangeListener pageChangeListener;

    private Button flashButton;
    private RadioButton leftRadio;
    private RadioButton rightRadio;

    private boolean scanned = false;
    /**
     * Gate for the autofocus loop: autoFocusRetry calls autoFocus only while this is true.
     * restartPreview sets it to true, and every path that stops the preview or finds a barcode
     * sets it to false.
     */
    private boolean autoFocusActive = true;

    private String lastIndoorSerial = "";
    private String lastOutdoorSerial = "";
    private String lastSerial = "";

    private int retryCount = 0;

    static {
        // Loads the native iconv library once, when the class is first initialized, so it is
        // present before onCreateView creates the scanner.
        System.loadLibrary("iconv");
    }

    /**
     * Records whether torch mode was last applied. turnFlashOn and turnFlashOff change it, and the
     * flash button and updateFlashIcon read it.
     */
    private boolean flashOn;
    private boolean hasFlash;

    /**
     * These two fields hold the confirmed indoor and outdoor serials between scans. handleResponse
     * fills them and lookupWarranty reads them, so they act as the pending state of a scan pair.
     */
    private TextView indoorSerialText;
    private TextView outdoorSerialText;

    /**
     * Opens the default camera only when none is held. If Camera.open throws a RuntimeException
     * because the camera is busy or missing, the error is logged and camera and cameraParams stay
     * null, so onCreateView skips the camera setup and leaves preview null.
     */
    @SuppressLint("LongLogTag")
    private void openCamera() {
        if (camera == null) {
            try {
                this.camera = Camera.open();
                this.cameraParams = this.camera.getParameters();
            } catch (RuntimeException e) {
                Log.e("Camera Error. Failed to Open. Error: ", e.getMessage());
            }
        }
    }

    /**
     * Returns the string stored under key, or "" when obj is null or the key is absent, because
     * getString throws JSONException in that case. For example, {"serial":"X"} read with the key
     * "type" gives "".
     */
    private String getJsonString(JSONObject obj, String key) {
        String result = "";
        try {
            if (obj != null) {
                result = obj.getString(key);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public static QrCodeFragment newInstance() {
        return new QrCodeFragment();
    }

    /**
     * Asks whether to clear both serial fields: OK empties both text views and Cancel does
     * nothing. The dialog is built inside runOnUiThread so callers on any thread can use it, and
     * it is non-cancelable, so the user must press one of the two buttons.
     */
    private void showClearDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView titleText = new TextView(getActivity());
                TextView messageText = new TextView(getActivity());

                titleText.setTypeface(null, Typeface.BOLD);
                titleText.setGravity(Gravity.CENTER);
                titleText.setTextSize(20);
                titleText.setPadding(20, 20, 20, 20);

                messageText.setGravity(Gravity.CENTER);
                messageText.setTextSize(16);
                messageText.setPadding(20, 20, 20, 20);
                messageText.setText("Clean Scan Indoor & Outdoor");

                builder.setView(messageText);

                builder.setPositiveButton(getActivity().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        indoorSerialText.setText("");
                        outdoorSerialText.setText("");
                    }
                });

                builder.setNegativeButton(getActivity().getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                builder.setCancelable(false);

                builder.create();
                builder.show();
            }
        });
    }

    /**
     * Routes a serial-check result by status code. "200" puts the serial in the field named by the
     * response type, "202" shows a result dialog carrying both serials, and any other code shows
     * successMsg as an error. For example, a 200 response with {"serial":"S1","type":"Outdoor"}
     * fills the outdoor field and starts the warranty lookup if the indoor field already holds
     * text.
     */
    private void handleResponse(final String responseCode, String responeBody, final String successMsg) {
        if (responseCode != null && responseCode.equals("200")) {
            JSONObject jsonObject = null;
            String serial = null;
            String type = null;
            try {
                jsonObject = new JSONObject(responeBody);
                serial = getJsonString(jsonObject, "serial");
                type = getJsonString(jsonObject, "type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Indoor and outdoor units form a pair: whichever serial arrives second triggers
            // lookupWarranty, which then reads both fields.
            if (type.equals("Indoor")) {
                indoorSerialText.setText(serial);
                if (!outdoorSerialText.getText().toString().equals("")) {
                    lookupWarranty();
                }
            } else if (type.equals("Outdoor")) {
                outdoorSerialText.setText(serial);
                if (!indoorSerialText.getText().toString().equals("")) {
                    lookupWarranty();
                }
            }else if (type.equals("Air Purifier")) {
                indoorSerialText.setText(serial);
                    lookupWarranty();
            }
            // Resumes scanning for the next barcode after every 200 response, whether or not a
            // lookup was started.
            restartPreview();
        } else if (responseCode.equals("202")) {
            String indoor_serial = null;
            String outdoor_serial = null;
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(responeBody);
                indoor_serial = getJsonString(jsonObject, "indoor_serial");
                outdoor_serial = getJsonString(jsonObject, "outdoor_serial");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A 202 response carries both serials at once. ResultDialogTask shows successMsg and
            // lets the user either open the warranty screen with those serials or go back to
            // scanning.
            getActivity().runOnUiThread(new ResultDialogTask(this, successMsg, indoor_serial, outdoor_serial));
        } else {
            //Display error dialog
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView titleText = new TextView(getActivity());
                    TextView messageText = new TextView(getActivity());

                    titleText.setText(getActivity().getString(R.string.qr_tab_result));
                    titleText.setTypeface(null, Typeface.BOLD);
                    titleText.setGravity(Gravity.CENTER);
                    titleText.setTextSize(20);
                    titleText.setPadding(20, 20, 20, 20);
                    builder.setCustomTitle(titleText);

                    messageText.setText(successMsg);
                    messageText.setGravity(Gravity.CENTER);
                    messageText.setTextSize(16);
                    messageText.setPadding(20, 20, 20, 20);
                    builder.setView(messageText);

                    // The preview was stopped when the barcode was found, so this button is the
                    // only way back to scanning from the error branch.
                    builder.setNegativeButton(getActivity().getString(R.string.qr_tab_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            restartPreview();
                        }
                    });

                    builder.setCancelable(false);

                    builder.create();
                    builder.show();
                }
            });
        }
    }

    /**
     * Opens the manual serial-entry screen. restartPreview later checks the left radio again, so
     * the mode selector returns to scanning once scanning resumes.
     */
    private void openEnterSerial() {
        Intent intent = new Intent(getActivity().getApplicationContext(), Tab_QRCode_Enter_Serial.class);
        startActivity(intent);
    }

    /**
     * Package-private so that ConfirmClickListener can call it. Either serial may be null, for
     * example after a lookup response with no outdoor product, and the extra is then put as null.
     */
    final void openWarrantyInfo(String indoorSerial, String outdoorSerial) {
        Intent intent = new Intent(getActivity().getApplicationContext(), Tab_QRCode_Ewarranty_Info.class);
        intent.putExtra("WARRANTY_INDOOR", indoorSerial);
        intent.putExtra("WARRANTY_OUTDOOR", outdoorSerial);
        startActivity(intent);
    }

    /**
     * Resumes scanning after a scan, a dialog, a flash change or the page coming into view.
     * Checking the left radio first returns the mode selector to scanning.
     */
    final void restartPreview() {
        leftRadio.setChecked(true);
        // The frame callback must be set again because a barcode hit and every stop path clear it.
        // Setting it before startPreview lets the first new frame reach the scanner.
        camera.setPreviewCallback(previewCallback);
        try {
            camera.startPreview();
        } catch (Exception e) {
            Log.d("DBG", "Error starting camera preview: " + e.getMessage());
        }
        // Set before autoFocus is called so that the retry loop it starts is allowed to continue.
        autoFocusActive = true;
        try {
            camera.autoFocus(autoFocusCallback);
        } catch (RuntimeException e) {
            // When autoFocus throws, for example while the preview is not running, autoFocusRetry
            // tries again after 1000 ms and keeps trying at that interval until it succeeds or
            // autoFocusActive becomes false.
            handler.postDelayed(autoFocusRetry, 1000);
        }
    }

    /**
     * Accepts only payloads of exactly 13 characters; anything else, including null, gets a
     * wrong-position dialog. For a 13-character serial, the dialog shows "Serial Number " followed
     * by the serial. Confirm sends it to submitSerial and Cancel resumes scanning.
     */
    private void onQrScanned(final String serial) {
        if (serial != null && serial.length() == 13) {
            String type = serial.substring(4, 5);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            TextView titleText = new TextView(getActivity());
            TextView messageText = new TextView(getActivity());

            titleText.setText(getActivity().getString(R.string.qr_tab_result));
            titleText.setTypeface(null, Typeface.BOLD);
            titleText.setGravity(Gravity.CENTER);
            titleText.setTextSize(20);
            titleText.setPadding(20, 20, 20, 20);
            builder.setCustomTitle(titleText);

            messageText.setText("Serial Number " + serial);
            messageText.setGravity(Gravity.CENTER);
            messageText.setTextSize(16);
            messageText.setPadding(20, 20, 20, 20);
            builder.setView(messageText);

            builder.setPositiveButton(getActivity().getString(R.string.qr_tab_confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    submitSerial(serial);
                }
            });

            builder.setNegativeButton(getActivity().getString(R.string.qr_tab_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    restartPreview();
                }
            });

            builder.setCancelable(false);

            builder.create();
            builder.show();
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView titleText = new TextView(getActivity());
                    TextView messageText = new TextView(getActivity());

                    titleText.setText(getActivity().getString(R.string.main_wrong_position));
                    titleText.setTypeface(null, Typeface.BOLD);
                    titleText.setGravity(Gravity.CENTER);
                    titleText.setTextSize(20);
                    titleText.setPadding(20, 20, 20, 20);
                    builder.setCustomTitle(titleText);

                    messageText.setText(getActivity().getString(R.string.main_scan_wiring));
                    messageText.setGravity(Gravity.CENTER);
                    messageText.setTextSize(16);
                    messageText.setPadding(20, 20, 20, 20);
                    builder.setView(messageText);

                    // Cancel is the only button on this dialog, and it restarts the preview, so
                    // the user rescans instead of submitting a payload of the wrong length.
                    builder.setNegativeButton(getActivity().getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            restartPreview();
                        }
                    });

                    builder.setCancelable(false);

                    builder.create();
                    builder.show();
                }
            });
        }
    }

    /**
     * Sends the serial to be checked. On success, the third value of the callback becomes the
     * message that handleResponse shows in its dialogs. On failure, the message goes through the
     * error branch because "400" is passed with no body.
     */
    private void submitSerial(String serial) {
        this.warrantyService.loadSerialCheck(serial, new ApiClient.SerialCheckCallback() {
            @Override
            public void onSuccess(String responseCode, String responseBody, String serial) {
                handleResponse(responseCode, responseBody, serial);
            }

            @Override
            public void onFailure(String message) {
                handleResponse("400", null, message);
            }
        });
    }

    /**
     * Builds the request from the trimmed field texts: indoor_serial is always sent, even when
     * empty, and outdoor_serial only when it is non-empty. For example, an indoor field of "A1 "
     * and an empty outdoor field give {indoor_serial=A1}. On failure, both fields keep their text.
     */
    private void lookupWarranty() {

        String indoorSerial = indoorSerialText.getText().toString().trim();
        String outdoorSerial = outdoorSerialText.getText().toString().trim();
        Map<String, String> params = new HashMap<String, String>();
        params.put("indoor_serial", indoorSerial);
        if(outdoorSerial != null && !outdoorSerial.equals("")){
            params.put("outdoor_serial", outdoorSerial);
        }

        this.warrantyService.loadWarranty(params, new ApiClient.WarrantyCallback() {
            @Override
            public void onSuccess(UserSession.WarrantyResponse response) {
                // The serials come from the response products, not from the fields. A product
                // missing from the response gives a null serial, which is passed on unchanged.
                String indoorSerial = response.indoorProduct == null ? null : response.indoorProduct.serial;
                String outdoorSerial = response.outdoorProduct == null ? null : response.outdoorProduct.serial;

                openWarrantyInfo(indoorSerial, outdoorSerial);

                // Clearing both fields after the screen opens means the next scans start a new
                // pair.
                indoorSerialText.setText("");
                outdoorSerialText.setText("");
            }

            @Override
            public void onFailure(String message) {

            }
        });

    }

    /**
     * Stops the autofocus loop before stopping the preview, so that no pending retry calls
     * autoFocus on a released camera. It clears the frame callback before release, and sets camera
     * to null so that openCamera can open it again.
     */
    private void releaseCamera() {
        if (camera != null) {
            autoFocusActive = false;
            handler.removeCallbacks(autoFocusRetry);
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * Chooses the drawable from flashOn: the off drawable while the torch is on, and the on
     * drawable while it is off. Callers change flashOn before calling this.
     */
    private void updateFlashIcon() {
        if (flashOn) {
            flashButton.setBackgroundResource(R.drawable.ic_flashlight_off);
        } else {
            flashButton.setBackgroundResource(R.drawable.ic_flashlight_on);
        }
    }

    /**
     * Acts only when the flash is on and both the camera and its parameters exist. The parameters
     * are re-read before the flash mode changes, so zoom and preview size are kept. The preview
     * restarts after the change, and then the flag and icon are updated.
     */
    private void turnFlashOff() {
        if (flashOn && camera != null && cameraParams != null) {
            cameraParams = camera.getParameters();
            cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(cameraParams);
            restartPreview();
            flashOn = false;
            updateFlashIcon();
        }
    }

    /**
     * Mirror of turnFlashOff, but it sets torch mode, which keeps the light on continuously while
     * the preview runs.
     */
    private void turnFlashOn() {
        if (!flashOn && camera != null && cameraParams != null) {
            cameraParams = camera.getParameters();
            cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(cameraParams);
            restartPreview();
            flashOn = true;
            updateFlashIcon();
        }
    }

    /**
     * One step of the autofocus loop: it requests focus only while autoFocusActive is true, and
     * autoFocusCallback posts it again one second after each focus attempt ends. Stopping the loop
     * needs both a false flag and the removal of pending posts, which is what every stop path
     * does.
     */
    private Runnable autoFocusRetry = new Runnable() {
        @Override
        public void run() {
            if (autoFocusActive) {
                try {
                    camera.autoFocus(autoFocusCallback);
                } catch (RuntimeException ex) {
                    handler.postDelayed(autoFocusRetry, 1000);
                }
            }
        }
    };

    /**
     * Scans each delivered preview frame as a zbar Y800 image. Y800 is 8-bit grayscale, so zbar
     * reads only the first width × height bytes, which form the luminance plane of the default
     * NV21 preview format. scanImage returns 0 when nothing is found.
     */
    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // The size is read from the camera on every frame, so the image dimensions always
            // match the current preview size.
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            int result = scanner.scanImage(barcode);

            // On a hit, the preview and the autofocus loop stop at once, so no further frames are
            // scanned while the dialog is open. restartPreview starts both again.
            if (result != 0) {
                autoFocusActive = false;
                QrCodeFragment.this.camera.setPreviewCallback(null);
                QrCodeFragment.this.camera.stopPreview();

                SymbolSet syms = scanner.getResults();
                // Every decoded symbol goes to onQrScanned, so a frame that holds two codes opens
                // two dialogs.
                for (Symbol sym : syms) {
                    Log.w("ScanQRCode", "sym : " + sym.getData());
                    scanned = true;

                    onQrScanned(sym.getData());
                }
            }
        }
    };

    // Mimic continuous auto-focusing
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // Posts the next step one second after each focus attempt, whether or not it
            // succeeded. autoFocusRetry checks autoFocusActive before it focuses again.
            handler.postDelayed(autoFocusRetry, 1000);
        }
    };

    /**
     * Returns the size that findPreviewSize picks from the camera's supported preview sizes.
     */
    private Camera.Size pickPreviewSize(Camera.Parameters parameters) {

        // Use the widest 15:9 preview size
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        Camera.Size optimalSize = null;
        int optimalPixels = 720;

        optimalSize = findPreviewSize(sizes, optimalPixels);

        return optimalSize;
    }

    /**
     * Keeps the widest size whose width divided by 15 equals its height divided by 9 under integer
     * division, so sizes near 15:9 also match. For example, 800×480 gives 53 and 53 and matches,
     * and 1280×768 gives 85 and 85, matches and wins by width. 1280×720 gives 85 and 80 and is
     * skipped.
     */
    protected Camera.Size findPreviewSize(List<Camera.Size> sizes, int optimalPixels) {
        Camera.Size needSize = null;
        for (Camera.Size size : sizes) {
            Boolean whRatioMatched = (size.width / 15) == (size.height / 9);

            // A size replaces the current choice only if it is strictly wider, so when widths are
            // equal the earlier size stays.
            boolean hasBetterFill = needSize == null || size.width > needSize.width;

            if (whRatioMatched && hasBetterFill) {
                needSize = size;
            }
        }

        // No 15:9 size found: fall back to the first supported one
        if (needSize == null) {
            needSize = sizes.get(0);

        }

        return needSize;
    }

    /**
     * Sets up the camera, scanner, preview view, service and all listeners in one pass. The camera
     * parameters are applied before CameraPreview receives the camera, and preview and
     * cameraContainer already exist when the page listener is registered.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.club19_ewarranty_scan_qr_code, container, false);
        appContext = getActivity().getApplicationContext();
        settings = new WarrantyFetcher();
        handler = new Handler();

        // The parameters are configured once here, only when the camera opened, and then applied
        // with setParameters.
        openCamera();

        if (cameraParams != null) {
            // Set zoom level
            int zoomLevel = cameraParams.getMaxZoom() * 1 / 3; // 1/3의 zoom
            if(cameraParams.isZoomSupported()){
                cameraParams.setZoom(zoomLevel);
            }

            // Taking the size from the camera's own supported list means setParameters is never
            // given a size that the camera does not offer.
            Camera.Size size = pickPreviewSize(cameraParams);
            cameraParams.setPreviewSize(size.width, size.height);
            camera.setParameters(cameraParams);
        }

        scanner = new ImageScanner();
        // These density settings apply to all symbol types, so zbar scans every third pixel column
        // and every third pixel row.
        scanner.setConfig(Symbol.NONE, Config.X_DENSITY, 3);
        scanner.setConfig(Symbol.NONE, Config.Y_DENSITY, 3);

        cameraContainer = rootView.findViewById(R.id.cameraPreview);
        // The preview view is created once per view, when the camera opened. The page and
        // lifecycle handlers attach it to or detach it from cameraContainer.
        if (preview == null && camera != null) {
            preview = new CameraPreview(appContext, camera, previewCallback, autoFocusCallback);
        }

        warrantyService = new ApiClient();

        indoorSerialText = rootView.findViewById(R.id.txtIndoorSerial);
        outdoorSerialText = rootView.findViewById(R.id.txtOutdoorSerial);
        flashButton = rootView.findViewById(R.id.btnFlashlight);

        leftRadio = rootView.findViewById(R.id.radioLeft);
        rightRadio = rootView.findViewById(R.id.radioRight);

        // Checks for flash support on every tap. Without flash, a message is shown and the flash
        // state is left as it is; with flash, the tap switches between torch and off.
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ตรวจสอบ current Context ว่ารองรับ Flashlight รึป่าว
                hasFlash = getActivity().getApplicationContext().getPackageManager()
                        .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

                if (!hasFlash) {
                    AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                    alert.setMessage(getActivity().getString(R.string.main_not_support_flash));
                    alert.setButton(getActivity().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alert.show();
                } else if (flashOn) {
                    turnFlashOff();
                } else {
                    turnFlashOn();
                }
            }
        });

        // The shared pager shows this fragment at index 2. Selecting it attaches the preview view
        // and restarts scanning, while selecting any other page stops the focus retries and the
        // preview and then detaches the view. When preview is null because the camera never
        // opened, both cases do nothing.
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int index) {
                if (index == 2) {
                    if (preview == null){
                        return;
                    }

                    // The child-count check keeps the preview from being added a second time when
                    // the page is selected again. Adding a view that already has a parent throws
                    // an exception.
                    if (cameraContainer.getChildCount() == 0) {
                        Log.e("MainTab.viewPager", "addView_Fragment 1");
                        cameraContainer.addView(preview);
                    }
                    restartPreview();
                } else {
                    if (preview == null){
                        return;
                    }

                    autoFocusActive = false;
                    handler.removeCallbacks(autoFocusRetry);
                    camera.stopPreview();
                    camera.setPreviewCallback(null);
                    cameraContainer.removeAllViews();
                }

                Log.e("MainTab.viewPager", "onPageSelected pos = " + index);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        };
        // The listener is registered on a static pager, so onDestroyView removes it. Otherwise the
        // pager would keep calling this fragment after its view is gone.
        MainTab.viewPager.addOnPageChangeListener(pageChangeListener);

        // Text of a checked radio turns white, and an unchecked radio uses the opaque color
        // 0xFF3DBED3. Each radio updates its own color whenever restartPreview or the user changes
        // the selection.
        leftRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                leftRadio.setTextColor(isChecked ? Color.WHITE : 0xFF3DBED3);
            }
        });

        rightRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                rightRadio.setTextColor(isChecked ? Color.WHITE : 0xFF3DBED3);
            }
        });

        // Only a tap on the right radio opens the manual entry screen; the left radio just marks
        // scanning as the current mode.
        rightRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEnterSerial();
            }
        });

        // A long press offers to clear both fields, but only when this field has text. Returning
        // false leaves the event unconsumed, and the outdoor field below uses the same rule.
        indoorSerialText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!indoorSerialText.getText().toString().equals("")) {
                    showClearDialog();
                }
                return false;
            }
        });

        outdoorSerialText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!outdoorSerialText.getText().toString().equals("")) {
                    showClearDialog();
                }
                return false;
            }
        });

        return rootView;
    }

    /**
     * Releases the camera if it is still held and drops the preview, then logs the call.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }

        if (preview != null) {
            preview = null;
        }

        Log.e(TAG, "onDestroy");
    }


    /**
     * Removes the pager listener first so that no page change reaches a released camera, then
     * releases the camera and drops the preview. A new view gets a new camera and preview in
     * onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        MainTab.viewPager.removeOnPageChangeListener(pageChangeListener);
        releaseCamera();
        preview = null;

        Log.e(TAG, "onDestroyView");
    }

    /**
     * Stops the focus retries and the preview but keeps the preview view attached. onStop detaches
     * the view, and onStart or onResume restart scanning when page 2 is showing.
     */
    @Override
    public void onPause() {
        super.onPause();


        if (preview != null) {
            autoFocusActive = false;
            handler.removeCallbacks(autoFocusRetry);
            camera.stopPreview();
            camera.setPreviewCallback(null);
        }

        Log.e(TAG, "onPause");
    }

    /**
     * Applies the same page-2 rule as onPageSelected, because coming back to the foreground does
     * not change which page is selected.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (flashOn) {
            turnFlashOn();
        }

        if (MainTab.viewPager.getCurrentItem() == 2) {
            if (preview != null) {
                Log.e(TAG, "onStart 0");
                if (cameraContainer == null || cameraContainer.getChildCount() == 0){
                    cameraContainer.addView(preview);
                }
                restartPreview();
            }

        } else {
            if (preview != null){
                Log.e(TAG, "onStart 1");

                autoFocusActive = false;
                handler.removeCallbacks(autoFocusRetry);
                camera.stopPreview();
                camera.setPreviewCallback(null);
                cameraContainer.removeAllViews();
            }
        }

        Log.e(TAG, "onResume");
    }

    /**
     * Uses the same page-2 rule as onResume. On page 2, it attaches the preview view when the
     * container is empty and then restarts scanning.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (MainTab.viewPager.getCurrentItem() == 2) {
            if (preview == null) {
                return;
            }

            Log.e(TAG, "onStart 0");
            if (cameraContainer == null || cameraContainer.getChildCount() == 0){
                cameraContainer.addView(preview);
            }
            restartPreview();

        } else {
            if (preview == null){
                return;
            }

            Log.e(TAG, "onStart 1");

            autoFocusActive = false;
            handler.removeCallbacks(autoFocusRetry);
            camera.stopPreview();
            camera.setPreviewCallback(null);
            cameraContainer.removeAllViews();
        }
    }

    /**
     * Like onPause, but it also detaches the preview view from cameraContainer, so that onStart
     * can attach it again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (preview != null) {
            autoFocusActive = false;
            handler.removeCallbacks(autoFocusRetry);
            camera.stopPreview();
            camera.setPreviewCallback(null);
            cameraContainer.removeAllViews();
        }

        Log.e(TAG, "onStop");
    }
}
