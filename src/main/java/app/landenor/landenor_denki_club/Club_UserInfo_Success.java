/*
 * Reuses the club_user_info layout as a short confirmation screen that shows the user's name and
 * profile picture. The ID text and all three buttons are hidden. A Handler posts a finish three
 * seconds after onCreate, and back presses are ignored, so that timer is what closes the screen.
 */
package app.landenor.landenor_denki_club;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.login.widget.ProfilePictureView;

/**
 *  Shows the user's name and picture for three seconds, then closes.
 */

public class Club_UserInfo_Success extends Activity{

    private Button confirmButton,signOutButton;
    private ImageButton exitButton;
    private TextView nameText,idCardText;
    private ProfilePictureView profilePicture;
    private ImageView profileImage;

    /**
     * Created while the activity is constructed on the main thread, so the delayed finish runs on
     * the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Empty on purpose: back does nothing, which leaves the three-second timer as the only way the
     * screen closes.
     */
    public void onBackPressed(){}

    protected void onCreate(Bundle paramBundle)
    {
        super.onCreate(paramBundle);

        setContentView(R.layout.club_user_info);

        nameText = (TextView) findViewById(R.id.txtUserName);
        idCardText = (TextView) findViewById(R.id.txtIDCard);
        profilePicture = (ProfilePictureView) findViewById(R.id.imViewProfile);
        profileImage = (ImageView) findViewById(R.id.imViewPro);
        exitButton = (ImageButton) findViewById(R.id.btnUserInfoExit);
        confirmButton = (Button) findViewById(R.id.btnConfirm);
        signOutButton = (Button) findViewById(R.id.btnSignout);

        Typeface fontFace = Typeface.createFromAsset(getAssets(), AppConfig.fontPath);
        confirmButton.setTypeface(fontFace);
        signOutButton.setTypeface(fontFace);

        // The drawing cache is turned on so getDrawingCache can return a bitmap of the Facebook
        // picture view. That bitmap is copied into the plain ImageView.
        profilePicture.setDrawingCacheEnabled(true);
        profilePicture.setProfileId(AppConfig.appState.fbId);
        Bitmap bitmap = profilePicture.getDrawingCache();
        profileImage.setImageBitmap(bitmap);

        idCardText.setVisibility(View.INVISIBLE);
        exitButton.setVisibility(View.INVISIBLE);
        confirmButton.setVisibility(View.INVISIBLE);
        signOutButton.setVisibility(View.INVISIBLE);

        nameText.setText(AppConfig.appState.firstName + " " + AppConfig.appState.lastName);


        // 3000 ms after creation the activity finishes itself.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        },3000);

    }

    public void onResume()
    {
        super.onResume();
        // Runs after onCreate and sets the name again. When cusValid is not "1", appState.name
        // replaces the first-plus-last name set earlier. The confirm label is set even though the
        // button is hidden.
        if (AppConfig.appState.cusValid.equals("1")) {
            confirmButton.setText("แก้ไขข้อมูลส่วนตัว");
            nameText.setText(AppConfig.appState.firstName + " " + AppConfig.appState.lastName);
        }
        else {
            nameText.setText(AppConfig.appState.name);
        }
    }

    public void onPause(){
        super.onPause();
    }
}
