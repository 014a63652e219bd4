/*
 * Lets the user pick and send a new profile picture, and provides picture helpers that
 * UserInfo_Card_ID also uses. The camera and album buttons launch the intent built by cameraIntent
 * or galleryIntent. onActivityResult turns the result into a scaled bitmap with readPicture and a
 * cached JPEG with savePicture, keeping both in resizedBitmap and outputFile. Confirm uploads
 * outputFile, and only a successful upload moves resizedBitmap into the session. The cached file
 * is deleted when it is replaced and when the screen is destroyed.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import app.landenor.landenor_denki_club.AppConfig;
import app.landenor.landenor_denki_club.R;
import app.landenor.landenor_denki_club.StoragePermissionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Profile picture change, opened from the picture icon of UserInfo_Main (request code 1). The
 * picture comes from the camera or the gallery, is scaled to at most 500 px and sent as the
 * "profile_img" file. On success the session keeps the new picture and the screen returns
 * RESULT_OK with result "SUCCESS". Cancel finishes without a result.
 */
public class UserInfo_Edit_PictSelect extends Activity {

    /**
     * The request codes 0 and 1 let onActivityResult tell a camera result from a gallery result.
     */
    private final int requestCamera = 0;
    private final int requestGallery = 1;

    /**
     * The file the camera app writes into. It is deleted once the shot has been read.
     */
    private File cameraFile = null;
    /**
     * The cached JPEG of the current choice; null until a picture has been saved, which is what
     * Confirm checks.
     */
    private File outputFile = null;
    /**
     * The bitmap that matches outputFile. It is handed to the session only after the upload
     * succeeds.
     */
    private Bitmap resizedBitmap;

    private ImageView imageView;
    private ProgressBar uploadProgressBar;
    private Button cameraButton;
    private Button albumButton;
    private Button confirmButton;
    private Button cancelButton;
    private app.landenor.landenor_denki_club.ApiClient uploadClient;

