/*
 * Runs a camera preview, passes each frame to a ZBar ImageScanner, and shows decoded text in a
 * text view. A hit turns off autofocus, removes the preview callback and stops the preview. The
 * Scan button turns all three back on, and Submit sends the shown text to redeemAc and only logs
 * the outcome. Autofocus loops: each completion posts autoFocusRunnable one second later, and it
 * refocuses only while autoFocusEnabled is true.
 */
package app.landenor.landenor_denki_club;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

/**
 * Scans a code from the camera preview with ZBar and submits its text through
 * LandenorApiTask.redeemAc.
 */
public class ScanQRCode extends Activity {

    static {
        // Loaded in a static block, so the native iconv library is present before any ZBar class
        // is used.
        System.loadLibrary("iconv");
    }

    private Camera camera;
    private CameraPreview preview;
    private Handler handler;
    private LandenorApiTask submitter;

    TextView resultText;
    Button scanButton;
    Button submitButton;
    ImageScanner scanner;

    /**
     * Becomes true once a frame decodes. The Scan button only rearms the camera while this is set.
     */
    private boolean hasResult = false;
    /**
     * Breaks the refocus loop when cleared. The runnable checks it when it runs, not when it is
     * posted.
     */
    private boolean autoFocusEnabled = true;

    /**
     * Any failure in Camera.open, such as the camera being in use or not permitted, is swallowed,
     * and null is returned.
     */
    public static Camera openCamera() {
        Camera c = null;
        try {
            c = Camera.open();
        }
        catch (Exception e) {
        }
        return c;
    }

    private Runnable autoFocusRunnable = new Runnable() {
        public void run() {
            if (ScanQRCode.this.autoFocusEnabled) {
                camera.autoFocus(autoFocusCallback);
            }
        }
    };

    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            // "Y800" is 8-bit grayscale. The default NV21 preview frame starts with its full-size
            // luminance plane, so the scanner reads the first width times height bytes.
            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            // scanImage returns the number of symbols found, so 0 means keep waiting for the next
            // frame.
            int result = scanner.scanImage(barcode);

            if (result != 0) {
                autoFocusEnabled = false;
                ScanQRCode.this.camera.setPreviewCallback(null);
                ScanQRCode.this.camera.stopPreview();

                SymbolSet syms = scanner.getResults();
                // If one frame holds several symbols, each overwrites the text, and the last one
                // stays on screen.
                for (Symbol sym : syms) {
                    resultText.setText(sym.getData());
                    hasResult = true;
                }
            }
        }
    };

    /**
     * The preview callback is removed before release so that no frame reaches a released camera.
     * Nulling the field makes a second call do nothing.
     */
    private void releaseCamera() {
        if (camera != null) {
            autoFocusEnabled = false;
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            // Each autofocus completion, whether it succeeded or failed, schedules the next
            // attempt one second later.
            handler.postDelayed(autoFocusRunnable, 1000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.club_scan_qr_code);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        handler = new Handler();
        camera = openCamera();
        // With the camera busy elsewhere or not allowed there is nothing to scan with.
        if (camera == null) {
            finish();
            return;
        }

        Camera.Parameters parameters = camera.getParameters();
        // Sets zoom to two thirds of the maximum using integer math. For example, a maximum of 30
        // gives 30 * 2 / 3 = 20.
        int maxZoom = parameters.getMaxZoom();
        if (parameters.isZoomSupported()) {
            parameters.setZoom(maxZoom * 2 / 3);
        }
        Camera.Size size = parameters.getPreviewSize();
        parameters.setPreviewSize(size.width, size.height);
        camera.setParameters(parameters);

        scanner = new ImageScanner();
        // A density of 3 makes ZBar scan every third column and row.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);

        preview = new CameraPreview(this, camera, previewCallback,
                autoFocusCallback);
        // This local FrameLayout shadows the preview field, which is why the field is written as
        // this.preview on the next line.
        FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
        preview.addView(this.preview);

        submitter = new LandenorApiTask();

        resultText = (TextView) findViewById(R.id.txtScan);
        scanButton = (Button) findViewById(R.id.btnScan);
        submitButton = (Button) findViewById(R.id.btnSubmit);

        scanButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Rearms in a set order: callback, then preview, then autofocus with the flag
                // turned back on.
                if (hasResult) {
                    hasResult = false;
                    resultText.setText("");
                    camera.setPreviewCallback(previewCallback);
                    camera.startPreview();
                    autoFocusEnabled = true;
                    camera.autoFocus(autoFocusCallback);
                }
            }
        });

        submitButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // An empty text means nothing has been scanned, so no request is sent.
                if (!resultText.getText().toString().equals("")) {
                    submitter.redeemAc((String) resultText.getText(), new LandenorApiTask.AcRewardListener() {

                        @Override
                        public void onSuccess(String acCount, String redeemCount) {
                            Log.i("ScanQRCode","SendSuccess");
                        }

                        @Override
                        public void onFailure(String error) {
                            Log.e("ScanQRCode","SendFailed : " + error);
                        }
                    } );
                }
            }
        });
    }

    /**
     * The preview holds this camera for the whole screen, so it is released only when the screen
     * goes, and a rescan after a pause still has it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseCamera();
    }
}
