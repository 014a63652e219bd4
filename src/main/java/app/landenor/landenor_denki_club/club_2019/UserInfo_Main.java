/*
 * Fills the profile header from session values and lists the profile sections as cards, with each
 * section given by a layout id handed to UserInfoCardAdapter. The picture comes from a bitmap
 * cached on the session or, failing that, is downloaded in the background by ProfileImageTask and
 * scaled down before display. Edits run in child screens started with request code 1. Their result
 * either reloads the user data through ApiClient and recreates the screen, or clears the login and
 * closes. Both exit and back go through showVerifyDialog.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.landenor.landenor_denki_club.ApiClient;
import app.landenor.landenor_denki_club.AppConfig;
import app.landenor.landenor_denki_club.R;

import com.facebook.login.widget.ProfilePictureView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Profile screen for the signed-in user, built from AppConfig.session. Leaving it by the exit
 * button or back is allowed only once the account is verified.
 */
public class UserInfo_Main extends Activity {
    private ApiClient profileService;

    private ImageView profileImage;
    private RecyclerView recyclerView;
    private UserInfoCardAdapter profileAdapter;
    private ProfilePictureView facebookPicture;
    private TextView nameView, ratingView;
    private ImageView editIcon, verifyIcon;
    private ImageButton exitButton, editButton;

    private Context appContext;
    /**
     * Set when a child screen reports SUCCESS and cleared when the reload ends, whether it
     * succeeds or fails; reloadProfile only requests data while it is true.
     */
    boolean refreshPending = false;

