/*
 * Shows a member's existing book-bank image, downloaded from the server, and lets the member
 * replace it with a camera photo or a gallery pick, then upload it. A tap on the select button
 * opens a card whose camera or album button leads to launchCamera or openGallery. onActivityResult
 * then routes the result to handleCameraResult or handleGalleryResult. Each handler decodes and
 * shrinks the image, with EXIF rotation for camera shots, writes it as a JPEG to outputFile,
 * previews it and re-enables confirm. Confirm sends outputFile through uploadImage, which deletes
 * the local file and finishes with "SUCCESS" on success. The handlers, the upload and the delete
 * steps all share imagePath, outputFile and resizedBitmap.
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
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.landenor.libs.UserSession;
import app.landenor.landenor_denki_club.AppConfig;
import app.landenor.landenor_denki_club.MainActivity;
import app.landenor.landenor_denki_club.R;
import app.landenor.landenor_denki_club.LandenorApiTask;
import app.landenor.landenor_denki_club.StoragePermissionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 顧客情報画面ActivityのBookImageBank。
 */
public class UserInfo_Book_Bank extends Activity {

    private final String logTag = "UserInfo_Card_ID";

    //カウンター。
    private int counter=0;

    //画像の実パス
    private String imagePath;
    /**
     * Holds "Take Photo" or "Choose from Library", set before the permission check so
     * onRequestPermissionsResult can resume the chosen action.
     */
    private String pendingPath = null;
    private String pendingAction;
    /**
     * Both statics are assigned in onCreate to the application context and to this instance.
     */
    private static Context appContext;
    private static Activity activity;
    /**
     * Non-null only after an image has been decoded, shrunk and written; the confirm button
     * uploads only while it is set.
     */
    private Bitmap resizedBitmap;
    private Bitmap sourceBitmap;
    private Uri imageUri;

    /**
     * Request codes for startActivityForResult and requestPermissions; onActivityResult routes on
     * the first two.
     */
    private final int requestCamera = 0;
    private final int requestGallery = 1;
    private final int requestPermission = 100;

    //画像保存ファイル
    private File cameraFile=null;
    /**
     * The JPEG produced by either handler and the file passed to uploadImage.
     */
    private File outputFile=null;
    private FileOutputStream outputStream=null;
    private Button cancelButton;
    private Button confirmButton;
    private ProgressBar uploadProgressBar;

    private LandenorApiTask sessionHelper;
    private LandenorApiTask clubHelper;
    private ExifInterface exifInterface;
    private ImageView imageView;
    private ImageButton rotateButton;
    private ImageButton selectImageButton;

    //カメラ使いかアルバム使い選択のウィドジェット
    private CardView selectCard;
    private Button cameraButton;
    private Button albumButton;
    private Button cancelSelectButton;
    private app.landenor.landenor_denki_club.ApiClient uploadClient;

    /**
     * 絶対パスを取得する。
     *
     */
    private String getRealPath(Uri contentUri,Activity activity){
        // Reads the MediaStore DATA column of the first row; when the resolver returns no cursor,
        // the URI's own path is used instead.
        Cursor cursor =activity.getContentResolver().query(contentUri,null,null,null,null);
        if(cursor==null){
            return contentUri.getPath();
        }
        cursor.moveToFirst();
        int index =cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        return cursor.getString(index);
    }