    /**
     * Camera shots are written to DCIM/Camera through the app's FileProvider ("<package>.provider").
     */
    static Intent cameraIntent(Activity activity, File cameraFile) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri photoUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", cameraFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // The write grant lets the camera app write the shot into the provider URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    static File newCameraFile() {
        File cameraPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File cameraDir = new File(cameraPath, "Camera");
        // mkdirs also succeeds quietly when the folder already exists. Its result is not checked.
        cameraDir.mkdirs();
        // The name is the current time in milliseconds followed by ".png".
        return new File(cameraDir, System.currentTimeMillis() + ".png");
    }

    static Intent galleryIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // The picker is restricted to content on the device and wrapped in a chooser titled
        // "Select File".
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        return Intent.createChooser(intent, "Select File");
    }

    /**
     * Reads the picked picture, turns a camera shot upright by its EXIF orientation, scales it to at
     * most 500 px and returns it. Null when the picture can't be read.
     */
    static Bitmap readPicture(Activity activity, Uri source, File cameraFile) {
        // Any IOException, including a failure to open the URI, leaves picture null, and then the
        // method returns null.
        Bitmap picture = null;
        try {
            InputStream in = activity.getContentResolver().openInputStream(source);
            picture = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (picture == null) {
            return null;
        }
        if (cameraFile != null) {
            try {
                // EXIF is read from the camera file's own path, and a missing tag counts as normal
                // orientation.
                int orientation = new ExifInterface(cameraFile.getAbsolutePath()).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // Only the three rotation values are handled; flips and any other value give 0
                // degrees, so no rotation is done.
                int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                        : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                        : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
                if (degrees != 0) {
                    Matrix matrix = new Matrix();
                    matrix.setRotate(degrees);
                    // Rotating by 90 or 270 degrees swaps width and height, so the size check
                    // below sees the upright size.
                    picture = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The longer side is scaled to 500 and the other in proportion, multiplying before
        // dividing so integer division loses little. 2000x1500 gives 2000*500/2000 = 500 by
        // 1500*500/2000 = 375. A 400x300 picture is returned as it is, so pictures are never
        // enlarged.
        final int MAX_SIZE = 500;
        int width = picture.getWidth();
        int height = picture.getHeight();
        if (width > MAX_SIZE || height > MAX_SIZE) {
            int longer = Math.max(width, height);
            return Bitmap.createScaledBitmap(picture, width * MAX_SIZE / longer, height * MAX_SIZE / longer, true);
        }
        return picture;
    }

    /**
     * Writes the picture as JPEG (quality 50) into the app's cache folder. Null if writing fails.
     */
    static File savePicture(Activity activity, Bitmap picture) {
        // The cache folder is private to the app, and the name is the current time in milliseconds
        // plus ".jpg".
        File file = new File(activity.getCacheDir(), System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            picture.compress(Bitmap.CompressFormat.JPEG, 50, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            // On a write failure the caller gets null and keeps its earlier choice.
            return null;
        }
        return file;
    }

    private void uploadImage() {
        // The picture always goes under the single field name "profile_img".
        Map<String, File> imageMap = new HashMap<>();
        imageMap.put("profile_img", outputFile);
        uploadProgressBar.setVisibility(View.VISIBLE);
        // Disabled while the request runs, so a second tap cannot start another upload.
        confirmButton.setEnabled(false);
        uploadClient.uploadFiles(imageMap, null, new app.landenor.landenor_denki_club.ApiClient.UploadCallback() {
            @Override
            public void onError(String errmsg) {
                // The screen stays open, so the user can confirm again.
                uploadProgressBar.setVisibility(View.INVISIBLE);
                confirmButton.setEnabled(true);
            }

            @Override
            public void onSuccess() {
                uploadProgressBar.setVisibility(View.INVISIBLE);
                // onCreate shows this bitmap the next time the screen opens.
                AppConfig.session.profileBitmap = resizedBitmap;
                finishWithResult("SUCCESS");
            }
        });
    }

    private void finishWithResult(String result) {
        // The launching intent is returned as the result, carrying the "result" extra.
        Intent intent = getIntent();
        intent.putExtra("result", result);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick changes nothing, and any earlier choice stays.
        if (resultCode != RESULT_OK) {
            return;
        }
        Bitmap picture = null;
        // Camera shots are read from cameraFile with the file passed for EXIF rotation, and the
        // file is deleted afterwards whether or not reading worked.
        if (requestCode == requestCamera && cameraFile != null) {
            picture = readPicture(this, Uri.fromFile(cameraFile), cameraFile);
            cameraFile.delete();
        } else if (requestCode == requestGallery && data != null && data.getData() != null) {
            picture = readPicture(this, data.getData(), null);
        }
        if (picture != null) {
            File saved = savePicture(this, picture);
            if (saved != null) {
                // The old cached file is deleted only after the new one has been saved, so a
                // failed read or save keeps the previous choice intact.
                if (outputFile != null) {
                    outputFile.delete();
                }
                resizedBitmap = picture;
                outputFile = saved;
                imageView.setImageBitmap(resizedBitmap);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.club19_user_edit_pict);
        uploadClient = new app.landenor.landenor_denki_club.ApiClient();

        imageView = (ImageView) findViewById(R.id.imgViewPict);
        uploadProgressBar = (ProgressBar) findViewById(R.id.pgBarUploadPict);
        cameraButton = (Button) findViewById(R.id.btnSelectCamera);
        albumButton = (Button) findViewById(R.id.btnSelectAlbum);
        confirmButton = (Button) findViewById(R.id.btnConfirm);
        cancelButton = (Button) findViewById(R.id.btnCancel);

        Typeface typeface = Typeface.createFromAsset(getAssets(), AppConfig.fontPath);
        cameraButton.setTypeface(typeface);
        albumButton.setTypeface(typeface);
        confirmButton.setTypeface(typeface);
        cancelButton.setTypeface(typeface);

        // The current picture is shown until a new one is chosen.
        if (AppConfig.session.profileBitmap != null) {
            imageView.setImageBitmap(AppConfig.session.profileBitmap);
        }

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the permission check returns false, the click does nothing.
                if (StoragePermissionHelper.checkStoragePermission(UserInfo_Edit_PictSelect.this)) {
                    cameraFile = newCameraFile();
                    startActivityForResult(cameraIntent(UserInfo_Edit_PictSelect.this, cameraFile), requestCamera);
                }
            }
        });

        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StoragePermissionHelper.checkStoragePermission(UserInfo_Edit_PictSelect.this)) {
                    startActivityForResult(galleryIntent(), requestGallery);
                }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uploads only once a picture has been chosen.
                if (outputFile != null) {
                    uploadImage();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without setting a result; onDestroy deletes any cached pick.
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Deletes the cached pick whether or not it was uploaded.
        if (outputFile != null) {
            outputFile.delete();
        }
        super.onDestroy();
    }
}