    public final int viewType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Colored status bar with dark icons
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.club19_main_status_bar));
        }

        setContentView(R.layout.club19_user_main_profile);

        appContext = getApplicationContext();

        initViews();
    }

    @Override
    public void onPause() { super.onPause(); }

    @SuppressLint("LongLogTag")
    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i("Club_UserConfirm_WithUpload", "onRestart");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The order of this list is the order of the cards on screen, from contact details at the top
     * to logout at the bottom.
     */
    private ArrayList<Integer> buildCardLayouts() {
        ArrayList<Integer> layoutList = new ArrayList<>();

        layoutList.add(R.layout.club19_card_user_contact);
        layoutList.add(R.layout.club19_card_user_address);
        layoutList.add(R.layout.club19_card_user_landenor);
        layoutList.add(R.layout.club19_card_user_id);
        layoutList.add(R.layout.club19_card_user_book_bank);
        layoutList.add(R.layout.club19_card_user_condition);
        layoutList.add(R.layout.club19_card_user_logout);

        return layoutList;
    }

    private void initViews() {
        nameView = findViewById(R.id.txtName);
        ratingView = findViewById(R.id.txtRate);
        facebookPicture = findViewById(R.id.imViewFBProfile);
        profileImage = findViewById(R.id.imViewPro);
        editIcon = findViewById(R.id.imgViewEdit);
        exitButton = findViewById(R.id.btnUserProfileExit);
        editButton = findViewById(R.id.imgBtnEdit);
        verifyIcon = findViewById(R.id.imgViewVerify);

        // Shows the social profile picture for the id stored in AppConfig.appState.
        facebookPicture.setDrawingCacheEnabled(true);
        facebookPicture.setProfileId(AppConfig.appState.fbId);

        String name = AppConfig.session.getValue("name");
        String lastName = AppConfig.session.getValue("lastname");
        String rating = AppConfig.session.getValue("rating");
        String ratingCount = AppConfig.session.getValue("rating_count");
        String verify = AppConfig.session.getValue("verify");

        // userID stays empty when no user info is loaded, so the name line then ends in empty
        // brackets, such as "A B ()".
        String userID = "";
        if (AppConfig.session.userInfo != null) {
            userID = AppConfig.session.getValue("user_id");
        }

        // verify is read whether or not user info exists, so the session must return a non-null
        // value here; anything other than "true" hides the badge.
        if (verify.equals("true")) {
            verifyIcon.setVisibility(View.VISIBLE);
        } else {
            verifyIcon.setVisibility(View.GONE);
        }


        if (AppConfig.session.userInfo != null) {
            String loginFacebook = AppConfig.session.getValue("login_facebook");
            // Accounts that signed in through the social login get a fixed image, and the edit
            // icon that opens the picture picker is disabled.
            if ((loginFacebook != null) && (!loginFacebook.equals("")) && (loginFacebook.equals("true"))) {
                editIcon.setImageResource(R.drawable.bg_proflie_white);
                editIcon.setEnabled(false);
            }
        }

        // For name "A", last name "B" and id "7" this reads "A B (7)".
        nameView.setText(name + " " + lastName + " " + "(" +userID+ ")");
        // Rating and count are joined with the localized label; for example, rating 4.5 and count
        // 12 give "4.5 (12 <label>)".
        rating = rating + " (" + ratingCount + " " + getString(R.string.home_tab_ratings) + ")";
        ratingView.setText(rating);
        loadProfileImage();

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVerifyDialog();
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTextEdit("PROFILE");
            }
        });

        editIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPictureSelect();
            }
        });

        recyclerView = findViewById(R.id.recyclerList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(appContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);

        // The adapter receives only the layout ids; what each card shows is decided by
        // UserInfoCardAdapter.
        profileAdapter = new UserInfoCardAdapter(buildCardLayouts());
        recyclerView.setAdapter(profileAdapter);
    }

    private void loadProfileImage() {
        String imagePath = AppConfig.session.getValue("profile_img");
        // The file name from the session is appended to the image base URL under profile_img/.
        String imageUrl = AppConfig.imageUrl + "profile_img/" + imagePath;

        // A bitmap already cached on the session wins and skips the download; a downloaded image
        // is not stored back on the session here.
        if ( AppConfig.session.profileBitmap != null) {
            profileImage.setImageBitmap(AppConfig.session.profileBitmap);
        } else if ((imageUrl != null) && (!imageUrl.equals(""))) {
            new ProfileImageTask().execute(imageUrl);
        }
    }

    private class ProfileImageTask extends AsyncTask<String, Void, Bitmap> {

        int attempts = 0;

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs off the main thread; any failure, such as a bad URL or a stream that cannot be
         * decoded, is printed and yields null.
         */
        protected Bitmap doInBackground(String... params) {
            String urlOfImage = params[0];
            Bitmap logo = null;
            try {
                InputStream is = new URL(urlOfImage).openStream();
                logo = BitmapFactory.decodeStream(is);
            } catch (Exception e) { // Catch the download exception
                e.printStackTrace();
            }
            return logo;
        }

        /**
         * Runs on the main thread, so the view can be updated here; a null result leaves the
         * current image as it is.
         */
        protected void onPostExecute(Bitmap result) {
            if (result == null) {
                Log.i("onPostExecute", "result = null");
            } else {
                Bitmap resizeBmp = null;
                try {
                    resizeBmp = resizeBitmap(result);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                profileImage.setImageBitmap(resizeBmp);
            }
        }

        /**
         * Scales so that the longer side becomes 1024 pixels and the aspect ratio is kept; images
         * within 1024 on both sides keep their size. For example, 2048x1024 becomes 1024x512, and
         * 800x3000 becomes 273x1024 because integer division drops the fraction.
         */
        private Bitmap resizeBitmap(Bitmap bitmap) throws IOException {
            int bmpWidth = bitmap.getWidth();
            int bmpHeight = bitmap.getHeight();
            int limit = 1024;
            int resizeWidth;
            int resizeHeight;

            Log.i("imgResize1", "Width: " + bitmap.getWidth() + " Height: " + bitmap.getHeight());

            if ((bmpWidth > limit) || (bmpHeight > limit)) {
                if (bmpWidth > bmpHeight) {
                    resizeWidth = limit * bmpWidth / bmpWidth;
                    resizeHeight = limit * bmpHeight / bmpWidth;
                } else {
                    resizeWidth = limit * bmpWidth / bmpHeight;
                    resizeHeight = limit * bmpHeight / bmpHeight;
                }

            } else {
                resizeWidth = bitmap.getWidth();
                resizeHeight = bitmap.getHeight();
            }

            Log.i("imgResize2", "Width: " + resizeWidth + " Height: " + resizeHeight);

            Bitmap compressedBitMap = Bitmap.createScaledBitmap(bitmap, resizeWidth, resizeHeight, true);
            return compressedBitMap;
        }
    }


    private void openPictureSelect() {
        Intent intent = new Intent(appContext, UserInfo_Edit_PictSelect.class);
        // Uses the same request code 1 as the text editor, so onActivityResult tells the two apart
        // only by the returned result string.
        startActivityForResult(intent, 1);
    }

    private void openTextEdit(String fromPosition) {
        Intent intent = new Intent(appContext, UserInfo_Edit_Text.class);
        intent.putExtra("EXTRA_TXT_EDIT_POS", fromPosition);
        startActivityForResult(intent, 1);
    }

    @SuppressLint("LongLogTag")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results are handled, and they must carry a result extra: SUCCESS reloads the
        // profile and CHANGE_SUCCESS signs out, while other values and cancelled results change
        // nothing.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getStringExtra("result");

                if (result.equals("SUCCESS")) {
                    refreshPending = true;
                    reloadProfile();
                } else if (result.equals("CHANGE_SUCCESS")) {
                    finishAfterChange();
                }
            }
        }
    }

    private void reloadProfile() {
        profileService = new ApiClient();
        // This guard keeps a reload from starting unless a child screen has just reported success.
        if(refreshPending == true) {
            profileService.requestData(new ApiClient.DataCallback() {
                @Override
                public void onError(String message) {
                    refreshPending = false;
                }

                @Override
                public void onSuccess(JSONObject data) {
                    // The response replaces the session's user info as a whole before the views
                    // are refreshed from it.
                    AppConfig.session.userInfo = data;
                    String name = AppConfig.session.getValue("name");
                    String lastName = AppConfig.session.getValue("lastname");
                    String rating = AppConfig.session.getValue("rating");
                    String ratingCount = AppConfig.session.getValue("rating_count");

                    nameView.setText(name + " " + lastName);
                    rating = rating + " (" + ratingCount + " " + getString(R.string.home_tab_ratings) + ")";
                    ratingView.setText(rating);

                    loadProfileImage();
                    refreshPending = false;

                    // recreate rebuilds the activity, so onCreate and initViews run again against
                    // the new session data and the card list is redrawn as well.
                    recreate();
                }
            });
        }
    }

    private void showVerifyDialog() {
        // With no user info loaded nothing happens, so both exit and back are ignored.
        if (AppConfig.session.userInfo != null) {
            String verify = AppConfig.session.getValue("verify");
            if (verify.equals("true")) {
                finish();
            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);

                TextView title = new TextView(this);
                TextView alertMsg = new TextView(this);

                title.setTypeface(null, Typeface.BOLD);
                title.setGravity(Gravity.CENTER);
                title.setTextSize(20);
                title.setPadding(20, 20, 20, 20);

                alertMsg.setGravity(Gravity.CENTER);
                alertMsg.setTextSize(16);
                alertMsg.setPadding(20, 20, 20, 20);

                alertMsg.setText("บัญชีของท่านอยู่ระหว่างการ\nตรวจสอบ");
                dialog.setCustomTitle(title);
                dialog.setView(alertMsg);
                // The Done button has no action of its own; because the dialog cannot be
                // cancelled, this button is the only way to dismiss it, and the screen stays open.
                dialog.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog.setCancelable(false);

                dialog.create();
                dialog.show();
            }
        }
    }

    private void finishAfterChange() {
        // The login is cleared before the screen closes, after a child screen has reported
        // CHANGE_SUCCESS.
        AppConfig.clearLogin(appContext, null);
        finish();
    }

    /**
     * Back goes through the same check as the exit button instead of closing the screen directly.
     */
    public void onBackPressed() { showVerifyDialog(); }

}
