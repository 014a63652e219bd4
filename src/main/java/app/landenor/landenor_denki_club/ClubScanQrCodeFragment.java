/*
 * Runs a camera QR scanner page inside a pager. Preview frames go to a ZBar ImageScanner, and a
 * decoded code stops the preview and is sorted by onQrCodeScanned into either a single-code reward
 * redemption or a two-code warranty request. The scan state shared with ScanResultRunnable and its
 * button listeners (scanStep, firstCode, secondCode) records which label is still needed, and
 * reset clears it. Most dialog buttons resume scanning through startPreview, which also restarts a
 * once-a-second autofocus loop. Lifecycle and page-change hooks run the preview only while pager
 * page 0 is shown, and onDestroyView releases the camera.
 */
package app.landenor.landenor_denki_club;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Calendar;
import java.util.List;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import app.landenor.libs.AppState;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ClubScanQrCodeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ClubScanQrCodeFragment extends Fragment {

    /**
     * Key and file name of the preferences entry holding the day of month on which the version
     * check last got a CLOSED reply.
     */
    private static final String SP_DATE = "SP_DATE";
    private static final String CHECK_DATE = "CHECK_DATE";
    String TAG = "ClubScanQRCodeFragment";
    private Context context;
    static {
        System.loadLibrary("iconv");
    }

    private ImageButton optionButton;
    private boolean hasScanned = false;
    /**
     * Gates the autofocus loop: autoFocusRunnable only requests focus while this is true, so
     * setting it false ends the once-a-second retries.
     */
    private boolean scanning = true;
    /**
     * Scanned codes with their last two characters dropped. An empty string means that label has
     * not been captured yet, and updateUi and onQrCodeScanned test for that to decide which label
     * comes next.
     */
    String firstCode = "";
    private String firstScanData = "";
    String secondCode = "";
    /**
     * 0 while waiting for the first scan, 1 after the user confirms the first code of a pair;
     * ConfirmClickListener raises it and reset sets it back to 0.
     */
    int scanStep = 0;
    private Button flashlightButton;
    private TextView titleText;
    private boolean hasFlash;
    private boolean flashOn;
    private Camera camera;
    /**
     * Stays null if Camera.open failed; the flash methods and onCreateView check it before
     * touching parameters.
     */
    private Camera.Parameters cameraParams;
    /**
     * Null whenever no camera could be opened, and the page and lifecycle hooks use that to skip
     * all camera work.
     */
    private CameraPreview cameraView = null;
    private FrameLayout cameraPreviewLayout;
    private TextView otherMenuText;
    private TechJobService accountRegistry;
    private WarrantyFetcher scanRepository;
    private LandenorApiTask scanApi;
    private Handler handler;
    /**
     * Dialog-type values passed to showScanResult and showWrongPosition; ScanResultRunnable
     * compares the type against the literals 1 and 2, so these must keep those values.
     */
    private final int indoorType = 1;
    private final int cardType = 2;
    ImageScanner scanner;
    private ViewPager.OnPageChangeListener pageChangeListener;


    /**
     * Requests autofocus; autoFocusCallback posts this runnable again one second after each
     * attempt, forming a loop that lasts until scanning goes false or the runnable is removed from
     * the handler.
     */
    private Runnable autoFocusRunnable = new Runnable() {
        @Override
        public void run() {
            if (scanning) {
                try {
                    camera.autoFocus(autoFocusCallback);
                } catch (RuntimeException rE) {
                    // When focusing cannot start, retrying after a second keeps the loop alive
                    // instead of ending it.
                    handler.postDelayed(autoFocusRunnable, 1000);
                }
            }
        }
    };

    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {

            // The size is read from the camera on each frame, so the Image dimensions match the
            // buffer after any setPreviewSize call.
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            // The leading width×height bytes of an NV21 frame, the default preview format, are its
            // luminance plane, which is what a Y800 image describes.
            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            // scanImage returns how many symbols it decoded; zero means wait for the next frame.
            int result = scanner.scanImage(barcode);
            if (result != 0) {
                // Scanning stops and the frame callback is detached before the result is handled,
                // so no later frame can raise a second result while a dialog is open; startPreview
                // attaches it again.
                scanning = false;
                ClubScanQrCodeFragment.this.camera.setPreviewCallback(null);
                ClubScanQrCodeFragment.this.camera.stopPreview();
                SymbolSet syms = scanner.getResults();
                // Each decoded symbol is passed on, so a frame holding several symbols runs
                // onQrCodeScanned once per symbol.
                for (Symbol sym : syms) {
                    Log.w("ScanQRCode", "sym : " + sym.getData());
                    hasScanned = true;
                    onQrCodeScanned(sym.getData());
                }
            }
        }
    };

    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            // Schedules the next focus attempt one second later whatever the outcome, keeping the
            // autofocus loop going.
            handler.postDelayed(autoFocusRunnable, 1000);
        }
    };

    /**
     * Returns to the first-scan state, discarding codes from an unfinished pair, and refreshes the
     * title and buttons. Called on cancel, after a warranty result, and when a code arrives with
     * both codes already filled.
     */
    final void reset() {
        scanStep = 0;
        firstCode = "";
        firstScanData = "";
        secondCode = "";
        Log.d(TAG, "Status QR Code Scan :" + scanStep);
        updateUi();
    }

    /**
     * The version check is skipped when today's day of month matches the stored one; the day is
     * only stored on a CLOSED reply, so any other reply leaves the check to run again on the next
     * view creation.
     */
    private void verifyDailyCheck() {
        final int today = getDayOfMonth();
        // Returns -1 when nothing is stored, which never equals a day of month (1 to 31), so the
        // first run always checks.
        int lastupdate = getSavedCheckDate();
        // Only the day number is compared: with 5 stored, the check is skipped on the 5th and also
        // on the 5th of the next month.
        if (today != lastupdate) {
            // Only the failure callback acts: a CLOSED status shows the blocking update dialog
            // with the server message and records today's day.
            scanApi.fetchAppVersion(getOsVersionLabel(), getAppVersionName(), new LandenorApiTask.AppVersionListener() {
                @Override
                public void onFailure(String data, String msg) {
                    if (data != null && data.equals("CLOSED")) {
                        showUpdateDialog(msg);
                        saveCheckDate(today);
                    }
                }
            });
        }
    }

    private Camera.Size pickPreviewSize(Camera.Parameters parameters) {
        return chooseBestSize(parameters.getSupportedPreviewSizes(), 640);
    }

    @SuppressLint("LongLogTag")
    private void openCamera() {
        // Opens only when no camera is held; on failure only the error is logged and camera stays
        // null.
        if (camera == null) {
            try {
                camera = Camera.open();
                cameraParams = camera.getParameters();
            } catch (RuntimeException e) {
                Log.e("Camera Error. Failed to Open. Error: ", e.getMessage());
            }
        }
    }

    private int getDayOfMonth() {
        // Day of month only, 1 to 31; month and year are not kept.
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    private String getOsVersionLabel() {
        // Sent with the version check, e.g. "android 11" for release 11.
        return "android " + Build.VERSION.RELEASE;
    }

    private int getSavedCheckDate() {
        // Mode 0 is Context.MODE_PRIVATE.
        return context.getSharedPreferences(CHECK_DATE, 0).getInt(SP_DATE, -1);
    }

    /**
     * Falls back to an empty string if the package cannot be found.
     */
    private String getAppVersionName() {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String versionName = "";
        try {
            versionName = packageManager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static ClubScanQrCodeFragment newInstance() {
        ClubScanQrCodeFragment fragment = new ClubScanQrCodeFragment();
        return fragment;
    }

    public ClubScanQrCodeFragment() {
        // Required empty public constructor
    }

    /**
     * Shows the success dialog after a warranty request. Its only button clears the pair and
     * restarts scanning, and since the dialog is not cancelable, that button is the only way out.
     */
    private void showWarrantyActivated() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView showText = new TextView(getActivity());
                TextView txtTitle = new TextView(getActivity());
                txtTitle.setTypeface(null, Typeface.BOLD);
                txtTitle.setGravity(Gravity.CENTER);
                txtTitle.setTextSize(20);
                txtTitle.setPadding(20, 20, 20, 20);
                showText.setGravity(Gravity.CENTER);
                showText.setTextSize(16);
                showText.setPadding(20, 20, 20, 20);
                txtTitle.setText("E-warranty");
                showText.setText(getString(R.string.main_warranty_activated_success));
                builder.setCustomTitle(txtTitle);
                builder.setView(showText);
                builder.setNegativeButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reset();
                        startPreview();
                    }
                });
                builder.setCancelable(false);
                Dialog dialog = builder.create();
                builder.show();
            }
        });
    }

    /**
     * Shown during step 1 when a label of the wrong kind is scanned; type picks the hint, indoor
     * or card, and any other value leaves the body empty. OK resumes scanning with the step and
     * the stored code kept, so only the missing label has to be scanned.
     */
    private void showWrongPosition(final int type) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView showText = new TextView(getActivity());
                TextView txtTitle = new TextView(getActivity());
                txtTitle.setTypeface(null, Typeface.BOLD);
                txtTitle.setGravity(Gravity.CENTER);
                txtTitle.setTextSize(20);
                txtTitle.setPadding(20, 20, 20, 20);
                showText.setGravity(Gravity.CENTER);
                showText.setTextSize(16);
                showText.setPadding(20, 20, 20, 20);
                txtTitle.setText(getString(R.string.main_wrong_position));
                if (type == indoorType) {
                    showText.setText(getString(R.string.main_scan_indoor));
                } else if (type == cardType) {
                    showText.setText(getString(R.string.main_scan_card));
                }
                builder.setCustomTitle(txtTitle);
                builder.setView(showText);
                builder.setNegativeButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startPreview();
                    }
                });
                builder.setCancelable(false);
                Dialog dialog = builder.create();
                builder.show();
            }
        });
    }

    /**
     * A non-null code gets the confirm or cancel dialog from ScanResultRunnable, showing the code
     * without its last two characters and using the first two as a number. For example, a
     * 15-character code starting "21" gives prefix 21 and a 13-character display code. parseInt
     * needs two leading digits, which onQrCodeScanned checks before calling. A null code shows a
     * fixed prompt whose button only restarts the preview.
     */
    private void showScanResult(final int type, final String code) {
        if (code != null) {
            final String acCodeScan = code.substring(0, code.length() - 2);
            final int codePrefix = Integer.parseInt(code.substring(0, 2));
            getActivity().runOnUiThread(new ScanResultRunnable(this, codePrefix, acCodeScan, type, code));
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView txtTitle = new TextView(getActivity());
                    txtTitle.setText(getString(R.string.main_wrong_position));
                    txtTitle.setTypeface(null, Typeface.BOLD);
                    txtTitle.setGravity(Gravity.CENTER);
                    txtTitle.setTextSize(20);
                    txtTitle.setPadding(20, 20, 20, 20);
                    builder.setCustomTitle(txtTitle);
                    TextView showText = new TextView(getActivity());
                    showText.setText("กรุณาสแกนที่ผังวงจรไฟฟ้า\n(Wiring diagram)ด้านข้างที่ขันสายไฟ\nเพื่อสะสมแต้ม");
                    showText.setGravity(Gravity.CENTER);
                    showText.setTextSize(16);
                    showText.setPadding(20, 20, 20, 20);
                    builder.setView(showText);
                    builder.setNegativeButton(getString(R.string.text_cancel), new DialogInterface
                            .OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startPreview();
                        }
                    });
                    builder.setCancelable(false);
                    Dialog dialog = builder.create();
                    builder.show();
                }
            });
        }
    }

    /**
     * Shows a non-cancelable dialog with the server message. Its button opens this app's store
     * page, trying the market: URI first and falling back to the web page when no installed app
     * handles it.
     */
    private void showUpdateDialog(final String msg) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(msg);
                builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        final String appPackageName = getActivity().getPackageName();
                        Intent intent;
                        try {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                            startActivity(intent);
                        } catch (ActivityNotFoundException anfe) {
                            intent =
                                    new Intent(
                                            Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)
                                    );
                            startActivity(intent);
                        }
                    }
                });
                builder.setCancelable(false);
                Dialog dialog = builder.create();
                builder.show();
            }
        });
    }

    /**
     * Starts the reward screen with the points and model from the redeem reply as the string
     * extras RECEIVE_POINT and RECEIVE_MODEL.
     */
    private void openRewardReceive(final String point, final String model) {
        Intent intent = new Intent(getActivity().getApplicationContext(), Club_RewardReceive.class);
        intent.putExtra("RECEIVE_POINT", point);
        intent.putExtra("RECEIVE_MODEL", model);
        startActivity(intent);
    }

    /**
     * Brings the title, the menu text and the option button into line with scanStep and the stored
     * codes; it touches views, so it must run on the UI thread.
     */
    final void updateUi() {
        if (scanStep == 0) {
            titleText.setText(getString(R.string.main_scan_card_or_indoor));
            otherMenuText.setText(getString(R.string.main_txt_other));
            optionButton.setVisibility(View.VISIBLE);

        } else {
            // When only one code is filled, the title asks for the other label; e.g. with
            // firstCode set and secondCode empty, the card prompt shows.
            if (firstCode.equals("")) {
                titleText.setText(getString(R.string.main_scan_indoor));
            } else if (secondCode.equals("")) {
                titleText.setText(getString(R.string.main_scan_card));
            }
            otherMenuText.setText(getString(R.string.text_cancel));
            // Set again on each step-1 refresh and left attached after reset; the scanStep check
            // makes a tap do nothing at step 0.
            otherMenuText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (scanStep > 0) {
                        reset();
                    }
                }
            });
            // Hides the page-switch button while a pair is being collected.
            optionButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Resumes scanning. It attaches the frame callback again after a hit, restarts the preview and
     * restarts the autofocus loop, and it expects camera to be open. scanning is set before
     * focusing so that autoFocusRunnable keeps looping.
     */
    final void startPreview() {
        camera.setPreviewCallback(previewCallback);
        try {
            camera.startPreview();
        } catch (Exception e) {
            Log.d("DBG", "Error starting camera preview: " + e.getMessage());
        }
        scanning = true;
        try {
            camera.autoFocus(autoFocusCallback);
        } catch (RuntimeException re) {
            // If focusing cannot start at once, the runnable retries after a second.
            handler.postDelayed(autoFocusRunnable, 1000);
        }
    }

    /**
     * Reads the current push token, keeps a copy in the shared app state only when it is non-null,
     * and sends it to the server even when it is null. Success, failure and any exception thrown
     * while starting the request are only logged.
     */
    private void registerFcmToken() {
        final String token = FirebaseInstanceId.getInstance().getToken();
        Log.i("FIRE_BASE", "Token = " + token);
        if (token != null)
            AppConfig.appState.deviceToken = new String(token);
        try {
            accountRegistry.registerDevice(token, new TechJobService.DeviceTokenListener() {
                @Override
                public void onSuccess() {
                    Log.i("ACCOUNT_LOG", "REGISTER TOKEN SUCCESS");
                }

                @Override
                public void onError(final String msg) {
                    Log.i("ACCOUNT_LOG", "REGISTER TOKEN FAILED");
                }
            });
        } catch (Exception e) {
            Log.i("FIRE_BASE", "ERROR = " + e);
        }
    }

    /**
     * Handles each decoded symbol. Only 15-character codes starting with two digits are accepted; anything else shows the
     * wiring prompt. The first two digits select the flow. Below 18, a single code is redeemed on
     * its own. At 18 and above, two codes are collected and sent together as a warranty request.
     */
    private void onQrCodeScanned(final String code) {
        if (code != null && code.length() == 15
                && Character.isDigit(code.charAt(0)) && Character.isDigit(code.charAt(1))) {
            // acCodeScan drops the last two characters (15 becomes 13) and is what gets stored and
            // shown. acCodeType is the fifth character, which marks the label kind: "C" is taken
            // as the card code and, during step 1, "F" as the indoor code.
            final String acCodeScan = code.substring(0, code.length() - 2);
            final String acCodeType = code.substring(4, 5);
            final int codePrefix = Integer.parseInt(code.substring(0, 2));
            // The decision runs on the UI thread because it reads and writes the scan state and
            // opens dialogs.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (scanStep == 0) {
                        // A prefix below 18, such as 05, marks a single-code label, which the
                        // result dialog's confirm redeems at once; 18 and above, such as 18 or 42,
                        // starts a pair.
                        if (codePrefix < 18) {
                            showScanResult(cardType, code);
                        } else if (codePrefix >= 18) {
                            // At step 0 either label may come first. A non-C code is kept as
                            // firstCode and the dialog asks for the card next; a C code is kept as
                            // secondCode and the dialog asks for the indoor label. The code is
                            // stored before the user confirms, which is why cancel resets.
                            if (!acCodeType.equals("C")) {
                                firstCode = new String(acCodeScan);
                                firstScanData = new String(code);
                                showScanResult(cardType, code);
                            } else {
                                secondCode = new String(acCodeScan);
                                showScanResult(indoorType, code);
                            }
                        }
                    } else if (firstCode.equals("")) {
                        if (!acCodeType.equals("F")) {
                            showWrongPosition(indoorType);
                        } else {
                            firstCode = new String(acCodeScan);
                            firstScanData = new String(code);
                            showScanResult(cardType, code);
                        }
                    } else if (secondCode.equals("")) {
                        if (!acCodeType.equals("C")) {
                            showWrongPosition(cardType);
                        } else {
                            secondCode = new String(acCodeScan);
                            showScanResult(indoorType, code);
                        }
                    } else {
                        // Both codes are already held, so the state goes back to step 0.
                        reset();
                    }
                }
            });
        } else {
            // Wrong length, null code, or no two leading digits. The dialog button resumes scanning with the step and
            // codes unchanged.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView txtTitle = new TextView(getActivity());
                    txtTitle.setText(getString(R.string.main_wrong_position));
                    txtTitle.setTypeface(null, Typeface.BOLD);
                    txtTitle.setGravity(Gravity.CENTER);
                    txtTitle.setTextSize(20);
                    txtTitle.setPadding(20, 20, 20, 20);
                    builder.setCustomTitle(txtTitle);
                    TextView showText = new TextView(getActivity());
                    showText.setText(getString(R.string.main_scan_wiring));
                    showText.setGravity(Gravity.CENTER);
                    showText.setTextSize(16);
                    showText.setPadding(20, 20, 20, 20);
                    builder.setView(showText);
                    builder.setNegativeButton(getString(R.string.text_cancel), new DialogInterface
                            .OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startPreview();
                        }
                    });
                    builder.setCancelable(false);
                    Dialog dialog = builder.create();
                    builder.show();
                }
            });
        }
    }

    /**
     * Redeems a single-code label using the full scanned code; an empty code sends nothing. On
     * success it sets the reward menu's static flag and opens the reward screen; on failure it
     * opens a dialog chosen by the server message.
     */
    final void sendScanCode(String code) {
        if (!code.equals("")) {
            scanApi.redeemAc(code, new LandenorApiTask.AcRewardListener() {
                @Override
                public void onSuccess(String point, String model) {
                    Log.i("ScanQRCode", "SendSuccess");
                    RewardMenuFragment.pointsVisible = true;
                    openRewardReceive(point, model);
                }
                @Override
                public void onFailure(final String data) {
                    Log.e("ScanQRCode", "SendFailed : " + data);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            TextView showText = new TextView(getActivity());
                            TextView txtTitle = new TextView(getActivity());
                            showText.setTextSize(18);
                            showText.setPadding(20, 20, 20, 20);
                            showText.setGravity(Gravity.CENTER);
                            // Already-used code: OK resumes scanning.
                            if (data != null && data.equals("A/C already used.")) {
                                showText.setText(getString(R.string.main_qr_already_scanned));
                                builder.setNegativeButton(getString(R.string.text_ok), new DialogInterface
                                        .OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startPreview();
                                    }
                                });
                            } else if ("Token invalid".equals(data)) {
                                txtTitle.setText(getString(R.string.main_duplicate_logins));
                                showText.setText(getString(R.string.main_logout_auto));
                                txtTitle.setTypeface(null, Typeface.BOLD);
                                txtTitle.setGravity(Gravity.CENTER);
                                txtTitle.setTextSize(20);
                                txtTitle.setPadding(20, 20, 20, 20);
                                builder.setCustomTitle(txtTitle);
                                builder.setPositiveButton(getString(R.string.text_ok), new DialogInterface
                                        .OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SessionPrefs sessionPrefs = new SessionPrefs(getActivity()
                                                .getApplicationContext());
                                        if (sessionPrefs.isLoggedIn())
                                            com.facebook.login.LoginManager.getInstance().logOut();
                                        sessionPrefs.setLoggedIn(false);
                                        sessionPrefs.setLoggedOut(true);
                                        AppConfig.appState.isLoggedIn = false;
                                        AppConfig.appState.isLoggedOut = true;
                                        getActivity().finish();
                                    }
                                });
                            } else {
                                // Any other message, including null, shows a generic try-again
                                // dialog whose OK resumes scanning.
                                showText.setText(getString(R.string.main_try_again));
                                txtTitle.setText(getString(R.string.main_results_erroneous));
                                txtTitle.setTypeface(null, Typeface.BOLD);
                                txtTitle.setGravity(Gravity.CENTER);
                                txtTitle.setTextSize(20);
                                txtTitle.setPadding(20, 20, 20, 20);
                                builder.setCustomTitle(txtTitle);
                                builder.setNegativeButton(getString(R.string.text_ok), new DialogInterface
                                        .OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startPreview();
                                    }
                                });
                            }
                            builder.setView(showText);
                            builder.setCancelable(false);
                            Dialog dialog = builder.create();
                            builder.show();
                        }
                    });
                }
            });
        }
    }

    /**
     * Sends the paired codes as one warranty request; an empty string sends nothing. Both outcomes
     * are handled on the UI thread: success shows the activation dialog, whose OK resets and
     * resumes, while failure resets and resumes at once without a message.
     */
    final void submitCode(String code) {
        if (!code.equals("")) {
            scanRepository.requestWarranty(code, new WarrantyFetcher.WarrantyCallback() {
                @Override
                public void onWarrantyLoaded(AppState.AppStateResult state) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showWarrantyActivated();
                        }
                    });
                }

                @Override
                public void onWarrantyFailed() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reset();
                            startPreview();
                        }
                    });
                }
            });
        }
    }

    /**
     * Stops scanning and releases the camera. The pending autofocus is removed before the preview
     * stops, so it cannot run against a camera being stopped.
     */
    private void stopCamera() {
        if (camera != null) {
            scanning = false;
            handler.removeCallbacks(autoFocusRunnable);
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            // Cleared so that openCamera opens a new camera on the next onCreateView and onDestroy
            // finds nothing left to release.
            camera = null;
        }
    }

    private void saveCheckDate(int currentDate) {
        SharedPreferences getSP = context.getSharedPreferences(CHECK_DATE, 0);
        SharedPreferences.Editor editor = getSP.edit();
        editor.putInt(SP_DATE, currentDate);
        // commit writes synchronously, so the day is saved before the method returns.
        editor.commit();
    }

    /**
     * The icon shows the action a tap will take: while the torch is on, the off icon is shown.
     */
    private void updateFlashButton() {
        if (flashOn) {
            flashlightButton.setBackgroundResource(R.drawable.ic_flashlight_off);
        } else {
            flashlightButton.setBackgroundResource(R.drawable.ic_flashlight_on);
        }
    }

    private void turnFlashOff() {
        if (flashOn) {
            if (camera != null) {
                if (cameraParams != null) {
                    // Parameters are read again from the camera rather than reusing the cached
                    // copy, so the zoom and preview size set in onCreateView are kept and only the
                    // flash mode changes.
                    cameraParams = camera.getParameters();
                    cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(cameraParams);
                    // startPreview here also turns scanning and the autofocus loop back on.
                    startPreview();
                    flashOn = false;
                    updateFlashButton();
                }
            }
        }
    }

    private void turnFlashOn() {
        if (!flashOn) {
            if (camera != null) {
                if (cameraParams != null) {
                    cameraParams = camera.getParameters();
                    // TORCH keeps the light on continuously during the preview instead of firing
                    // only on capture.
                    cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(cameraParams);
                    startPreview();
                    flashOn = true;
                    updateFlashButton();
                }
            }
        }
    }

    // Picks the widest 4:3 size, or the first supported size if none is 4:3
    protected Camera.Size chooseBestSize(List<Camera.Size> supportedSizes, final int desiredMinSize) {
        Camera.Size best = null;
        for (Camera.Size size : supportedSizes) {
            // Integer division loosens the 4:3 test: 640×480 passes (160 = 160), 1280×720 fails
            // (320 vs 240), and a near size such as 643×481 also passes (160 = 160).
            boolean desiredSize = ((size.width / 4 == size.height / 3)
                    && (best == null || size.width > best.width));

            if (desiredSize) {
                best = size;
            }
        }

        if (best == null) {
            // For example, a list of [1280×720, 1920×1080] has no 4:3 size, so 1280×720 is used.
            best = supportedSizes.get(0);
        }

        return best;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.club_scan_qr_code_2, container, false);
        context = getActivity().getApplicationContext();
        scanRepository = new WarrantyFetcher();
        handler = new Handler();
        // Camera setup depends on openCamera: when cameraParams is null, zoom and preview size are
        // left unset.
        openCamera();
        if (cameraParams != null) {
            // Zoom is set to two thirds of the maximum, rounded down: a maximum of 30 gives 20,
            // and 10 gives 6.
            int maxZoom = cameraParams.getMaxZoom();
            if (cameraParams.isZoomSupported()) {
                // Set the camera zoom level
                cameraParams.setZoom((maxZoom * 2) / 3);
            }

            Camera.Size pi = pickPreviewSize(cameraParams);
            cameraParams.setPreviewSize(pi.width, pi.height);

            // Applied before the preview view below is created for this camera.
            camera.setParameters(cameraParams);
        }
        scanner = new ImageScanner();
        // A density of 3 makes the scanner read every third pixel column and row, and symbol type
        // 0 applies the setting to every symbology.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);

        cameraPreviewLayout = (FrameLayout) rootView.findViewById(R.id.cameraPreview);
        // Created for each view with the camera opened above; onDestroyView clears it.
        if (cameraView == null && camera != null) {
            cameraView = new CameraPreview(context, camera, previewCallback,
                    autoFocusCallback);
            Log.e("ClubPager.pagerControl", "c = " + ClubPager.pager.getCurrentItem());
        }

        scanApi = new LandenorApiTask();

        flashlightButton = (Button) rootView.findViewById(R.id.btnFlashlight);
        optionButton = (ImageButton) rootView.findViewById(R.id.imBtnOption);
        otherMenuText = (TextView) rootView.findViewById(R.id.txtOtherMenu);

        titleText = (TextView) rootView.findViewById(R.id.txtTitleQRCode);
        titleText.setText(getString(R.string.main_scan_card_or_indoor));

        flashlightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flash support is checked on every tap; without a flash, an information dialog
                // shows and the torch is not touched.
                hasFlash = getActivity().getApplicationContext().getPackageManager()
                        .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
                if (!hasFlash) {
                    AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                    alert.setMessage(getString(R.string.main_not_support_flash));
                    alert.setButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });
                    alert.show();
                } else {
                    if (flashOn)
                        turnFlashOff();
                    else
                        turnFlashOn();
                }
            }
        });

        optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the pager to page 1, where the page listener below stops the preview
                // and detaches the camera view.
                ClubPager.pager.setCurrentItem(1);
            }
        });

        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageScrollStateChanged(int position) { }

            @Override
            public void onPageSelected(int position) {
                int pos = position;
                // Page 0 is the scanner page.
                if (pos == 0) {
                    // No preview view means no camera was opened, so there is nothing to start.
                    if (cameraView == null) {
                        return;
                    }
                    // The view is added only to an empty layout, so returning to the page does not
                    // add it twice.
                    if (cameraPreviewLayout.getChildCount() == 0) {
                        Log.e("ClubPager.pagerControl", "addView_Fragment 1");
                        cameraPreviewLayout.addView(cameraView);
                    }
                    startPreview();
                    Log.e("ClubPager.pagerControl", "onPageSelected pos = " + pos);
                } else {
                    if (cameraView == null) {
                        return;
                    }
                    // Leaving the scanner page stops the autofocus loop, the preview and the frame
                    // callback, and removes the preview view; the camera stays open for a return
                    // to page 0.
                    scanning = false;
                    handler.removeCallbacks(autoFocusRunnable);
                    camera.stopPreview();
                    camera.setPreviewCallback(null);
                    cameraPreviewLayout.removeAllViews();
                    Log.e("ClubPager.pagerControl", "onPageSelected pos = " + pos);
                }
            }
        };
        // Added to the shared pager here and removed in onDestroyView, so it stops acting once
        // this view is destroyed.
        ClubPager.pager.addOnPageChangeListener(pageChangeListener);

        accountRegistry = new TechJobService();
        // Both network calls start on every view creation; the version check itself skips days
        // already recorded.
        verifyDailyCheck();
        registerFcmToken();

        // Without a container, null is returned after all of the setup above has already run.
        if (container == null) {
            return null;
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Once onDestroyView has run stopCamera, camera is already null and nothing happens here.
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();        // release the camera for other applications
            camera = null;
        }
        Log.e(TAG, "onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releasing the camera and clearing cameraView let the next onCreateView open the camera
        // again and build a new preview view for it.
        stopCamera();
        cameraView = null;
        ClubPager.pager.removeOnPageChangeListener(pageChangeListener);
        Log.e(TAG, "onDestroyView");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();

        if (flashOn)
            turnFlashOn();
        Log.e(TAG, "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Matches onPageSelected: only page 0 gets an attached view and a running preview, and on
        // any other page the preview stays stopped and the view detached.
        int c = ClubPager.pager.getCurrentItem();
        if (c == 0) {
            if (cameraView != null) {
                Log.e(TAG, "onStart 0");
                if (cameraPreviewLayout == null || cameraPreviewLayout.getChildCount() == 0) {
                    cameraPreviewLayout.addView(cameraView);
                }
                startPreview();
            }
        } else {
            if (cameraView != null) {
                Log.e(TAG, "onStart 1");
                scanning = false;
                handler.removeCallbacks(autoFocusRunnable);
                camera.stopPreview();
                camera.setPreviewCallback(null);
                cameraPreviewLayout.removeAllViews();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops scanning and detaches the preview view when the fragment stops; the camera stays
        // open until onDestroyView, and onStart restarts the preview.
        if (cameraView != null) {
            scanning = false;
            handler.removeCallbacks(autoFocusRunnable);
            camera.stopPreview();
            camera.setPreviewCallback(null);
            cameraPreviewLayout.removeAllViews();
        }
        Log.e(TAG, "onStop");
    }
}
