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

import app.club.line.LoginManager;
import app.login.LoginResult;
import app.landenor.landenor_denki_club.AppConfig;

/**
 * Starts the login flow as soon as it is created and closes itself with onBackPressed once that
 * flow ends.
 */
public final class LineLoginActivity extends AppCompatActivity {

    private ActivityResultLauncher<Intent> activityLauncher;

    public LineLoginActivity() {

        // AndroidX only accepts this registration before the activity reaches STARTED, so it is
        // done in the constructor. A later call, for example from a click handler, throws.
        ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onLoginResult(LineLoginActivity.this, result));
        this.activityLauncher = launcher;
    }

    /**
     * Results other than RESULT_OK are dropped here, so handleLoginResult never sees a cancelled
     * launch.
     */
    private static final void onLoginResult(LineLoginActivity activity, ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            activity.handleLoginResult(data);
        }
    }

    public final void handleLoginResult(Intent data) {
        e.e.b.s.d_2 loginResult = e.e.b.s.c_2.d(data);
        e.e.b.f_2 responseCode = loginResult.c();
        // Any response code other than SUCCESS closes the screen at once.
        switch (responseCode) {

             case SUCCESS: {

                e.e.b.k profile = loginResult.b();
                String lineToken = String.valueOf(profile == null ? null : profile.b());
                Log.e("lineToken: ", "userId: "+lineToken);

                e.e.b.j_2 idToken = loginResult.a();
                String Email = String.valueOf(idToken == null ? null : idToken.b());
                Log.e("Email: ", Email);

                 e.e.b.k urlProfile = loginResult.b();
                 String Url = String.valueOf(urlProfile != null ? urlProfile.a() : null);
                 Log.e("Url: ", Url);

                 String deviceId = AppConfig.AppCache.deviceId;
                 Log.e("Device Id", deviceId);

                 // The callback closes this screen for both success and failure. Any other
                 // LoginResult value leaves it open.
                 LoginManager.Companion.getInstance().login(lineToken, Email, Url, deviceId, it -> {
                     switch ((LoginResult) it) {
                         case success:
                         case failure: {
                             onBackPressed();
                             break;
                         }
                         default:
                             break;
                     }
                     return f.h_2.a;
                 });

                break;
             }
            default:
                onBackPressed();
        }

    }

    /**
     * The intent is built from the application context and launched through the launcher
     * registered in the constructor. The result comes back through onLoginResult.
     */
    public final void startLogin() {

        LoginManager loginManager = LoginManager.Companion.getInstance();
        Context applicationContext = this.getApplicationContext();
        Intent intent = loginManager.createLoginIntent(applicationContext);
        this.activityLauncher.launch(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(app.landenor.landenor_denki_club.R.layout.activity_line_login);
        startLogin();

    }
}
