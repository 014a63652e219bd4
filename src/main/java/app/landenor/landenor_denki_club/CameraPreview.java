/*
 * Shows a camera preview on a SurfaceView and keeps its size at a fixed 0.6 side ratio. The caller
 * supplies an opened Camera plus preview and autofocus callbacks. The surface callbacks drive the
 * camera: surfaceCreated attaches the display, and surfaceChanged restarts the preview, rotated 90
 * degrees, then starts one autofocus. Nothing is released when the surface is destroyed.
 */
package app.landenor.landenor_denki_club;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback{

    private int displayMode = 1;
    private int cameraId = -1;
    private SurfaceHolder holder;
    private Camera camera;
    private Camera.PreviewCallback previewCallback;
    private Camera.AutoFocusCallback autoFocusCallback;

    /**
     * The camera must already be open; this view starts and stops its preview but never opens or
     * releases it.
     */
    public CameraPreview(Context context, Camera camera,
                         Camera.PreviewCallback previewCallback,
                         Camera.AutoFocusCallback autoFocusCallback) {
        super(context);

        this.camera = camera;
        this.previewCallback = previewCallback;
        this.autoFocusCallback = autoFocusCallback;

        holder       = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Shrinks one side so that the short side is 0.6 times the long side, keeping the view inside
     * the space it was offered.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int scaledHeight = MeasureSpec.getSize(heightMeasureSpec);
        int scaledWidth = MeasureSpec.getSize(widthMeasureSpec);
        double ratio = (0.6);
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        if (isPortrait) {
            // Portrait example: offered 1080x1920, 1080 is not above 1920*0.6=1152, so height
            // becomes (int)(1080/0.6+0.5)=1800, giving 1080x1800.
            if (scaledWidth > (scaledHeight * ratio)) {
                scaledWidth = (int) ((scaledHeight * ratio) + (0.5));
            } else {
                scaledHeight = (int) ((scaledWidth / ratio) + (0.5));
            }
        } else {
            // Landscape example: offered 1920x1080, 1080 is not above 1152, so width becomes
            // (int)(1080/0.6+0.5)=1800, giving 1800x1080.
            if (scaledHeight > (scaledWidth * ratio)) {
                scaledHeight = (int) ((scaledWidth * ratio) + (0.5));
            } else {
                scaledWidth = (int) ((scaledHeight / ratio) + (0.5));
            }
        }
        setMeasuredDimension(scaledWidth, scaledHeight);
    }

    /**
     * Runs after surfaceCreated and again on every size or format change, so it restarts the
     * preview each time.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (this.holder.getSurface() == null){
            return;
        }

        // The preview must stop before it is reconfigured, and the exception is ignored because
        // the preview may not be running yet.
        try {
            camera.stopPreview();
        } catch (Exception e){
        }

        try {

            camera.setDisplayOrientation(90);

            camera.setPreviewDisplay(this.holder);
            // Every preview frame goes to the caller's callback from here on.
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();

            // One autofocus pass after the preview starts, and its result goes to the caller's
            // callback.
            camera.autoFocus(autoFocusCallback);
        } catch (Exception e){
            Log.d("DBG", "Error starting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.d("DBG", "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {}
}
