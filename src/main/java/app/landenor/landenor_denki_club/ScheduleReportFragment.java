/*
 * Collects a service report for one schedule item. Text fields and yes/no radio groups become a
 * JSON array string, and up to two photos (indoor and outdoor) come from the camera or the
 * gallery. Each photo passes from a start method through onActivityResult to a handler. On a
 * worker thread the handler scales the photo to at most 1280 pixels on its long side, writes it as
 * a JPEG file and shows it, storing the file and path in fields that the buttons read later.
 * Submit hands the session, the JSON and both files to TechJobService; cancel and both upload
 * outcomes delete whichever saved image paths are set. The request code chosen at the start
 * decides which indoor or outdoor fields and views each step updates.
 */
package app.landenor.landenor_denki_club;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.landenor.libs.AppState;

/**
 * LOG_TAG is 28 characters, over the 23-character limit that the LongLogTag lint check enforces,
 * so the suppression is repeated here and on several methods.
 */
@SuppressLint("LongLogTag")
public class ScheduleReportFragment extends Fragment {

    /**
     * The schedule item being reported. Only the one-argument constructor sets it, and submit
     * passes it to the upload and reads session.id, so with the no-argument constructor it stays
     * null.
     */
    private AppState.ScheduleItem session;
    private ImageView indoorImage,//camera and gallery image
            outdoorImage;

    private View.OnClickListener clickListener;
    private Button cameraInButton,
                   galleryInButton,
                   cameraOutButton,
                   galleryOutButton,
                   cancelButton,
                   submitButton;

    private ProgressBar indoorProgress, outdoorProgress;

    String LOG_TAG = "Schedule_ReportTab_Service_1";
    /**
     * Each code sends a result in onActivityResult to the camera or gallery handler and tells that
     * handler whether to fill the indoor (IN) or outdoor (OUT) fields and views.
     * REQUEST_PERMISSION is only passed to requestPermissions.
     */
    private final int REQUEST_CAMERA_IN = 1, REQUEST_CAMERA_OUT = 2,
            REQUEST_GALLERY_IN = 3, REQUEST_GALLERY_OUT = 4, REQUEST_PERMISSION = 100;

    /**
     * The bitmap being processed for the current pick. The UI thread and the worker threads
     * started by both handlers all write it, and the UI runnable reads it to show the result.
     */
    private Bitmap imageBitmap = null;
    /**
     * The resized bitmap before rotation. The camera worker reads it as the input to rotateBitmap.
     */
    Bitmap scaledBitmap;
    /**
     * Absolute paths of the saved images. On the camera path this is the capture file itself,
     * rewritten as a JPEG; on the gallery path it is the app-folder copy. Cancel and both upload
     * callbacks delete any non-null, non-empty path.
     */
    String indoorImagePath, outdoorImagePath;
    Uri imageUri;
    /**
     * Target file handed to the camera app in startCamera and read back in handleCameraResult, so
     * it must keep its value between launching the camera and receiving the result.
     */
    private File cameraFile = null;
    /**
     * Files passed to completeJob on submit; each stays null until its photo has been saved.
     */
    File indoorFile = null, outdoorFile = null;
    /**
     * Stream for the file being written, set inside the worker threads and closed after compress.
     */
    FileOutputStream outputStream = null;

    private EditText  item11Input,
                      item12Input,
                      item13Input,
                      item21Input,
                      item22Input,
                      item23Input,
                      commentInput;

    private RadioGroup item14Group1,
            item14Group2,
            item31Group,
            item32Group,
            item33Group,
            item34Group,
            item4Group,
            item51Group,
            item52Group,
            item53Group,
            item54Group,
            item6Group,
            item71Group,
            item72Group;

    /**
     * Created in onCreateView and used only by the submit button.
     */
    private TechJobService reportUploader;

    /**
     * Orientation metadata source, reset and read inside the camera worker thread only.
     */
    ExifInterface exif;

    public ScheduleReportFragment(){
    }

