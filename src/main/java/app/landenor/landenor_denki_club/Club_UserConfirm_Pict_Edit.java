package app.landenor.landenor_denki_club;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Takes one document picture and uploads it. Opened with request code 2 by
 * Club_UserConfirm_PictSelect and Club_UserConfirm_AddressSelect: EXTRA_PICT_EDIT picks the source
 * (0 = camera, 1 = album) and EXTRA_PICT_EDIT_POS the list row (5 to 8), which is sent as picture
 * slot row - 5 through LandenorApiTask.uploadPicture. The caller gets RESULT_OK with "result"
 * UPLOAD_SUCCESS or UPLOAD_FAILED; leaving the camera or album without a picture finishes with
 * RESULT_CANCELED.
 */
public class Club_UserConfirm_Pict_Edit extends Activity {

    private final int requestCamera = 0;
    private final int requestAlbum = 1;
    private final String logTag = "Club_UserConfirm_Pict_Edit";

    private int listPos = 0;
    private File cameraFile = null;
    private LandenorApiTask uploader;
    private ProgressDialog progressDialog;

    private void openCamera() {
        File cameraDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        cameraDir.mkdirs();
        cameraFile = new File(cameraDir, System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".provider", cameraFile));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, requestCamera);
    }

    private void openAlbum() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Select File"), requestAlbum);
    }

    /**
     * Decodes the picture and writes it as JPEG into the cache folder. Null when it can't be read
     * or written.
     */
    private File savePicture(Uri source) {
        File file = new File(getCacheDir(), System.currentTimeMillis() + ".jpg");
        try {
            InputStream in = getContentResolver().openInputStream(source);
            Bitmap picture = BitmapFactory.decodeStream(in);
            in.close();
            if (picture == null) {
                return null;
            }
            FileOutputStream out = new FileOutputStream(file);
            picture.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }

    private void finishWithResult(String result) {
        Intent intent = new Intent();
        intent.putExtra("result", result);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void uploadPicture(File file) {
        progressDialog = ProgressDialog.show(this, null, "Please wait...", true);
        // The listener runs on the request thread, so both outcomes hop to the UI thread.
        uploader.uploadPicture(file, String.valueOf(listPos - 5), new LandenorApiTask.PictureUploadListener() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        finishWithResult("UPLOAD_SUCCESS");
                    }
                });
            }

            @Override
            public void onFailure(final String errorMessage) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Log.e(logTag, "upload failed : " + errorMessage);
                        finishWithResult("UPLOAD_FAILED");
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri source = null;
        if (resultCode == RESULT_OK) {
            if (requestCode == requestCamera && cameraFile != null) {
                source = Uri.fromFile(cameraFile);
            } else if (requestCode == requestAlbum && data != null) {
                source = data.getData();
            }
        }
        if (source == null) {
            finish();
            return;
        }
        File file = savePicture(source);
        if (file == null) {
            finishWithResult("UPLOAD_FAILED");
        } else {
            uploadPicture(file);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cameraFile != null) {
            outState.putString("cameraFile", cameraFile.getAbsolutePath());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        uploader = new LandenorApiTask();

        int inputType = 0;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            listPos = extras.getInt("EXTRA_PICT_EDIT_POS");
            inputType = extras.getInt("EXTRA_PICT_EDIT");
        }

        if (savedInstanceState != null) {
            String cameraPath = savedInstanceState.getString("cameraFile");
            if (cameraPath != null) {
                cameraFile = new File(cameraPath);
            }
        } else if (inputType == 0) {
            openCamera();
        } else {
            openAlbum();
        }
    }
}
