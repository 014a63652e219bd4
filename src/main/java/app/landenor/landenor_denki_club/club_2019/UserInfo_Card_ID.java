/*
 * Lets the user replace the pictures of an ID card's front and back. setupSide runs for each side
 * at creation: it starts a background download of the stored picture and, unless the side is
 * approved, makes a tap record the side in pickingSide and show the source card. The camera or
 * gallery result comes back in onActivityResult, which reads and scales it with
 * UserInfo_Edit_PictSelect's helpers, caches it as a file and keeps it in chosenFiles under the
 * side name. Confirm hands chosenFiles to uploadImages, which sends one side per request and
 * starts the next one from the success callback.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.cardview.widget.CardView;

import app.landenor.landenor_denki_club.AppConfig;
import app.landenor.landenor_denki_club.MainActivity;
import app.landenor.landenor_denki_club.R;
import app.landenor.landenor_denki_club.StoragePermissionHelper;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * ID card photos, opened from the ID card of the profile screen. The front and the back show the
 * stored pictures. A tap on a side that is not approved ("2" in id_card_front_validate /
 * id_card_back_validate marks approval) offers camera or gallery, and Confirm sends the chosen sides as
 * "id_card_front" / "id_card_back" (scaled to at most 500 px, JPEG) and closes the screen with
 * result "SUCCESS".
 */
public class UserInfo_Card_ID extends Activity {

    /**
     * The two request codes, 0 and 1, are how onActivityResult tells a camera result from a
     * gallery result.
     */
    private final int requestCamera = 0;
    private final int requestGallery = 1;

    /** "id_card_front" or "id_card_back": the side the camera or gallery is picking for. */
    private String pickingSide = null;
    /**
     * Set just before the camera is launched, and deleted in onActivityResult once the shot has
     * been read, whether or not reading worked.
     */
    private File cameraFile = null;
    /**
     * Holds at most one cached file per side, keyed by the side name. Replacing a side deletes its
     * older file, each successful upload removes its entry, and onDestroy deletes whatever is
     * left.
     */
    private Map<String, File> chosenFiles = new HashMap<>();

    private ImageView frontImage;
    private ImageView backImage;
    private CardView selectCard;
    private Button cameraButton;
    private Button albumButton;
    private Button cancelSelectButton;
    private Button confirmButton;
    private Button cancelButton;
    private ProgressBar uploadProgressBar;
    private app.landenor.landenor_denki_club.ApiClient uploadClient;

    /**
     * Any side other than "id_card_front" maps to the back image.
     */
    private ImageView imageOf(String side) {
        return side.equals("id_card_front") ? frontImage : backImage;
    }