    /**
     * Turns the photo the camera wrote to cameraFile into a rotated, shrunk JPEG at the same path;
     * the data intent is not read, because the output location was fixed in launchCamera.
     */
    @SuppressLint("LongLogTag")
    private void handleCameraResult(Intent data) {

        // Cleared first so that the background thread can tell whether this run managed to load a
        // bitmap.
        resizedBitmap = null;

        Log.d("UserInfo_Card_ID", "Image path return1 "+Uri.fromFile(cameraFile));
        // cameraFile must still hold the file chosen in launchCamera, since that is where the
        // camera saved the photo.
        imageUri = Uri.fromFile(cameraFile);

        Log.d("UserInfo_Card_ID", "Image path return2 "+imageUri);


        try {
            // Without read permission this only requests it and loads nothing; resizedBitmap stays
            // null, so the thread below shows the "not yet set" toast and the user must take the
            // photo again.
            if(ContextCompat.checkSelfPermission(UserInfo_Book_Bank.this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED){
                //READ_EXTERNAL_STORAGEのパーミッションをリクエスト
                ActivityCompat.requestPermissions(UserInfo_Book_Bank.this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        requestPermission);
            }else{
                imagePath=getRealPath(imageUri, UserInfo_Book_Bank.this);
                Log.d("UserInfo_Card_ID", "Image real path return "+imagePath);

                // The full bitmap is shrunk once here; the thread rotates sourceBitmap and shrinks
                // it again, so resizedBitmap acts here only as a flag that loading worked.
                sourceBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                sourceBitmap=resizeBitmap(sourceBitmap);
                resizedBitmap=sourceBitmap;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        outputStream =null;
        // 画像サイズ、回転の変更 → 保存の実行
        uploadProgressBar.setVisibility(View.VISIBLE);
        // Confirm stays disabled until the file is written, so an upload cannot start on a
        // half-written image.
        confirmButton.setEnabled(false);

        // 画像サイズ、回転の変更のスレッドの実行
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                if (resizedBitmap != null) {

                    // Exif情報の読み込み
                    try {
                        // Orientation is read from the file on disk, because the decoded bitmap
                        // carries no EXIF tags; if reading fails the value falls back to undefined
                        // and no rotation is applied.
                        exifInterface = new ExifInterface(imagePath);
                    } catch (IOException e) {
                        e.printStackTrace();
                        exifInterface = null;
                    }
                    // Exifの向きに合わせて回転
                    int orientation = exifInterface == null ? ExifInterface.ORIENTATION_UNDEFINED : exifInterface.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    Log.d("UserInfo_Card_ID", "orientation = " + orientation);
                    // rotateBitmap recycles sourceBitmap when it rotates. For example, a 500x375
                    // shot tagged ORIENTATION_ROTATE_90 becomes 375x500, and resizeBitmap then
                    // keeps that size because neither side exceeds 500.
                    Bitmap rotatedBitmap=rotateBitmap(sourceBitmap,orientation);
                    resizedBitmap=resizeBitmap(rotatedBitmap);

                    try {
                        //パスの決定
                        outputFile = new File(imagePath);

                        //ファイル出力
                        outputStream = new FileOutputStream(outputFile);
                        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
                        outputStream.flush();
                        outputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d(logTag, "File " + e);
                    }

                    // View changes must run on the main thread, hence the hand-off back to it.
                    runOnUiThread(new Runnable() {
                        @SuppressLint("LongLogTag")
                        @Override
                        public void run() {
                            uploadProgressBar.setVisibility(View.INVISIBLE);
                            confirmButton.setEnabled(true);
                            imageView.setImageBitmap(resizedBitmap);
                            Log.d("UserInfo_Card_ID", "File "+outputFile);
                        }
                    });
                }else runOnUiThread(new Runnable() {
                    // Reached when loading failed or permission was missing; the progress bar is
                    // hidden but confirm stays disabled.
                    public void run() {
                    uploadProgressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(UserInfo_Book_Bank.this, "Image photo is not yet set", Toast.LENGTH_LONG).show();
                    }

                });
            }
        });
        thread.start();

    }

