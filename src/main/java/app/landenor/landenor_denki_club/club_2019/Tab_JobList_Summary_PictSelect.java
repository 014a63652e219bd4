/*
 * Lets the user take a photo or pick one from the device, scales it to at most 1024 pixels per
 * side, writes it to a file, previews it and uploads that file; in view mode it instead downloads
 * the stored server image and shows it. onCreate reads the caller's extras and then starts the
 * camera, the picker or the download. Camera and picker results come back through onActivityResult
 * to a handler that starts a worker thread and finishes its view updates on the UI thread via
 * runOnUiThread. The handlers share resultBitmap, outputFile and realPath: a non-null resultBitmap
 * gates the confirm button, outputFile is what gets uploaded, and realPath names the file that
 * deleteTempFile removes. A successful upload finishes the activity with RESULT_OK and a "result"
 * extra of SUCCESS.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import app.landenor.landenor_denki_club.AppConfig;
import app.landenor.landenor_denki_club.LandenorApiTask;
import app.landenor.landenor_denki_club.MainActivity;
import app.landenor.landenor_denki_club.R;
import app.landenor.landenor_denki_club.StoragePermissionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Tab_JobList_Summary_PictSelect extends Activity {

    private TextView titleText;
    private TextView topicText;
    private Button cameraButton;
    private Button albumButton;
    private Button cancelButton;
    private Button confirmButton;
    private ProgressBar uploadProgress;
    private ImageView previewView;
    /**
     * Public static handle to a second image view from the layout; it is assigned in onCreate, and
     * nothing in this class draws into it.
     */
    public static ImageView staticPreview;

    /**
     * URI of the latest camera file or picked image; the gallery handler loads the preview
     * straight from it.
     */
    private Uri imageUri;
    private ExifInterface exifInfo;

    /**
     * Either "Take Photo" or "Choose from Library", set before the storage check so that
     * onRequestPermissionsResult can resume the matching launch.
     */
    private String pendingAction;
    private Bitmap sourceBitmap;
    private final String logTag = "Tab_JobList_Summary_PictSelect";

    /**
     * Set from EXTRA_PICT_SELECT_TYPE in onCreate: 1 opens the camera and 2 opens the picker. Any
     * other value shows the stored server image, including the default 0 when no extras arrive.
     */
    private int pictSelectType = 0;
    private String selectTitle;     //名称（ファイル名にも使う）
    private String unitName;        //画像の種類（before_image,after_image）
    private String jobName = null;
    private String orderId = null;

    /**
     * Request codes that onActivityResult uses to route each result to the camera handler or the
     * gallery handler.
     */
    private final int cameraRequestCode =0;
    private final int galleryRequestCode =1;

    /**
     * Final scaled bitmap. It stays null until a capture, pick or download has been processed, and
     * the confirm button uploads only when it is non-null.
     */
    private Bitmap resultBitmap;

    /**
     * Target file handed to the camera app in launchCamera and read back in handleCameraResult. It
     * is not saved anywhere else, so both calls must happen in the same activity instance.
     */
    private File cameraFile = null;
    /**
     * File passed to uploadPicture: either the overwritten camera file, or a newly written file in
     * the app folder for picked or downloaded images.
     */
    private File outputFile = null;

    /**
     * Path of the current working file. deleteTempFile removes it before a new capture or pick,
     * after a successful upload and in onDestroy.
     */
    private String realPath;
    private FileOutputStream outputStream = null;

    private static Context appContext;

    private LandenorApiTask clubHelper;

    private static Activity currentActivity;

    private ApiClient uploader;

    private final int permissionRequestCode =100; //ファイル操作

    private ImageButton exitButton;

    @Override
    @SuppressLint("LongLogTag")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, so any earlier image and state stay as they
        // were.
        if (resultCode == RESULT_OK) {
            if (requestCode == galleryRequestCode) {
                handleGalleryResult(data);
            } else if (requestCode == cameraRequestCode) {
                handleCameraResult(data);
            }
        }
    }

    /**
     * Turns the photo the camera wrote into cameraFile into the preview and the upload file. It
     * decodes and scales the bitmap on the UI thread; a worker thread then applies the EXIF
     * orientation, scales again and overwrites the same file as JPEG at quality 50. The data
     * intent is not read, because the camera was told where to write.
     */
    @SuppressLint("LongLogTag")
    private void handleCameraResult(Intent data) {
        Bitmap imageBitmap = null;
        resultBitmap  = null;
        Log.d(logTag,"Image path return1 "+ Uri.fromFile(cameraFile));
        imageUri = Uri.fromFile(cameraFile); //Uri型に変換
        Log.d(logTag,"Image path return2 "+ imageUri);
        try {
            // Without read permission the permission is only requested and resultBitmap stays
            // null. The worker below then shows the not-set toast, and the user has to capture
            // again.
            if (ActivityCompat.checkSelfPermission(Tab_JobList_Summary_PictSelect.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(Tab_JobList_Summary_PictSelect.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, permissionRequestCode);
            }else {
                realPath = getRealPath(imageUri,Tab_JobList_Summary_PictSelect.this); //絶対パスを取得
                Log.d(logTag,"Image real path return "+ realPath);
                imageBitmap = (Bitmap) MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
                // Scaling before rotating limits the size of the copy that rotateBitmap creates;
                // for example, a 4000x3000 photo becomes 1024x768 first.
                sourceBitmap = resizeBitmap(imageBitmap);
                resultBitmap = sourceBitmap;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        outputStream = null;

        // Confirm is disabled while the worker rotates and writes the file; the success branch
        // enables it again.
        uploadProgress.setVisibility(View.VISIBLE);
        confirmButton.setEnabled(false);

        new Thread(new Runnable() {
            @SuppressLint("LongLogTag")
            @Override
            public void run() {
                if(resultBitmap != null){
                    exifInfo = null;
                    try {
                        // EXIF is read from the file at realPath, since the decoded bitmap carries
                        // no orientation. On failure exifInfo stays null and orientation falls
                        // back to ORIENTATION_UNDEFINED, which rotateBitmap returns unchanged.
                        exifInfo = new ExifInterface(realPath);//Exif情報(向き)を取得
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    //画像の回転方向を取得
                    int orientation = (exifInfo == null) ? ExifInterface.ORIENTATION_UNDEFINED
                            : exifInfo.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    Log.d(logTag,"orientation = "+ orientation);

                    //画像回転
                    resultBitmap = rotateBitmap(sourceBitmap, orientation);
                    resultBitmap = resizeBitmap(resultBitmap);
                    // Save the rotated image back to its file
                    try {
                        // The rotated, scaled image replaces the camera's original at the same
                        // path, so outputFile and realPath name one file.
                        outputFile = new File(realPath);
                        outputStream = new FileOutputStream(outputFile);
                        resultBitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);

                        outputStream.flush();
                        outputStream.close();
                    }catch (Exception e) {
                        e.printStackTrace();
                        Log.d(logTag,"File "+e);
                    }
                    runOnUiThread(new Runnable() {
                        @SuppressLint("LongLogTag")
                        @Override
                        public void run() {
                            // This gets executed on the UI thread so it can safely modify Views
                            uploadProgress.setVisibility(View.INVISIBLE);
                            confirmButton.setEnabled(true);
                            previewView.setImageBitmap(resultBitmap);
                            Log.d(logTag,"File "+outputFile);
                        }
                    });
                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Tab_JobList_Summary_PictSelect.this,"Image photo is not yet set",Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Handles a picked image and does nothing when data is null. The worker thread only checks
     * read permission. Decoding happens on the UI thread by letting previewView load the URI; its
     * bitmap is then scaled and written as JPEG at quality 50 into a new timestamped file, which
     * becomes outputFile and realPath.
     */
    @SuppressLint("LongLogTag")
    private void handleGalleryResult(Intent data) {
        if (data != null){
            resultBitmap = null;
            Log.d("GalleryResult","data = "+ data.getData().getPath().toString());
            outputStream = null;

            // Folder under the external storage root, created when missing; picked and downloaded
            // images are written here.
            String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+"ExampleCompanyApp";
            final File dir = new File(root);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            imageUri = (data.getData());
            Log.d(logTag,"Image path return1 "+ imageUri);

            uploadProgress.setVisibility(View.VISIBLE);
            confirmButton.setEnabled(false);

            new Thread(new Runnable() {
                @SuppressLint("LongLogTag")
                @Override
                public void run() {
                    if (ActivityCompat.checkSelfPermission(Tab_JobList_Summary_PictSelect.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(Tab_JobList_Summary_PictSelect.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, permissionRequestCode);
                    }else {
                        sourceBitmap = null;

                        // This gets executed on the UI thread so it can safely modify Views
                        runOnUiThread(new Runnable() {
                            @SuppressLint("LongLogTag")
                            @Override
                            public void run() {
                                previewView.setImageURI(imageUri);

                                // When setImageURI yields no drawable, or one without a bitmap,
                                // the URI could not be decoded. In that case the progress bar is
                                // hidden, a toast is shown and confirm stays disabled.
                                if (!(previewView.getDrawable() instanceof BitmapDrawable)
                                        || ((BitmapDrawable) previewView.getDrawable()).getBitmap() == null) {
                                    uploadProgress.setVisibility(View.INVISIBLE);
                                    Toast.makeText(Tab_JobList_Summary_PictSelect.this,"Image photo is not yet set",Toast.LENGTH_LONG).show();
                                    return;
                                }

                                // The check above already found a non-null bitmap in this same
                                // drawable, so this loop ends on its first pass.
                                while (sourceBitmap == null){
                                    sourceBitmap =((BitmapDrawable) previewView.getDrawable()).getBitmap();
                                }

                                try {
                                    resultBitmap = resizeBitmap(sourceBitmap);
                                    // The file name is the current time in milliseconds with a
                                    // .png ending, but the bytes written below are JPEG.
                                    outputFile = new File(dir, System.currentTimeMillis() + ".png");

                                    // For a file URI, getRealPath falls back to the URI's own path
                                    // when the resolver returns no cursor.
                                    realPath = getRealPath(Uri.fromFile(outputFile),Tab_JobList_Summary_PictSelect.this);
                                    Log.d(logTag,"Image real path return "+ realPath);



                                    outputStream = new FileOutputStream( outputFile );
                                    resultBitmap.compress( Bitmap.CompressFormat.JPEG, 50, outputStream);
                                    outputStream.flush();
                                    outputStream.close();

                                    uploadProgress.setVisibility(View.INVISIBLE);
                                    confirmButton.setEnabled(true);

                                    previewView.setImageBitmap(resultBitmap);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    uploadProgress.setVisibility(View.INVISIBLE);
                                    Toast.makeText(Tab_JobList_Summary_PictSelect.this,"Image photo is not yet set",Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Asks a camera app to write a full-size photo to DCIM/Camera/<millis>.png. The file is shared
     * through the FileProvider registered under the package name plus ".provider", and cameraFile
     * keeps the path so that handleCameraResult can read it back.
     */
    @SuppressLint("LongLogTag")
    private void launchCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File sdCaptureImgDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

        String path = "/Camera/" + System.currentTimeMillis() + ".png";
        cameraFile  = new File(sdCaptureImgDir, path);
        Uri photoUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", cameraFile);
        Log.d(logTag,"Image path return1 "+ Uri.fromFile(sdCaptureImgDir));

        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(cameraIntent, cameraRequestCode);
    }

    /**
     * Opens a single-image picker limited to local images. It uses ACTION_GET_CONTENT before
     * KitKat and ACTION_OPEN_DOCUMENT from KitKat on, with multiple selection turned off; the
     * result returns under galleryRequestCode.
     */
    private void launchGallery() {
        Intent photoPickerIntent;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
            } else {
                photoPickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                photoPickerIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            }
        photoPickerIntent.putExtra(Intent.EXTRA_LOCAL_ONLY,true);
        photoPickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        photoPickerIntent.setType("image/*");
        startActivityForResult(Intent.createChooser(photoPickerIntent, "Select File"), galleryRequestCode);
    }

    // Resolves the file path of a content URI, falling back to the URI's own path
    private String getRealPath(Uri uri, Activity activity) {
        Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            return uri.getPath();
        }
        // Reads the _data column of the first row, so the query has to return at least one row
        // that carries that column.
        cursor.moveToFirst();
        return cursor.getString(cursor.getColumnIndex("_data"));
    }

    /**
     * Reads the caller's extras and binds the views and listeners, then acts on pictSelectType at
     * once. A type of 1 or 2 therefore opens the camera or the picker without a button press.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.club19_joblist_summary_pict_select);

        clubHelper = new LandenorApiTask();
        appContext = getApplicationContext();
        currentActivity = this;

        uploader = new ApiClient();

        // When no extras arrive, pictSelectType stays 0, which selects view mode below.
        Bundle extras = getIntent().getExtras();

        // 呼び出しもとから引数を取得
        if (extras != null) {
            pictSelectType = extras.getInt("EXTRA_PICT_SELECT_TYPE");
            selectTitle = extras.getString("EXTRA_PICT_SELECT_TITLE");
            unitName = extras.getString("EXTRA_PICT_SELECT_UNIT");
            jobName = extras.getString("EXTRA_PICT_SELECT_JOB");
            orderId = extras.getString("EXTRA_PICT_SELECT_ORDER");
        }

        titleText = (TextView) findViewById(R.id.txtTitle);
        topicText = (TextView) findViewById(R.id.txtTopic);
        cameraButton = (Button) findViewById(R.id.btnSelectCamera);
        albumButton = (Button) findViewById(R.id.btnSelectAlbum);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        confirmButton = (Button) findViewById(R.id.btnConfirm);
        uploadProgress = (ProgressBar) findViewById(R.id.pgBarUpload);
        previewView = (ImageView) findViewById(R.id.imgViewPreview);
        staticPreview = (ImageView) findViewById(R.id.imageView8);
        exitButton = (ImageButton) findViewById(R.id.imgBtnExit);

        //使用するフォント（テキストを指定）
        Typeface mFont = Typeface.createFromAsset(getAssets(),  AppConfig.fontPath);

        cancelButton.setTypeface(mFont);
        confirmButton.setTypeface(mFont);

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Permission管理
                pendingAction = "Take Photo";
                // The launch runs only when the helper reports permission. pendingAction lets
                // onRequestPermissionsResult start the camera once the user grants access.
                if (StoragePermissionHelper.checkStoragePermission(Tab_JobList_Summary_PictSelect.this)) {
                    // Deletes the previous working file before a new one takes over realPath.
                    deleteTempFile(realPath);
                    launchCamera();
                }
            }
        });

        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Permission管理
                pendingAction = "Choose from Library";
                if (StoragePermissionHelper.checkStoragePermission(Tab_JobList_Summary_PictSelect.this)) {
                    // Same cleanup as for the camera, so each pick starts without the previous
                    // working file.
                    deleteTempFile(realPath);
                    launchGallery();
                }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored until a capture, pick or download has produced resultBitmap; the upload
                // callbacks hide the progress bar again.
                if(resultBitmap != null){
                    uploadProgress.setVisibility(View.VISIBLE);

                    //クラブ画像アップロード
                    uploadPicture(selectTitle, outputFile, unitName, jobName, orderId);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //閉じる
        exitButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleText.setText(selectTitle);

        if(pictSelectType == 1){
            deleteTempFile(realPath);
            launchCamera();
        }else if(pictSelectType == 2){
            deleteTempFile(realPath);
            launchGallery();
        }else{  //ファイルの表示
            // View mode shows the stored image read-only, so confirm and cancel are hidden and
            // only the exit button closes the screen.
            confirmButton.setVisibility(View.INVISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);
            loadRemoteImage(unitName);
        }
    }

    /**
     * Builds the server path from the image kind and starts the download. Example with jobName J
     * and selectTitle T: if the first session job item's titleEn is "1.Installation", a
     * before_image resolves to before/J.png. Otherwise a null orderId gives before/J with no
     * extension, and a set orderId gives before/J_T.png. after_image follows the same pattern
     * under after/, and any other kind leaves the path empty, so the bare imageUrl is requested.
     */
    private void loadRemoteImage(String imageType) {
        String finalPath = "";
        if (imageType.equals("before_image")) {
            if (AppConfig.session.jobItems.get(0).titleEn.equals("1.Installation")) {
                finalPath = "before/" + jobName + ".png";
            } else {
                if (orderId == null) {
                    finalPath = "before/" + jobName;
                } else {
                    finalPath = "before/" + jobName + "_" + selectTitle + ".png";
                }
            }
        } else if (imageType.equals("after_image")) {
            if (AppConfig.session.jobItems.get(0).titleEn.equals("1.Installation")) {
                finalPath = "after/" + jobName + ".png";
            } else {
                if (orderId == null) {
                    finalPath = "after/" + jobName;
                } else {
                    finalPath = "after/" + jobName + "_" + selectTitle + ".png";
                }
            }
        }

        String url = AppConfig.imageUrl + finalPath;

        if (url != null && !url.equals("")) {

            MainActivity.installCertificateTrust();

            new ImageDownloadTask().execute(url);
        }
    }

    /**
     * Downloads and decodes the image off the UI thread. It then scales the image on the UI thread
     * and passes it to saveSelectedBitmap. Any exception gives a null result, which is only
     * logged.
     */
    private class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
        int retries = 0;

        public ImageDownloadTask() {

        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String url = params[0];
            Bitmap result;

            try {
                URL photoPath = new URL(url);
                InputStream input = photoPath.openStream();

                result = BitmapFactory.decodeStream(input);
            } catch (Exception e2) {
                e2.printStackTrace();
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result == null) {
                Log.i("onPostExecute", "result = null");
            } else {
                Bitmap new_result = null;
                // Bitmapをダウンスケール
                new_result = downscale(result);

                saveSelectedBitmap(new_result);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Uses the same rule as resizeBitmap: if either side exceeds 1024, the longer side becomes
         * 1024 and the other is scaled by integer division. A square larger than 1024 takes the
         * else branch and becomes 1024x1024.
         */
        private Bitmap downscale(Bitmap bitmap) {

            int width = bitmap.getWidth(), height = bitmap.getHeight();

            Log.i("imgResize1", "Width: " + bitmap.getWidth() + " " + "Height: " + bitmap.getHeight());

            int imgresize = 1024;

            // 画像が画像サイズより大きい場合のみリサイズ
            if (width > imgresize || height > imgresize) {
                if (width > height) {
                    height = height * imgresize / width;
                    width = width * imgresize / width;
                } else {
                    width = width * imgresize / height;
                    height = height * imgresize / height;
                }
            } else {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
            }

            Log.i("imgResize2", "Width: " + width + " " + "Height: " + height);

            return Bitmap.createScaledBitmap(bitmap, width, height, true);

        }

    }

    /**
     * Stores a downloaded bitmap the way the gallery handler stores a pick, but as JPEG at quality
     * 100. On the UI thread it scales the bitmap, writes a new timestamped file into the app
     * folder, makes it outputFile and realPath, and shows it. Without read permission it only
     * requests it.
     */
    @SuppressLint("LongLogTag")
    private void saveSelectedBitmap(Bitmap bitmap) {
        if(bitmap != null){
            resultBitmap = null;
            sourceBitmap = bitmap;
            outputStream = null;

            String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+"ExampleCompanyApp";
            final File dir = new File(root);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            uploadProgress.setVisibility(View.VISIBLE);
            confirmButton.setEnabled(false);

            new Thread(new Runnable() {
                @SuppressLint("LongLogTag")
                @Override
                public void run() {
                    if (ActivityCompat.checkSelfPermission(Tab_JobList_Summary_PictSelect.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(Tab_JobList_Summary_PictSelect.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, permissionRequestCode);
                    }else {
                        // This gets executed on the UI thread so it can safely modify Views
                        runOnUiThread(new Runnable() {
                            @SuppressLint("LongLogTag")
                            @Override
                            public void run() {
                                try {
                                    resultBitmap = resizeBitmap(sourceBitmap);
                                    outputFile = new File(dir, System.currentTimeMillis() + ".png");

                                    realPath = getRealPath(Uri.fromFile(outputFile),Tab_JobList_Summary_PictSelect.this);
                                    Log.d(logTag,"Image real path return "+ realPath);

                                    outputStream = new FileOutputStream( outputFile );
                                    // Downloaded images are kept at full JPEG quality, while
                                    // camera and gallery images are written at quality 50.
                                    resultBitmap.compress( Bitmap.CompressFormat.JPEG, 100, outputStream);
                                    outputStream.flush();
                                    outputStream.close();

                                    uploadProgress.setVisibility(View.INVISIBLE);
                                    confirmButton.setEnabled(true);

                                    previewView.setImageBitmap(resultBitmap);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    uploadProgress.setVisibility(View.INVISIBLE);
                                    Toast.makeText(Tab_JobList_Summary_PictSelect.this,"Image photo is not yet set",Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Maps the screen's parameters onto the upload call. With an orderId the unit is "order" and
     * the path is job/orderId; otherwise the unit is the title and the path is the job name.
     * before_image and after_image map to the types before and after, and any other kind maps to
     * null. Nothing is sent when uploadFile is null.
     */
    @SuppressLint("LongLogTag")
    private void uploadPicture(String title,File uploadFile, String dirType, String uploadFileName, String orderId) {
        String unitName;
        String uploadPath;
        String typeID = null;

        if (orderId != null){
            unitName = "order";
            uploadPath = uploadFileName+"/"+orderId;
        }else{
            unitName = title;
            uploadPath = uploadFileName;
        }

        if(dirType != null){
            if(dirType.equals("before_image")){
                typeID = "before";
            }else if(dirType.equals("after_image")){
                typeID = "after";
            }
        }

        //添付ファイル
        if(uploadFile != null){
            uploader.loadUpload(unitName,uploadFile,typeID,uploadPath, new ApiClient.UploadCallback(){
                @Override
                public void onSuccess() {
                    // アップロード・更新が成功した
                    uploadProgress.setVisibility(View.INVISIBLE);
                    deleteTempFile(realPath);

                    // For an order, the uploaded name J_orderId.png is stored at index orderId in
                    // Tab_JobList_Summary_Multi_service's header arrays: headerTitles for
                    // before_image, headerSubtitles otherwise. orderId must therefore parse as an
                    // int within those arrays' bounds.
                    if(orderId != null){
                        if(dirType.equals("before_image")){
                            Tab_JobList_Summary_Multi_service.headerTitles[Integer.parseInt(orderId)] = uploadFileName+"_"+orderId+".png";
                        }else{
                            Tab_JobList_Summary_Multi_service.headerSubtitles[Integer.parseInt(orderId)] = uploadFileName+"_"+orderId+".png";
                        }
                    }

                    returnResult("SUCCESS");
                }

                @Override
                public void onFailure(String message) {
                    // Failure only hides the progress bar; the activity stays open and the file
                    // remains, so confirm can be pressed again.
                    uploadProgress.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Reuses the launching intent as the result data, adds the message under "result", and closes
     * with RESULT_OK.
     */
    private void returnResult(String msg){
        Intent i = getIntent();
        i.putExtra("result", msg);
        setResult(RESULT_OK, i);
        finish();
    }

    // 画像の向きの補正用
    private Bitmap rotateBitmap(Bitmap source, int orientation) {

        Bitmap bitmap;
        Matrix matrix = new Matrix();

        // Maps each EXIF orientation to a matrix. Mirrored values combine a rotation with a
        // horizontal mirror; for example, TRANSPOSE rotates 90 degrees and then mirrors. NORMAL,
        // UNDEFINED and unknown values return the source itself without copying.
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            default:
                return source;
        }

        // The matrix is applied into a new bitmap and the source is recycled, so callers must use
        // only the returned bitmap. An OutOfMemoryError returns null instead.
        try {
            bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            source.recycle();
            return bitmap;
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Caps both sides at 1024 and keeps the aspect ratio using integer division. Example:
     * 4000x3000 gives height 3000*1024/4000 = 768 and width 1024. 1000x3000 takes the else branch,
     * giving width 1000*1024/3000 = 341 and height 1024. 800x600 keeps its size, but
     * createScaledBitmap is still called.
     */
    public Bitmap resizeBitmap(Bitmap bitmap){

        int width = bitmap.getWidth(), height = bitmap.getHeight();

        android.util.Log.i("imgResize", "Width_1: " + bitmap.getWidth() + " " + "Height_1: " + bitmap.getHeight());

        int imgresize = 1024;

        // 画像が画像サイズより大きい場合のみリサイズ
        if (width > imgresize || height > imgresize) {
            if (width > height) {
                height = height * imgresize / width;
                width = width * imgresize / width;
            } else {
                width = width * imgresize / height;
                height = height * imgresize / height;
            }
        } else {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        }

        android.util.Log.i("imgResize", "Width_2: " + width + " " + "Height_2: " + height);

        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Removes the current working file when the screen is destroyed, whether or not it was
     * uploaded; for a camera capture this is the photo in DCIM.
     */
    @Override
    protected void onDestroy() {
        deleteTempFile(realPath);
        super.onDestroy();
    }
    /**
     * Deletes the file at the given path when the path is non-empty and the file exists. The
     * outcome is only logged, so a failed delete never stops the caller.
     */
    @SuppressLint("LongLogTag")
    private void deleteTempFile(String source){
        if(source != null && !source.equals("")){
            File file = new File(source);
            if (file.exists()) {
                if(file.delete()){
                    android.util.Log.d(logTag,"file Deleted :" + source);
                }else{
                    android.util.Log.d(logTag,"file not Deleted :" + source);
                }
            }
        }
    }
    /**
     * For request code 123 with the first permission granted, resumes whichever launch
     * pendingAction recorded; denials and other request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 123) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingAction.equals("Take Photo")) {
                    launchCamera();
                } else if (pendingAction.equals("Choose from Library")) {
                    launchGallery();
                }
            }
        }
    }


}
