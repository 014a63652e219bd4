/*
 * Displays the user's certification value, approval date and expiry date read from the shared
 * session, and hides the verified icon when the session's verify value is "false". onCreate styles
 * the status bar and sets the layout, then hands off to initViews, which binds the views, applies
 * the app font to both buttons and wires them. Cancel closes the screen.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.landenor.landenor_denki_club.ApiClient;
import app.landenor.landenor_denki_club.AppConfig;
import app.landenor.landenor_denki_club.R;

public class UserInfo_Landenor_Cert extends Activity {
    private TextView titleView, certView, approvalView, expiryView;
    private Button confirmButton, cancelButton;
    private ImageView verifyIcon;
    private ApiClient certService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Colored status bar with dark icons
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The light status bar flag and the bar colour are applied only on API 21 and up; older
        // devices keep the window's default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.club19_main_status_white_bar));
        }

        // The layout stays where it is when a keyboard opens, instead of resizing or panning.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        setContentView(R.layout.club19_user_landenor_cert);

        initViews();
    }

    private void initViews() {
        certService = new ApiClient();

        titleView = findViewById(R.id.txtTitle);
        certView = findViewById(R.id.txtLandenorCert);
        approvalView = findViewById(R.id.txtApprove);
        expiryView = findViewById(R.id.txtExpiry);
        verifyIcon = findViewById(R.id.imgIconVerifyTxt);
        confirmButton = findViewById(R.id.btnConfirm);
        cancelButton = findViewById(R.id.btnCancel);

        // The typeface is loaded from assets each time the screen is created, using the path held
        // in AppConfig.
        Typeface myFont = Typeface.createFromAsset(getAssets(), AppConfig.fontPath);

        confirmButton.setTypeface(myFont);
        cancelButton.setTypeface(myFont);

        // All four values come from the session held in AppConfig, so they show whatever was last
        // loaded there; verify must not be null for the comparison below.
        String cert = AppConfig.session.getValue("landenor_certification");
        String approval = AppConfig.session.getValue("approval_date");
        String expiry = AppConfig.session.getValue("expiry_date");
        String verify = AppConfig.session.getValue("verify");

        certView.setText(cert);
        approvalView.setText(approval);
        expiryView.setText(expiry);

        // Only the exact string "false" hides the icon; any other value leaves it as the layout
        // defines it.
        if (verify.equals("false")) {
            verifyIcon.setVisibility(View.GONE);
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No action on confirm
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() { super.onPause(); }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() { super.onRestart(); }

}
