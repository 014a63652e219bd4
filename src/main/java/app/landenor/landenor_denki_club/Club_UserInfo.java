/*
 * Shows the signed-in user's profile screen from the shared AppConfig.appState: a picture
 * downloaded from the Facebook Graph picture endpoint, the display name, and controls to open the
 * upload screen, toggle online status or sign out. The picture is downloaded on a background
 * thread and handed to the UI thread through runOnUiThread. This happens in onCreate and again in
 * onRestart, while onPause and onStop clear the image. Online status changes go through
 * TechJobService.updateOnlineStatus with appState.token. Sign-out clears the login flags in both
 * SessionPrefs and appState before closing, and onRestart checks both of them.
 */
package app.landenor.landenor_denki_club;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.login.LoginManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class Club_UserInfo extends Activity{

    /**
     * Created in onCreate, so setOnlineStatus must not run before onCreate.
     */
    private TechJobService api;
    private Button confirmButton,signOutButton;
    private ImageButton backButton;
    private Switch onlineSwitch;
    private TextView nameText,idCardText;
    private ImageView faceImage;

    /**
     * Converts the flag to the integer the service takes: 1 for online, 0 for offline. The call is
     * asynchronous. onError has an empty body, so a failed update shows nothing on screen, and
     * only a success is logged.
     */
    private void setOnlineStatus(boolean isActive) {
        int _int;
        if (!isActive) _int = 0;
        else _int = 1;

        api.updateOnlineStatus(AppConfig.appState.token, _int, new TechJobService.OnlineStatusListener() {
            @Override
            public void onError(String msg) {

            }

            @Override
            public void onSuccess() {
                Log.i("ACCOUNT_LOG", "ONLINE STATUS SUCCESS");
            }
        });
    }

    /**
     * Starts the upload screen on top of this one, so this activity stays in the back stack and
     * onRestart/onResume run when the user returns.
     */
    private void openUploadScreen(){  startActivity(new Intent(getApplicationContext(), Club_UserConfirm_WithUpload.class));}

    /**
     * Puts profileId into the Graph picture path with type=large, then opens a connection and
     * decodes the response stream into a Bitmap. This is a blocking network call, and both callers
     * run it on a worker thread. An IOException is caught and null is returned, and the ImageView
     * then shows nothing.
     */
    public Bitmap getProfilePicture(String profileId)
    {
        Bitmap FB_profilePict = null;
        URL imageURL = null;
        try {
            imageURL = new URL("https://graph.facebook.com/"+profileId+"/picture?type=large");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        try {
            FB_profilePict = BitmapFactory.decodeStream(imageURL.openConnection().getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return FB_profilePict;
    }

    public void onBackPressed(){super.onBackPressed();}

    protected void onCreate(Bundle paramBundle)
    {
        super.onCreate(paramBundle);
        setContentView(R.layout.club_user_info);

        // View Initializations
        nameText = findViewById(R.id.txtUserName);
        idCardText = findViewById(R.id.txtIDCard);
        faceImage = findViewById(R.id.imViewPro);
        backButton = findViewById(R.id.btnUserInfoExit);
        confirmButton = findViewById(R.id.btnConfirm);
        signOutButton = findViewById(R.id.btnSignout);
        onlineSwitch = findViewById(R.id.switchBtn);

        // REST API
        api = new TechJobService();

        Typeface fontFace = Typeface.createFromAsset(getAssets(), AppConfig.fontPath);
        confirmButton.setTypeface(fontFace);
        signOutButton.setTypeface(fontFace);

        // The picture is fetched off the main thread (Android refuses network use on it).
        new Thread(new Runnable() {
            public void run() {
                final Bitmap fb_bitmap = getProfilePicture(AppConfig.appState.fbId);
                runOnUiThread(new Runnable() { public void run() { faceImage.setImageBitmap(fb_bitmap); } });
            }
        }).start();

        // The ID card line is kept in the layout but hidden on this screen.
        idCardText.setVisibility(View.INVISIBLE);

        // cusValid "1" switches the button to the edit-profile label and shows first plus last
        // name. Any other value shows appState.name. onResume repeats this, so the name is
        // refreshed after returning from the upload screen.
        if (AppConfig.appState.cusValid.equals("1")) {
            confirmButton.setText(getString(R.string.account_edit_profile));
            nameText.setText(AppConfig.appState.firstName + " " + AppConfig.appState.lastName);
        }
        else {
            nameText.setText(AppConfig.appState.name);
        }

        // Logs appState through its toString.
        Log.d("ACCOUNT_LOG", "ACCOUNT_LOG >> : "+ AppConfig.appState);

        // EVENT HANDLERS
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUploadScreen();
            }
        });

        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The offline update is sent first, with appState.token still set, because the
                // rest of this handler only changes login flags.
                setOnlineStatus(false);
                SessionPrefs lm = new SessionPrefs(getApplicationContext());
                // The Facebook session is ended when SessionPrefs reports logged in.
                if(lm.isLoggedIn()) LoginManager.getInstance().logOut();
                // The persisted prefs and the in-memory appState are both set to logged out. The
                // check in onRestart needs both to read "not logged in" before it closes the
                // screen.
                lm.setLoggedIn(false);
                lm.setLoggedOut(true);
                AppConfig.appState.isLoggedIn = false;
                AppConfig.appState.isLoggedOut = true;
                finish();
            }
        });

        // Each toggle sends exactly one status update matching the new switch position.
        onlineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bOn) {
                if(bOn)
                {
                    setOnlineStatus(true);
                }
                else
                {
                    setOnlineStatus(false);
                }
            }
        });
    }

    public void onPause(){
        super.onPause();
        // Drops the bitmap while the screen is not in front. onRestart downloads it again.
        faceImage.setImageResource(0);
    }
    protected void onRestart(){
        super.onRestart();
        new Thread(new Runnable() {
            public void run() {
                final Bitmap fb_bitmap = getProfilePicture(AppConfig.appState.fbId);
                runOnUiThread(new Runnable() { public void run() { faceImage.setImageBitmap(fb_bitmap); } });
            }
        }).start();
        // Closes the screen only when SessionPrefs and appState both report not logged in, for
        // example after a sign-out done from another screen. If either still reports logged in,
        // the screen stays open.
        if (!new SessionPrefs(getApplicationContext()).isLoggedIn() && !AppConfig.appState.isLoggedIn) {
            finish();
        }
    }

    public void onResume()
    {
        super.onResume();
        if (AppConfig.appState.cusValid.equals("1")) {
            confirmButton.setText(getString(R.string.account_edit_profile));
            nameText.setText(AppConfig.appState.firstName + " " + AppConfig.appState.lastName);
        }
        else {
            nameText.setText(AppConfig.appState.name);
        }
    }

    protected void onStop(){
        super.onStop();
        // Clears the image the same way onPause does, so a stopped screen holds no picture until
        // onRestart reloads it.
        faceImage.setImageResource(0);
    }
}