    /**
     * The side's stored picture is downloaded and a tap on it opens the source choice, unless the
     * side is approved.
     */
    private void setupSide(final String side) {
        // The session value under the side key is the stored file name, so front with name n is
        // fetched from AppConfig.imageUrl + "id_card_front/" + n. An empty or missing name skips
        // the download.
        String imageName = AppConfig.session.getValue(side);
        if (imageName != null && !imageName.equals("")) {
            MainActivity.installCertificateTrust();
            new ImageDownloadTask(imageOf(side)).execute(AppConfig.imageUrl + side + "/" + imageName);
        }
        // An approved side returns before any click listener is set, so tapping it does nothing,
        // but its stored picture is still downloaded above.
        if ("2".equals(AppConfig.session.getValue(side + "_validate"))) {
            return;
        }
        imageOf(side).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remembered so that onActivityResult knows which side the picked picture belongs
                // to.
                pickingSide = side;
                selectCard.setVisibility(View.VISIBLE);
            }
        });
    }

    private void uploadImages() {
        uploadProgressBar.setVisibility(View.VISIBLE);
        confirmButton.setEnabled(false);
        // The upload sends one file a request, so the chosen sides go one after the other.
        final String side = chosenFiles.keySet().iterator().next();
        // A one-entry map, so only the side taken from the iterator is sent in this request.
        Map<String, File> sideFile = new HashMap<>();
        sideFile.put(side, chosenFiles.get(side));
        uploadClient.uploadFiles(sideFile, null, new app.landenor.landenor_denki_club.ApiClient.UploadCallback() {
            @Override
            public void onError(String errmsg) {
                // The screen stays open, so the user can confirm again.
                uploadProgressBar.setVisibility(View.INVISIBLE);
                confirmButton.setEnabled(true);
            }

            @Override
            public void onSuccess() {
                // remove returns the side's cached file, which is deleted once it has been sent.
                // With both sides chosen, the first success leaves one entry and calls
                // uploadImages again, and the second success empties the map and falls through to
                // finish. After an error, sides already sent stay removed, so confirming again
                // sends only the rest.
                chosenFiles.remove(side).delete();
                if (!chosenFiles.isEmpty()) {
                    uploadImages();
                    return;
                }
                uploadProgressBar.setVisibility(View.INVISIBLE);
                // The launching intent is returned with a "result" extra of "SUCCESS".
                Intent intent = getIntent();
                intent.putExtra("result", "SUCCESS");
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Decodes the stored picture off the main thread. Any exception yields null, which leaves the
     * view unchanged.
     */
    private class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
        private final ImageView target;

        ImageDownloadTask(ImageView target) {
            this.target = target;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeStream(new URL(params[0]).openStream());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A picture chosen meanwhile is not replaced by the stored one.
            if (result != null && !chosenFiles.containsKey(target == frontImage ? "id_card_front" : "id_card_back")) {
                target.setImageBitmap(result);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result with no side recorded, changes nothing.
        if (resultCode != RESULT_OK || pickingSide == null) {
            return;
        }
        Bitmap picture = null;
        // The camera path passes its file as well, so readPicture can turn the shot upright from
        // its EXIF data.
        if (requestCode == requestCamera && cameraFile != null) {
            picture = UserInfo_Edit_PictSelect.readPicture(this, Uri.fromFile(cameraFile), cameraFile);
            cameraFile.delete();
        } else if (requestCode == requestGallery && data != null && data.getData() != null) {
            // Gallery picks pass no file, so no EXIF rotation is applied to them.
            picture = UserInfo_Edit_PictSelect.readPicture(this, data.getData(), null);
        }
        if (picture != null) {
            File saved = UserInfo_Edit_PictSelect.savePicture(this, picture);
            if (saved != null) {
                // put returns the file this side had before, which is deleted so that only the
                // newest choice stays cached.
                File previous = chosenFiles.put(pickingSide, saved);
                if (previous != null) {
                    previous.delete();
                }
                imageOf(pickingSide).setImageBitmap(picture);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.club19_user_card_id);
        uploadClient = new app.landenor.landenor_denki_club.ApiClient();

        frontImage = (ImageView) findViewById(R.id.imgViewIdFront);
        backImage = (ImageView) findViewById(R.id.imgViewIdBack);
        selectCard = findViewById(R.id.cardSelect);
        cameraButton = (Button) findViewById(R.id.btnSelectCamera);
        albumButton = (Button) findViewById(R.id.btnSelectAlbum);
        cancelSelectButton = (Button) findViewById(R.id.btnSelectCancel);
        confirmButton = (Button) findViewById(R.id.btnConfirm);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        uploadProgressBar = (ProgressBar) findViewById(R.id.pgBarUploadId);

        Typeface typeface = Typeface.createFromAsset(getAssets(), AppConfig.fontPath);
        cameraButton.setTypeface(typeface);
        albumButton.setTypeface(typeface);
        cancelSelectButton.setTypeface(typeface);
        confirmButton.setTypeface(typeface);
        cancelButton.setTypeface(typeface);

        setupSide("id_card_front");
        setupSide("id_card_back");

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the permission check returns false, the click does nothing and the source
                // card stays visible.
                if (StoragePermissionHelper.checkStoragePermission(UserInfo_Card_ID.this)) {
                    selectCard.setVisibility(View.INVISIBLE);
                    // A new file named by the current time is made for each shot.
                    cameraFile = UserInfo_Edit_PictSelect.newCameraFile();
                    startActivityForResult(UserInfo_Edit_PictSelect.cameraIntent(UserInfo_Card_ID.this, cameraFile), requestCamera);
                }
            }
        });

        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StoragePermissionHelper.checkStoragePermission(UserInfo_Card_ID.this)) {
                    selectCard.setVisibility(View.INVISIBLE);
                    startActivityForResult(UserInfo_Edit_PictSelect.galleryIntent(), requestGallery);
                }
            }
        });

        cancelSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCard.setVisibility(View.INVISIBLE);
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uploads only once at least one side has been chosen.
                if (!chosenFiles.isEmpty()) {
                    uploadImages();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without setting a result; onDestroy still deletes any cached picks.
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // After a fully successful upload the map is empty, so this only removes picks that were
        // never sent.
        for (File file : chosenFiles.values()) {
            file.delete();
        }
        super.onDestroy();
    }
}