    /**
     * ギャラリーからの画像を処理する。
     *
     * @param data ギャラリーからのデータ
     */
    @SuppressLint("LongLogTag")
    private void handleGalleryResult(Intent data) {

        // A pick that returns no intent ends here with no state changed.
        if (data == null) {
            return;
        }

        //ギャラリーからの場合は、前回使ったresizedBitmapが残るのでリセットする。
        resizedBitmap = null;

        Log.d("GalleryResult", "data = " + data.getData().getPath().toString());

        outputStream = null;

        // ファイルを格納するフォルダ
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MemberClub";
        final File sdCard = new File(filePath);
        if (!sdCard.exists()) {
            sdCard.mkdirs();
        }
        // The URI is kept in a field because the runnables below read it later.
        imageUri = data.getData();
        Log.d("UserInfo_Card_ID", "Image path return1 " + imageUri);

        uploadProgressBar.setVisibility(View.VISIBLE);
        confirmButton.setEnabled(false);

        // スレッド実行
        Thread thread = new Thread(new Runnable() {
            @SuppressLint("LongLogTag")
            @Override
            public void run() {
                // STORAGE経由のアクセス許可のポップアップが出る。
                if (ContextCompat.checkSelfPermission(UserInfo_Book_Bank.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // The progress bar is hidden through post because this code is off the main
                    // thread; confirm is left disabled until a new pick succeeds.
                    uploadProgressBar.post(new Runnable() { public void run() { uploadProgressBar.setVisibility(View.INVISIBLE); } });
                    //READ_EXTERNAL_STORAGEのパーミッションをリクエスト
                    ActivityCompat.requestPermissions(UserInfo_Book_Bank.this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestPermission);
                } else {

                    sourceBitmap = null;
                    UserInfo_Book_Bank.this.runOnUiThread(new Runnable() {
                        @SuppressLint("LongLogTag")
                        @Override
                        public void run() {

                            // The image is decoded by letting the ImageView load the URI; a bitmap
                            // is taken only if the result is a BitmapDrawable, otherwise
                            // sourceBitmap stays null and the toast below is shown.
                            imageView.setImageURI(imageUri);

                            if (imageView.getDrawable() instanceof BitmapDrawable) {
                                // ImageViewに設定された画像からBitmapを取得する。
                                sourceBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                            }
                            if (sourceBitmap == null) {
                                uploadProgressBar.setVisibility(View.INVISIBLE);
                                Toast.makeText(UserInfo_Book_Bank.this, "Image photo is not yet set", Toast.LENGTH_LONG).show();
                                return;
                            }
                            try {

                                resizedBitmap = resizeBitmap(sourceBitmap);

                                // Naming the copy after the current time in milliseconds gives
                                // each pick a new file. imagePath is then taken from this copy, so
                                // cleanImagePath and onDestroy delete the copy and not the picked
                                // source.
                                outputFile = new File(sdCard, System.currentTimeMillis() + ".png");
                                imagePath = getRealPath(Uri.fromFile(outputFile), UserInfo_Book_Bank.this);
                                Log.d("UserInfo_Card_ID", "Image real path return " + imagePath);
                                outputStream = new FileOutputStream(outputFile);
                                    /*
                                    ファイルストリームに書き込みを行う。
                                     */
                                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
                                outputStream.flush();
                                outputStream.close();

                                uploadProgressBar.setVisibility(View.INVISIBLE);
                                confirmButton.setEnabled(true);
                                imageView.setImageBitmap(resizedBitmap);

                            } catch (IOException e) {
                                e.printStackTrace();
                                // Clearing resizedBitmap makes the confirm button ignore the
                                // failed file; confirm also stays disabled.
                                resizedBitmap = null;
                                uploadProgressBar.setVisibility(View.INVISIBLE);
                                Toast.makeText(UserInfo_Book_Bank.this, "Image could not be saved", Toast.LENGTH_LONG).show();
                            }

                        }
                    });

                }
            }
        });
        //スレッドスタート
        thread.start();
    }


    /**
     * Reads the session's book_bank_validate value; "2" hides the select and confirm buttons so
     * the image can only be viewed, and any other value shows them. With no userInfo the layout
     * defaults are left unchanged.
     */
    private void updateButtonVisibility() {
        UserSession appCache = AppConfig.session;
        if(appCache.userInfo != null) {
            if(appCache.getValue("book_bank_validate").equals("2")){
                selectImageButton.setVisibility(View.INVISIBLE);
                confirmButton.setVisibility(View.INVISIBLE);
            }else{
                selectImageButton.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
            }


        }
    }

    /**
     * Returns the intent that started this screen, with a "result" extra, as RESULT_OK so the
     * caller can read the outcome.
     */
    private void finishWithResult(String resultCode) {
        Intent intent = getIntent();
        intent.putExtra("result", resultCode);
        setResult(RESULT_OK, intent);
        finish();
    }





    /**
     * 既存の画像を取得する。
     *
     */
    private void loadExistingImage() {
        // The URL is the configured image base plus "book_bank/" plus the file name stored in the
        // session. MainActivity.installCertificateTrust is invoked before the download task
        // starts.
        String imageURL = AppConfig.imageUrl + "book_bank/" + AppConfig.session.getValue("book_bank");
        if(imageURL != null && !imageURL.equals("")) {
            MainActivity.installCertificateTrust();
            new ImageDownloadTask().execute(imageURL);
        }
    }

    /**
     * A non-null image is sent under the key "book_bank"; a null image is passed on as a null map.
     */
    private void uploadImage(File image) {
        Map<String, File> imageMap = new HashMap<>();
        if(image != null) {
            imageMap.put("book_bank", image);
        }else{
            imageMap = null;
        }

        // Callbacks only touch views and finish, so they assume uploadFiles calls back on the main
        // thread.
        uploadClient.uploadFiles(imageMap, null,new app.landenor.landenor_denki_club.ApiClient.UploadCallback() {
            @Override
            public void onError(String errmsg) {
                // On error only the spinner is hidden; the screen and the local file remain, so
                // the user can press confirm again.
                uploadProgressBar.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onSuccess() {
                uploadProgressBar.setVisibility(View.INVISIBLE);
                // The local working file is deleted before the screen closes with "SUCCESS".
                cleanImagePath(imagePath);
                finishWithResult("SUCCESS");
            }
        });
    }

    /**
     * Downloads the current server image in the background and shows it scaled to at most 720
     * pixels on its longer side.
     */
    private class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {


        int index=0;
        int attempts = 0;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params){

            String url = params[0];
            Bitmap bitmap = null;
            try {
                // Any failure, such as a bad URL or a network error, yields null, which
                // onPostExecute treats as having no image.
                bitmap = BitmapFactory.decodeStream(new URL(url).openStream());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return bitmap;
        }


        /**
         * Scales to a 720-pixel longer side, keeping the aspect ratio through integer division.
         * For example, 1440x1080 takes the width branch and becomes 720x540, and 1080x1440 becomes
         * 540x720; an image of 720x720 or smaller keeps its size.
         */
        private Bitmap scaleForDownload(Bitmap bitmap) {

            int originalWidth = bitmap.getWidth();
            int originalHeight = bitmap.getHeight();
            Log.i("imgResize1","Width: "+bitmap.getWidth()+" Height: "+bitmap.getHeight());

            int width, height;
            final int MAX_SIZE = 720;
            if(originalWidth > MAX_SIZE || originalHeight > MAX_SIZE) {
                // 幅が縦よりも長い
                if (originalWidth > originalHeight) {
                    width = originalWidth * MAX_SIZE /originalWidth;
                    height = originalHeight * MAX_SIZE /originalWidth;
                } else {
                    width = originalWidth * MAX_SIZE / originalHeight;
                    height = originalHeight * MAX_SIZE / originalHeight;
                }
            }else{
                width =bitmap.getWidth();
                height=bitmap.getHeight();
            }
            Log.i("imgResize2","Width: "+width+" Height: "+height);


            return Bitmap.createScaledBitmap(bitmap, width, height, true);
        }

        /**
         * On null the preview keeps whatever it showed before; only a successful download replaces
         * it.
         */
        @Override
        protected void onPostExecute(Bitmap originalBitmap) {
            if(originalBitmap == null){
                Log.i("onPostExecute","result = null");
            }else {
                //画像リサイズ
                originalBitmap = scaleForDownload(originalBitmap);
                imageView.setImageBitmap(originalBitmap);
            }
        }
    }

    /**
     * Builds a matrix from the EXIF orientation and returns a new transformed bitmap. For normal
     * or undefined orientation it returns the input unchanged, and on out-of-memory it returns
     * null.
     */
    private Bitmap rotateBitmap(Bitmap originalBitmap, int orientation) {

        Matrix matrix = new Matrix();

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                // A rotation of -90 degrees equals 270 degrees clockwise, which is what
                // ORIENTATION_ROTATE_270 needs.
                matrix.setRotate(-90);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                //左右反転
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                //90 度回転して左右反転
                matrix.setRotate(90);
                // postScale applies the mirror after the rotation; with preScale the order, and so
                // the result, would be reversed.
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                //180 度回転して左右反転
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                //-90 度回転して左右反転
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            default:
                return originalBitmap;
        }

        Bitmap rotatedBitmap;
        try {
            // For the 90-degree cases the output swaps width and height; filtering is on to smooth
            // the resampled pixels.
            rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0,
                    originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
            // The input is recycled only after the new bitmap exists, so callers must not use the
            // bitmap they passed in once a rotation has happened.
            originalBitmap.recycle();
            return rotatedBitmap;
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
        }
        return null;
    }

    /**
     * Deletes the file at filePath if it exists and logs the outcome; a null or empty path does
     * nothing.
     */
    @SuppressLint("LongLogTag")
    private void cleanImagePath(String filePath){

        if(filePath!= null && !filePath.equals("")){
            File file = new File(filePath);
            if(file.exists()){
                if(file.delete()){
                    Log.d("UserInfo_Card_ID", "file Deleted :" + filePath);
                }
                else{
                    Log.d("UserInfo_Card_ID", "file not Deleted :" + filePath);
                }
            }
        }
    }



    /**
     * The working image, either the camera file or the gallery copy, is removed whenever the
     * screen is destroyed, including after a successful upload.
     */
    @Override
    protected void onDestroy() {
        cleanImagePath(imagePath);
        super.onDestroy();
    }

    /**
     * Opens the camera app with a new file under DCIM/Camera, named after the current time in
     * milliseconds, as its output. The file is shared through a FileProvider whose authority is
     * the package name plus ".provider", and handleCameraResult later reads the same cameraFile
     * field.
     */
    @SuppressLint("LongLogTag")
    private void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //保存先フォルダ
        File cameraPath= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

        //写真ファイルを作成
        cameraFile = new File(cameraPath, "/" + "Camera" + "/" + System.currentTimeMillis() + ".png");
        Uri imageUriNew = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", cameraFile);

        Log.d("UserInfo_Card_ID", "Image path return1 "+Uri.fromFile(cameraPath));

        //保存先をインテントに設定
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUriNew);

