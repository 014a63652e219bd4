/*
 * Runs a LINE login as soon as the screen is first created and passes the result to LoginManager.
 * startLogin launches the login intent through a launcher registered at construction, and
 * onLoginResult sends a successful result to handleLoginResult. That method pulls the user id,
 * email and picture url from the result and logs in with the stored device token. When the login
 * succeeds or fails, or the LINE step does not succeed, the screen goes back.
 */
package app.landenor.line;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineIdToken;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;

import app.login.LoginManager;
import app.login.LoginResult;
import app.landenor.landenor_denki_club.AppConfig;

public final class LineLoginActivity extends AppCompatActivity {

    private ActivityResultLauncher<Intent> activityLauncher;

    public LineLoginActivity() {

        // Registered in the constructor because a launcher has to be registered before the
        // activity is started.
        ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onLoginResult(LineLoginActivity.this, result));
        this.activityLauncher = launcher;
    }

    /**
     * Only RESULT_OK results are handled; any other result code leaves the screen open.
     */
    private static final void onLoginResult(LineLoginActivity activity, ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            activity.handleLoginResult(data);
        }
    }

    public final void handleLoginResult(Intent data) {
        // Any code other than SUCCESS goes back at once without logging in.
        LineLoginResult loginResult = LineLoginApi.getLoginResultFromIntent(data);
        LineApiResponseCode responseCode = loginResult.getResponseCode();
        switch (responseCode) {

             case SUCCESS: {

                LineProfile profile = loginResult.getLineProfile();
                // String.valueOf turns a missing profile into the text "null", not a null
                // reference.
                String lineToken = String.valueOf(profile == null ? null : profile.getUserId());
                Log.e("lineToken: ", "userId: "+lineToken);

                LineIdToken idToken = loginResult.getLineIdToken();
                // Email falls back to "" when there is no id token or it has no email.
                String Email = idToken == null || idToken.getEmail() == null ? "" : idToken.getEmail();
                Log.e("Email: ", Email);

                 LineProfile urlProfile = loginResult.getLineProfile();
                 String Url = String.valueOf(urlProfile != null ? urlProfile.getPictureUrl() : null);
                 Log.e("Url: ", Url);

                 // The device id is the session's firebaseToken.
                 String deviceId = AppConfig.session.firebaseToken;
                 Log.e("Device Id", deviceId);

                 // The callback runs when LoginManager finishes.
                 LoginManager.companion.getInstance().login(lineToken, Email, Url, deviceId, it -> {
                     switch ((LoginResult) it) {
                         // Success and failure both go back, and other results keep the screen
                         // open.
                         case success:
                         case failure: {
                             onBackPressed();
                             break;
                         }
                         default:
                             break;
                     }
                     // The callback is a Kotlin function, so it must return Unit.
                     return kotlin.Unit.INSTANCE;
                 });

                break;
             }
            default:
                onBackPressed();
        }

    }

    public final void startLogin() {

        LoginManager loginManager = LoginManager.companion.getInstance();
        Context applicationContext = this.getApplicationContext();
        // LoginManager builds the intent that starts the LINE login flow.
        Intent intent = loginManager.createLoginIntent(applicationContext);
        this.activityLauncher.launch(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(app.landenor.landenor_denki_club.R.layout.activity_line_login);
        // A recreated activity does not start a second login.
        if (savedInstanceState == null) {
            startLogin();
        }

    }
}