    /**
     * Stores the schedule item that submit reports on and whose id is shown after a successful
     * upload.
     */
    public ScheduleReportFragment(AppState.ScheduleItem session){
        this.session = session;
    }

    /**
     * Launches the camera app with EXTRA_OUTPUT, so the full-size photo lands in cameraFile rather
     * than coming back as a thumbnail in the result intent.
     */
    @SuppressLint("LongLogTag")
    private void startCamera(int requestCode) {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM);

        // The name is the current time in milliseconds, for example DCIM/Camera/1700000000000.png,
        // so two captures in different milliseconds never collide.
        cameraFile = new File(path, "/Camera/" + System.currentTimeMillis() + ".png");

        // The camera app gets a content URI from the FileProvider registered under the package
        // name plus ".provider"; the authority string must match that provider for this call to
        // succeed.
        Uri photoURI = FileProvider.getUriForFile(getActivity().getApplicationContext(),
                getActivity().getApplicationContext().getPackageName() + ".provider", cameraFile);
        // Logs the DCIM directory, not the capture file.
        Log.d(LOG_TAG, "Image path return1 " + Uri.fromFile(path));
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

        // The result arrives in onActivityResult with the same requestCode, which selects indoor
        // or outdoor handling.
        startActivityForResult(cameraIntent, requestCode);
    }

    /**
     * Opens an image picker whose result is routed by requestCode to handleGalleryResult.
     */
    private void startGalleryPick(int requestCode) {
        Intent galleryIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // In this case kit kat has introduced a new intent action which allows user to choose one of the gallery app available in which he has stored the image and get that single image URI.
            galleryIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

            // Allow multiple file select (optional)
            galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

            // the requested documents are not opened temporarily (optional)
            galleryIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        } else {
            // Before kit kat the image is picked with the GET_CONTENT intent action.
            galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        }

        // Restricts the choice to images already on the device, so the picker does not fetch
        // remote content.
        galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        // Read access is granted for the returned URI. handleGalleryResult reads data.getData(),
        // or the first selected item when several are picked, so only a single URI is used.
        galleryIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        galleryIntent.setType("image/*");
        // Wraps the intent in a chooser so the user can pick which picker app handles it.
        startActivityForResult(Intent.createChooser(galleryIntent,
                "Select File"), requestCode);
    }

    /**
     * Maps a URI to a filesystem path. If the resolver returns no cursor, the URI's own path is
     * used. Otherwise the DATA column of the first row is read.
     */
    final String resolveFilePath(Uri returnUri, Activity activity) {
        Cursor returnCursor = activity.getContentResolver().query(returnUri, null, null, null, null);

        if (returnCursor == null) {
            return returnUri.getPath();
        } else {
            // The result of moveToFirst is not checked, so the URI is expected to resolve to at
            // least one row.
            returnCursor.moveToFirst();

            return returnCursor.getString(returnCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
        }
    }

    // Escapes user text so it can be placed inside a JSON string value
    private static String escapeJson(CharSequence text) {
        // JSONObject.quote escapes quotes, backslashes and control characters and adds surrounding
        // quotes, which the substring strips. For example, He said "hi" becomes He said \"hi\",
        // ready to place between the literal quotes in buildReportJson.
        String quoted = JSONObject.quote(String.valueOf(text));
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Builds the report as a JSON array string by concatenation. It calls getActivity() for every
     * title, so the fragment must be attached when submit is pressed.
     */
    private String buildReportJson(){
        String completeReport;

        // Objects with ids 0 through 28 each carry a localized title and a string value, followed
        // by a final {"version":"1.1"} object. Section headers such as ids 0, 6, 10, 16, 22 and
        // 25, plus ids 26 and 27, always have an empty value. A radio item is "1" only when its
        // checked id equals the named button; an unanswered group yields "0". For example,
        // item31Group set to rbtn3_1_Yes gives value "1" for id 11. Id 13 compares against
        // rbtn3_3_1.
        completeReport = "["
                + "{\"id\":\"0\", \"title\":\""
                + getActivity().getString(R.string.report_service_1) + "\", \"value\" : \"\" },"
                + "{\"id\":\"1\", \"title\":\""
                + getActivity().getString(R.string.report_service_1_1) + "\", \"value\" : \""
                + escapeJson(item11Input.getText()) + "\" },"
                + "{\"id\":\"2\", \"title\":\""
                + getActivity().getString(R.string.report_service_1_2) + "\", \"value\" : \""
                + escapeJson(item12Input.getText()) + "\" },"
                + "{\"id\":\"3\", \"title\":\""
                + getActivity().getString(R.string.report_service_1_3) + "\", \"value\" : \""
                + escapeJson(item13Input.getText()) + "\" },"
                + "{\"id\":\"4\", \"title\":\""
                + getActivity().getString(R.string.report_service_1_4_1) + "\", \"value\" : \""
                + ((item14Group1.getCheckedRadioButtonId() == R.id.rbtn1_4_1_Yes) ? 1 : 0) + "\" },"
                + "{\"id\":\"5\", \"title\":\""
                + getActivity().getString(R.string.report_service_1_4_2) + "\", \"value\" : \""
                + ((item14Group2.getCheckedRadioButtonId() == R.id.rbtn1_4_2_Yes) ? 1 : 0) + "\" },"

                + "{\"id\":\"6\", \"title\":\""
                + getActivity().getString(R.string.report_service_2) + "\", \"value\" : \"\" },"
                + "{\"id\":\"7\", \"title\":\""
                + getActivity().getString(R.string.report_service_2_1) + "\", \"value\" : \""
                + escapeJson(item21Input.getText()) + "\" },"
                + "{\"id\":\"8\", \"title\":\""
                + getActivity().getString(R.string.report_service_2_2) + "\", \"value\" : \""
                + escapeJson(item22Input.getText()) + "\" },"
                + "{\"id\":\"9\", \"title\":\""
                + getActivity().getString(R.string.report_service_2_3) + "\", \"value\" : \""
                + escapeJson(item23Input.getText()) + "\" },"

                + "{\"id\":\"10\", \"title\":\""
                + getActivity().getString(R.string.report_service_3) + "\", \"value\" : \"\" },"
                + "{\"id\":\"11\", \"title\":\""
                + getActivity().getString(R.string.report_service_3_1) + "\", \"value\" : \""
                + ((item31Group.getCheckedRadioButtonId() == R.id.rbtn3_1_Yes) ? 1 : 0) + "\" },"
                + "{\"id\":\"12\", \"title\":\""
                + getActivity().getString(R.string.report_service_3_2) + "\", \"value\" : \""
                + ((item32Group.getCheckedRadioButtonId() == R.id.rbtn3_2_Yes) ? 1 : 0) + "\" },"
                + "{\"id\":\"13\", \"title\":\""
                + getActivity().getString(R.string.report_service_3_3) + "\", \"value\" : \""
                + ((item33Group.getCheckedRadioButtonId() == R.id.rbtn3_3_1) ? 1 : 0) + "\" },"
                + "{\"id\":\"14\", \"title\":\""
                + getActivity().getString(R.string.report_service_3_4) + "\", \"value\" : \""
                + ((item34Group.getCheckedRadioButtonId() == R.id.rbtn3_4_Yes) ? 1 : 0) + "\" },"

                + "{\"id\":\"15\", \"title\":\""
                + getActivity().getString(R.string.report_service_4) + "\", \"value\" : \""
                + ((item4Group.getCheckedRadioButtonId() == R.id.rbtn4_Yes) ? 1 : 0) + "\" },"

                + "{\"id\":\"16\", \"title\":\""
                + getActivity().getString(R.string.report_service_5) + "\", \"value\" : \"\" },"
                + "{\"id\":\"17\", \"title\":\""
                + getActivity().getString(R.string.report_service_5_1) + "\", \"value\" : \""
                + ((item51Group.getCheckedRadioButtonId() == R.id.rbtn5_1_Yes) ? 1 : 0) + "\" },"
                + "{\"id\":\"18\", \"title\":\""
                + getActivity().getString(R.string.report_service_5_2) + "\", \"value\" : \""
                + ((item52Group.getCheckedRadioButtonId() == R.id.rbtn5_2_Yes) ? 1 : 0) + "\" },"
                + "{\"id\":\"19\", \"title\":\""
                + getActivity().getString(R.string.report_service_5_3) + "\", \"value\" : \""
                + ((item53Group.getCheckedRadioButtonId() == R.id.rbtn5_3_Yes) ? 1 : 0) + "\" },"
                + "{\"id\":\"20\", \"title\":\""
                + getActivity().getString(R.string.report_service_5_4) + "\", \"value\" : \""
                + ((item54Group.getCheckedRadioButtonId() == R.id.rbtn5_4_Yes) ? 1 : 0) + "\" },"

                + "{\"id\":\"21\", \"title\":\""
                + getActivity().getString(R.string.report_service_6) + "\", \"value\" : \""
                + ((item6Group.getCheckedRadioButtonId() == R.id.rbtn6_Yes) ? 1 : 0) + "\" },"

                + "{\"id\":\"22\", \"title\":\""
                + getActivity().getString(R.string.report_service_7) + "\", \"value\" : \"\" },"
                + "{\"id\":\"23\", \"title\":\""
                + getActivity().getString(R.string.report_service_7_1) + "\", \"value\" : \""
                + ((item71Group.getCheckedRadioButtonId() == R.id.rbtn7_1_Yes) ? 1 : 0) + "\" },"
                + "{\"id\":\"24\", \"title\":\""
                + getActivity().getString(R.string.report_service_7_2) + "\", \"value\" : \""
                + ((item72Group.getCheckedRadioButtonId() == R.id.rbtn7_2_Yes) ? 1 : 0) + "\" },"

                + "{\"id\":\"25\", \"title\":\""
                + getActivity().getString(R.string.report_service_8) + "\", \"value\" : \"\" },"
                + "{\"id\":\"26\", \"title\":\""
                + getActivity().getString(R.string.report_service_8_1) + "\", \"value\" : \"\" },"
                + "{\"id\":\"27\", \"title\":\""
                + getActivity().getString(R.string.report_service_8_2) + "\", \"value\" : \"\" },"
                + "{\"id\":\"28\", \"title\":\""
                + getActivity().getString(R.string.report_service_9) + "\", \"value\" : \""
                + escapeJson(commentInput.getText())
                + "\" },"
                + "{\"version\" : \"1.1\"}"
                + "]";


        return completeReport;
    }

    /**
     * Processes a finished capture from cameraFile; the result intent is not read because
     * EXTRA_OUTPUT made the camera write the file directly.
     */
    @SuppressLint("LongLogTag")
    private void handleCameraResult(int requestCode, Intent data) {
        // Clearing the bitmap first means that, when permission is missing, the worker below sees
        // null and shows the "not yet set" toast instead of reusing the previous photo.
        imageBitmap = null;

        Log.d(LOG_TAG, "Image path return1 " + Uri.fromFile(cameraFile));
        imageUri = Uri.fromFile(cameraFile);

        Log.d(LOG_TAG, "Image path return2 " + imageUri);

        try {
            // Without read permission, this only requests it and leaves imageBitmap null, so this
            // capture is not shown or saved.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
            } else {
                if (requestCode == REQUEST_CAMERA_IN) {
                    // The resolved path is used later for the EXIF read, as the overwrite target
                    // and for deletion.
                    indoorImagePath = resolveFilePath(imageUri, (getActivity()));
                    Log.d(LOG_TAG, "Image real path return "+ indoorImagePath);
                } else if (requestCode == REQUEST_CAMERA_OUT){
                    outdoorImagePath = resolveFilePath(imageUri, (getActivity()));
                    Log.d(LOG_TAG, "Image real path return "+ outdoorImagePath);
                }

                // The decode and resize run on the UI thread; both imageBitmap and scaledBitmap
                // point at the same resized bitmap.
                imageBitmap = scaledBitmap = resizeBitmap(MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        outputStream = null;
        // The EXIF read, rotation and file write run off the UI thread. requestCode is captured by
        // the anonymous class because it is an effectively final parameter.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (imageBitmap != null) {
                    exif = null;
                    try {
                        if(requestCode == REQUEST_CAMERA_IN) {
                            exif = new ExifInterface(indoorImagePath);
                        } else if(requestCode == REQUEST_CAMERA_OUT) {
                            exif = new ExifInterface(outdoorImagePath);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // A missing or unreadable EXIF block yields ORIENTATION_UNDEFINED, which
                    // rotateBitmap returns unchanged.
                    int orientation = (exif == null) ? ExifInterface.ORIENTATION_UNDEFINED
                            : exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_UNDEFINED);
                    Log.d(LOG_TAG, "orientation = " + orientation);

                    // rotateBitmap may recycle scaledBitmap and return a new bitmap, so only the
                    // returned value is used afterwards.
                    imageBitmap = rotateBitmap(scaledBitmap, orientation);

                    // Overwrites the resolved capture path with the processed image, so the file
                    // that is uploaded and later deleted holds the resized, upright version.
                    try {
                        if(requestCode == REQUEST_CAMERA_IN) {
                            indoorFile = new File(indoorImagePath);
                            outputStream = new FileOutputStream(indoorFile);
                        } else if(requestCode == REQUEST_CAMERA_OUT) {
                            outdoorFile = new File(outdoorImagePath);
                            outputStream = new FileOutputStream(outdoorFile);
                        }

                        // Quality 90 JPEG is written whatever extension the path has.
                        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                        outputStream.flush();
                        outputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d(LOG_TAG, "File " + e);
                    }

                    // View updates must run on the UI thread; this also hides the progress bar
                    // that onActivityResult showed.
                    getActivity().runOnUiThread(new Runnable() {
                        @SuppressLint("LongLogTag")
                        @Override
                        public void run() {
                            if (requestCode == REQUEST_CAMERA_IN) {
                                indoorProgress.setVisibility(View.GONE);
                                indoorImage.setImageBitmap(imageBitmap);
                                Log.d(LOG_TAG, "File " + indoorFile);
                            } else if (requestCode == REQUEST_CAMERA_OUT) {
                                outdoorProgress.setVisibility(View.GONE);
                                outdoorImage.setImageBitmap(imageBitmap);
                                Log.d(LOG_TAG, "File " + outdoorFile);
                            }
                        }
                    });

                }
                else {
                    //if the imageBitmap is null, alert a message that a photo must be set first
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Shown when permission was missing or the decode failed earlier.
                            Toast.makeText(getActivity(), "Image photo is not yet set", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * Gallery path: the picked image is scaled and saved as a new copy in LandenorDenkiClub under
     * external storage. Later deletes on cancel or submit remove only that copy and never the
     * picked original. EXIF orientation is not applied on this path.
     */
    @SuppressLint("LongLogTag")
    private void handleGalleryResult(int requestCode, Intent data) {
        // Copies a picked image into the app folder as a resized JPEG. A null intent returns at
        // once, with no copy made.
        if (data != null) {
            imageBitmap = null;

            Uri pickedUri = data.getData();
            // With multiple selection allowed, pickers may return only ClipData and no single URI;
            // the first item is used.
            if (pickedUri == null && data.getClipData() != null) {
                pickedUri = data.getClipData().getItemAt(0).getUri();
            }
            Log.d("GalleryResult", "data = " + pickedUri);
            outputStream = null;

            //Save gallery file to the app folder and get the real path of the file
            String rootDir = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/LandenorDenkiClub";
            // The app folder is created when missing; mkdirs failing is not checked, and the later
            // FileOutputStream would then throw.
            final File dbFile = new File(rootDir);
            if (!dbFile.exists()) {
                dbFile.mkdirs();
            }
            imageUri = pickedUri;
            Log.d(LOG_TAG, "Image path return1 " + imageUri);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The permission check and decode both run on the worker thread. Without
                        // permission, this only requests it and nothing is shown.
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
                        } else {
                            scaledBitmap = resizeBitmap(MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri));
                            imageBitmap = scaledBitmap;

                            if (requestCode == REQUEST_GALLERY_IN) {
                                // A fresh milliseconds-based name under the app folder, for
                                // example LandenorDenkiClub/1700000000000.png, so the picked
                                // original is never written to.
                                indoorFile = new File(dbFile, System.currentTimeMillis() + ".png");
                                // resolveFilePath is given a file URI for the new file, so the
                                // stored path refers to this copy, the one later deleted.
                                indoorImagePath = resolveFilePath(Uri.fromFile(indoorFile), (getActivity()));
                                Log.d(LOG_TAG, "Image real path return "+ indoorImagePath);
                                outputStream = new FileOutputStream(indoorFile);
                            } else if (requestCode == REQUEST_GALLERY_OUT) {
                                outdoorFile = new File(dbFile, System.currentTimeMillis() + ".png");
                                outdoorImagePath = resolveFilePath(Uri.fromFile(outdoorFile), (getActivity()));
                                Log.d(LOG_TAG, "Image real path return "+ outdoorImagePath);
                                outputStream = new FileOutputStream(outdoorFile);
                            }

                            // Unlike the camera path, this writes scaledBitmap unrotated as a JPEG
                            // at quality 90.
                            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                            outputStream.flush();
                            outputStream.close();
                            // Shows the copy and hides the progress bar only after the file is
                            // closed; an IOException skips this, leaving the bar visible.
                            getActivity().runOnUiThread(new Runnable() {
                                @SuppressLint("LongLogTag")
                                @Override
                                public void run() {
                                    if(requestCode == REQUEST_GALLERY_IN) {
                                        indoorProgress.setVisibility(View.GONE);
                                        indoorImage.setImageBitmap(imageBitmap);
                                    } else if(requestCode == REQUEST_GALLERY_OUT) {
                                        outdoorProgress.setVisibility(View.GONE);
                                        outdoorImage.setImageBitmap(imageBitmap);
                                    }
                                }
                            });
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.d(LOG_TAG, "File " + e);
                    }
                }
            }).start();
        }
    }

    /**
     * Applies an EXIF orientation value to a bitmap by building a matrix, and returns either the
     * input unchanged or a new bitmap.
     */
    final Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        // Values 2 to 8 are the EXIF orientation codes: 3, 6 and 8 are pure rotations of 180, 90
        // and -90 degrees, 2 is a horizontal mirror, and 4, 5 and 7 combine a rotation with a
        // mirror applied after it.
        switch (orientation) {
            case 2:
                matrix.setScale(-1, 1);
                break;
            case 3:
                matrix.setRotate(180);
                break;
            case 4:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case 5:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case 6:
                matrix.setRotate(90);
                break;
            case 7:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case 8:
                matrix.setRotate(-90);
                break;
            // Orientation 1 (normal), 0 (undefined) and any unknown value need no transform, so
            // the same bitmap is returned.
            default:
                return bitmap;
        }
        try {
            // The filter flag is true for smoother results on the rotated pixels. The source is
            // recycled only after the copy exists, so callers must drop the input reference.
            Bitmap bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();
            bitmap = bmRotated;
            return bitmap;
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
            // On OutOfMemoryError the input is left unrecycled and null is returned, so callers
            // receive no bitmap.
            return null;
        }
    }

    @SuppressLint("LongLogTag")
    private void deleteFile(String filePath){
        File file = new File(filePath);
        if(file.exists()) {
            if (file.delete()) {
                Log.d(LOG_TAG, "file Deleted :" + filePath);
            } else {
                Log.d(LOG_TAG, "file not Deleted :" + filePath);
            }
        }
    }

    /**
     * Scales so that the longer side is 1280 pixels when either side exceeds 1280, keeping the
     * aspect ratio with integer division. Otherwise the size is kept.
     */
    public Bitmap resizeBitmap(Bitmap bitmap) {

        int maxBoxSize = 1280;

        int bitmapWidth  = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        int finalWidth = 0, finalHeight = 0;

        Log.i("imgResize", "Width: " + bitmap.getWidth() + " Height: " + bitmap.getHeight());

        // For example, 4000x3000 is landscape, giving 1280 wide and 1280*3000/4000 = 960 high;
        // 3000x4000 gives 960x1280. A square 2000x2000 takes the else branch and gives 1280x1280.
        if (bitmapWidth > maxBoxSize || bitmapHeight > maxBoxSize) {
            if (bitmapWidth > bitmapHeight) {
                finalWidth  = (maxBoxSize * bitmapWidth) / bitmapWidth;
                finalHeight = (maxBoxSize * bitmapHeight) / bitmapWidth;
            } else {
                finalWidth  = (maxBoxSize * bitmapWidth) / bitmapHeight;
                finalHeight = (maxBoxSize * bitmapHeight) / bitmapHeight;
            }
        } else {
            // An image within 1280 on both sides keeps its size, although createScaledBitmap below
            // still produces a bitmap.
            finalWidth  = bitmap.getWidth();
            finalHeight = bitmap.getHeight();
        }

        Log.i("imgResize", "Width: " + finalWidth + " Height: " + finalHeight);

        // The filter flag is true so downscaled photos are smoothed.
        bitmap = Bitmap.createScaledBitmap(bitmap, finalWidth, finalHeight, true);

        return bitmap;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Log.d(LOG_TAG, "onActivityResult RESULT_OK");
            if (requestCode == REQUEST_CAMERA_IN) {
                indoorProgress.setVisibility(View.VISIBLE);
                handleCameraResult(REQUEST_CAMERA_IN, data);
            } else if (requestCode == REQUEST_CAMERA_OUT) {
                outdoorProgress.setVisibility(View.VISIBLE);
                handleCameraResult(REQUEST_CAMERA_OUT, data);
            } else if (requestCode == REQUEST_GALLERY_IN) {
                indoorProgress.setVisibility(View.VISIBLE);
                handleGalleryResult(REQUEST_GALLERY_IN, data);
            } else if(requestCode == REQUEST_GALLERY_OUT) {
                outdoorProgress.setVisibility(View.VISIBLE);
                handleGalleryResult(REQUEST_GALLERY_OUT, data);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflates the report form and binds every field used by buildReportJson and the image
        // handlers; those methods assume onCreateView has run.
        View view = inflater.inflate(R.layout.schedule_report_service, container, false);
        reportUploader = new TechJobService();
        item11Input = (EditText)view.findViewById(R.id.eTxt1_1);
        item12Input = (EditText)view.findViewById(R.id.eTxt1_2);
        item13Input = (EditText)view.findViewById(R.id.eTxt1_3);

        item21Input = (EditText)view.findViewById(R.id.eTxt2_1);
        item22Input = (EditText)view.findViewById(R.id.eTxt2_2);
        item23Input = (EditText)view.findViewById(R.id.eTxt2_3);

        commentInput = (EditText)view.findViewById(R.id.editTextComment);

        item14Group1 = (RadioGroup)view.findViewById(R.id.radioGroup1_4_1);
        item14Group2 = (RadioGroup)view.findViewById(R.id.radioGroup1_4_2);
        item31Group = (RadioGroup)view.findViewById(R.id.radioGroup3_1);
        item32Group = (RadioGroup)view.findViewById(R.id.radioGroup3_2);
        item33Group = (RadioGroup)view.findViewById(R.id.radioGroup3_3);
        item34Group = (RadioGroup)view.findViewById(R.id.radioGroup3_4);
        item4Group = (RadioGroup)view.findViewById(R.id.radioGroup4);
        item51Group = (RadioGroup)view.findViewById(R.id.radioGroup5_1);
        item52Group = (RadioGroup)view.findViewById(R.id.radioGroup5_2);
        item53Group = (RadioGroup)view.findViewById(R.id.radioGroup5_3);
        item54Group = (RadioGroup)view.findViewById(R.id.radioGroup5_4);
        item6Group = (RadioGroup)view.findViewById(R.id.radioGroup6);
        item71Group = (RadioGroup)view.findViewById(R.id.radioGroup7_1);
        item72Group = (RadioGroup)view.findViewById(R.id.radioGroup7_2);


        indoorImage  = (ImageView)view.findViewById(R.id.imgViewIndoor);// view for image
        outdoorImage = (ImageView)view.findViewById(R.id.imgViewOutdoor);// view for image

        indoorProgress  = (ProgressBar) view.findViewById(R.id.pgBarIndoorUpload);
        outdoorProgress = (ProgressBar) view.findViewById(R.id.pgBarOutdoorUpload);

        cancelButton = (Button) view.findViewById(R.id.btnCancel);
        submitButton = (Button) view.findViewById(R.id.btnSubmit);

        cameraInButton = (Button) view.findViewById(R.id.btnCameraIn);
        galleryInButton = (Button) view.findViewById(R.id.btnGalleryIn);
        cameraOutButton = (Button) view.findViewById(R.id.btnCameraOut);
        galleryOutButton = (Button) view.findViewById(R.id.btnGalleryOut);

        // One listener serves all four image buttons, choosing camera or gallery and indoor or
        // outdoor by view id; the id passed on becomes the request code.
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btnCameraIn:
                        startCamera(REQUEST_CAMERA_IN);
                        break;
                    case R.id.btnGalleryIn:
                        startGalleryPick(REQUEST_GALLERY_IN);
                        break;
                    case R.id.btnCameraOut:
                        startCamera(REQUEST_CAMERA_OUT);
                        break;
                    case R.id.btnGalleryOut:
                        startGalleryPick(REQUEST_GALLERY_OUT);
                        break;
                    default:
                        break;
                }
            }
        };

        cameraInButton.setOnClickListener(clickListener);
        galleryInButton.setOnClickListener(clickListener);
        cameraOutButton.setOnClickListener(clickListener);
        galleryOutButton.setOnClickListener(clickListener);

        //Go back to Schedule Stack
        cancelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                //All images should be deleted if the process is cancelled
                if(indoorImagePath != null && !indoorImagePath.equals("")) {
                    // Deleting the camera path removes the capture in DCIM; deleting the gallery
                    // path removes only the app-folder copy.
                    deleteFile(indoorImagePath);
                }
                if(outdoorImagePath != null && !outdoorImagePath.equals("")) {
                    deleteFile(outdoorImagePath);
                }
                // Closes the report dialog through a static call on ScheduleReportDialogFragment.
                ScheduleReportDialogFragment.dismissDialog();
                Log.d(LOG_TAG, "popBackStack");
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The JSON is built at the moment submit is pressed. indoorFile or outdoorFile is
                // null when that photo was never saved.
                reportUploader.completeJob(session, buildReportJson(), indoorFile, outdoorFile,
                        new TechJobService.CompleteListener() {
                            @Override
                            public void onError(String error) {
                                Log.d(LOG_TAG, "setOnCompleteJob Failed = " + error);
                                // On failure the local image files are still deleted, so a retry
                                // needs new photos.
                                if(indoorImagePath != null && !indoorImagePath.equals("")) {
                                    deleteFile(indoorImagePath);
                                }
                                if(outdoorImagePath != null && !outdoorImagePath.equals("")) {
                                    deleteFile(outdoorImagePath);
                                }
                            }

                            @Override
                            public void onComplete() {
                                Log.d(LOG_TAG, "setOnCompleteJob Complete");
                                if(indoorImagePath != null && !indoorImagePath.equals("")) {
                                    deleteFile(indoorImagePath);
                                }
                                if(outdoorImagePath != null && !outdoorImagePath.equals("")) {
                                    deleteFile(outdoorImagePath);
                                }

                                // Only a successful upload shows the schedule for this session's
                                // id after the local files are removed.
                                ScheduleReportDialogFragment.dismissAndShowSchedule(session.id);
                            }
                        });
            }


        });

        return view;
    }
}