        // The result arrives in onActivityResult under requestCamera.
        startActivityForResult(intent, requestCamera);

    }

    /**
     * Starts a single-image picker restricted to local images and delivers the result under
     * requestGallery.
     */
    private void openGallery() {
        Intent intent;

        //catch a event of api level version lower and higher KITKAT version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);

        }

//show local image files only.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("image/*");
//start buil-in file manager here.
        startActivityForResult(Intent.createChooser(intent, "Select File"), requestGallery);


    }



    /**
     * 画像サイズを変更する。
     *
     * @param originalBitmap 元の画像
     * @return 縮小後の画像
     */
    public Bitmap resizeBitmap(Bitmap originalBitmap) {
        // Shrinks so the longer side is 500 pixels, keeping the aspect ratio with integer
        // division. For example, 2000x1500 becomes 500x375, 1500x2000 becomes 375x500, and a
        // 1000x1000 square takes the else branch and becomes 500x500. Images that already fit
        // within 500x500 keep their size.
        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();
        Log.i("imgResize","Width_1: "+originalBitmap.getWidth()+" Height_1: "+originalBitmap.getHeight());


        int width, height;
        final int MAX_SIZE = 500;
        if(originalWidth > MAX_SIZE || originalHeight > MAX_SIZE) {
            // 幅が縦よりも長い
            if (originalWidth > originalHeight) {
                width = originalWidth * MAX_SIZE /originalWidth;
                height = originalHeight * MAX_SIZE /originalWidth;
            } else {
                width = originalWidth * MAX_SIZE / originalHeight;
                height = originalHeight * MAX_SIZE / originalHeight;
            }
        }else{
            width =originalBitmap.getWidth();
            height=originalBitmap.getHeight();
        }
        Log.i("imgResize","Width_2: "+width+" Height_2: "+height);
        return Bitmap.createScaledBitmap(originalBitmap, width, height, true);
    }

    /**
     * Any non-OK result, such as the user backing out, leaves the current preview and files as
     * they are.
     */
    @SuppressLint("LongLogTag")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
         /*
        結果がOKでない場合は、即終了.
         */
        if (resultCode != RESULT_OK) {
            return;
        }

        // requestCodeで処理を振り分ける。
        if (requestCode == requestGallery) {
            handleGalleryResult(data);
        } else if (requestCode == requestCamera) {
            handleCameraResult(data);
        }
    }

    /**
     * 画面の創設を行う。
     *
     * @param savedInstanceState 保存のインスタンス状態
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Lays out the screen, creates the API helpers and upload client, and wires the buttons;
        // finally it applies the validation state and starts downloading the current image.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.club19_user_book_bank);
        sessionHelper = new LandenorApiTask();
        appContext=getApplicationContext();
        activity=this;

        // Helper
        clubHelper = new LandenorApiTask();
        uploadClient = new app.landenor.landenor_denki_club.ApiClient();

        /**
         * 設置UIコンポーネント
         */
        cancelButton = (Button) findViewById(R.id.btnCancel);
        confirmButton = (Button) findViewById(R.id.btnConfirm);
        uploadProgressBar = (ProgressBar) findViewById(R.id.pgBarUploadBook);
        imageView = (ImageView) findViewById(R.id.imgViewBook);
        rotateButton =(ImageButton) findViewById(R.id.imgBtnRotateBook);
        selectImageButton =(ImageButton)findViewById(R.id.imgBtnSelectBook);

        //アルバムとカメラ使い選択画面のUI
        selectCard=findViewById(R.id.cardSelect);
        cameraButton=findViewById(R.id.btnSelectCamera);
        albumButton=findViewById(R.id.btnSelectAlbum);
        cancelSelectButton=findViewById(R.id.btnSelectCancel);

        // The same asset font from AppConfig.fontPath is applied to every text button on the
        // screen.
        Typeface typeface = Typeface.createFromAsset(getAssets(), AppConfig.fontPath);
        cancelButton.setTypeface(typeface);
        confirmButton.setTypeface(typeface);
        cameraButton.setTypeface(typeface);
        albumButton.setTypeface(typeface);
        cancelSelectButton.setTypeface(typeface);

        /**
         * 以下、カメラ使いまたアルバム使い選択画面のボタン。
         * カメラあるいはアルバムボタンがクリックされたら選択画面をINVISIBLEにする。
         */

        //カメラ使いがカメラ選択したとき
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action is recorded before the permission check so that it can be resumed
                // after the permission dialog when the check fails.
                pendingAction = "Take Photo";
                if (StoragePermissionHelper.checkStoragePermission(UserInfo_Book_Bank.this)) {
                    selectCard.setVisibility(View.INVISIBLE);
                    // The previous working image is deleted before a new one is chosen, so
                    // repeated picks do not leave copies behind.
                    cleanImagePath(imagePath);

                    launchCamera();
                }
            }
        });

        //アルバム使いがアルバム選択したとき
        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pendingAction = "Choose from Library";
                if (StoragePermissionHelper.checkStoragePermission(UserInfo_Book_Bank.this)) {
                    selectCard.setVisibility(View.INVISIBLE);
                    cleanImagePath(imagePath);

                    openGallery();
                }

            }
        });

        //キャンセルボタンを選択したとき
        cancelSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCard.setVisibility(View.INVISIBLE);
            }
        });


        selectImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The select card stays visible until the camera, album or cancel button on it
                // hides it.
                selectCard.setVisibility(View.VISIBLE);
            }
        });

        //確認ボタンが押下されたとき
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uploads only once a handler has produced a processed image; otherwise the tap
                // does nothing.
                if (resizedBitmap != null) {
                    uploadProgressBar.setVisibility(View.VISIBLE);
                    uploadImage(outputFile);
                }
            }
        });

        //キャンセルボタンが押下されたとき
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Finishing without setResult returns RESULT_CANCELED to the caller.
                finish();

            }
        });

        // ボタンの表示/非表示を設置する
        updateButtonVisibility();

        // 既存の画像を取得して表示する
        loadExistingImage();

    }

    // カメラと外部ストレージ操作権限の結果
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 123 is handled: when the first permission is granted, the action saved
        // in pendingAction is resumed.
        if (requestCode == 123) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingAction.equals("Take Photo")) {
                    launchCamera();
                } else if (pendingAction.equals("Choose from Library")) {
                    openGallery();
                }
            }
        }
    }

}
