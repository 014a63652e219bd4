/*
 * Lets a user ask for a password-reset email. onCreate publishes the device's push token to
 * AppConfig.session, creates the ApiClient and wires three buttons: two of them just finish the
 * activity, and submit runs FindByEmail. FindByEmail checks the address locally, then shows a
 * progress dialog while ApiClient.sendEmail runs. The callback dismisses the progress dialog and
 * opens either the confirmation dialog, whose button closes the screen, or the error dialog, which
 * leaves the user on the form to try again.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.landenor.landenor_denki_club.ApiClient;
import app.landenor.landenor_denki_club.AppConfig;
import app.landenor.landenor_denki_club.R;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccessForgotPass extends Activity
{
    private ImageButton btnCancel;
    private Button btnSubmit, btnSkip;
    private EditText editTextEmail;
    private String token = null;
    private boolean isPending = false;
    private ApiClient apiClient;

    private boolean checkMailFormat(String mail){
        String testEmail = mail;
        CharSequence inputStr = testEmail;
        String expression = "^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,4}$";
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        matcher.matches();
        return matcher.matches();
    }

    /**
     * Builds the alert on the UI thread, so it can be called from an API callback as well as from
     * a click. The exact text "Invalid email" is the marker FindByEmail passes when the format
     * check fails, and it selects fixed Thai wording. Any other message, including null, is shown
     * as it is under a connection-error title, with a different Thai button label.
     */
    private void openErrorDialog(final String message){
        runOnUiThread(new Runnable(){
            public void run() {
                AlertDialog.Builder adb = new AlertDialog.Builder(AccessForgotPass.this);
                TextView title = new TextView(AccessForgotPass.this);
                TextView msg = new TextView(AccessForgotPass.this);
                String button = "ตกลง";
                if (message!=null && message.equals("Invalid email"))
                {
                    title.setText("การสร้างบัญชีใหม่มีข้อผิดพลาด");
                    msg.setText("กรุณากรอกอีเมล์ให้ถูกต้อง");
                }
                else
                {
                    title.setText("การเชื่อมต่อมีข้อผิดพลาด");
                    msg.setText(message);
                    button = "ยกเลิก";
                }
                title.setTypeface(null, Typeface.BOLD);
                title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                title.setTextSize(18);
                title.setPadding(20,20,20,20);
                adb.setCustomTitle(title);
                msg.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                msg.setTextSize(14);
                msg.setPadding(20,20,20,20);
                adb.setView(msg);
                adb.setNegativeButton(button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int which) {
                        // do nothing
                    }
                });
                // With cancel disabled, back and outside taps cannot dismiss the dialog. Only the
                // button closes it, and that leaves the form open for another try.
                adb.setCancelable(false);
                adb.create();
                adb.show();
            }
        });
    }

    /**
     * Confirms that the reset email was sent, using string resources rather than literals. It runs
     * on the UI thread because ApiClient's success callback reaches it.
     */
    private void openSendEmailDialog(){
        runOnUiThread(new Runnable(){
            public void run() {
                AlertDialog.Builder adb = new AlertDialog.Builder(AccessForgotPass.this);
                TextView title = new TextView(AccessForgotPass.this);
                TextView msg = new TextView(AccessForgotPass.this);
                String button = getString(R.string.text_ok);
                title.setText(getString(R.string.login_link_for_new_pass));
                msg.setText(getString(R.string.login_check_mail_new_pass));
                title.setTypeface(null, Typeface.BOLD);
                title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                title.setTextSize(18);
                title.setPadding(20,20,20,20);
                adb.setCustomTitle(title);
                msg.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                msg.setTextSize(14);
                msg.setPadding(20,20,20,20);
                adb.setView(msg);
                adb.setNegativeButton(button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int which) {
                        // Once the user acknowledges the message, this returns them to the
                        // previous screen. Because the dialog cannot be cancelled, this button is
                        // the only way out.
                        finish();
                    }
                });
                adb.setCancelable(false);
                adb.create();
                adb.show();
            }
        });
    }

    private void CloseActivity()
    {
        finish();
    }

    /**
     * The email is trimmed once for the request. Validation re-reads and trims the same field, so
     * both see the same text.
     */
    private void FindByEmail(){
        final String email = editTextEmail.getText().toString().trim();
        final ProgressDialog loadDialog;
        String errorMessage;

        // validate of email format
        if (!checkMailFormat(editTextEmail.getText().toString().trim())) {
            // This exact string must match the check in openErrorDialog to get the invalid-email
            // wording.
            errorMessage = "Invalid email";
            openErrorDialog(errorMessage);
        }
        else {
            // loading dialog
            loadDialog = ProgressDialog.show(this, null, "Please wait...", true);

            // Each callback first dismisses the indeterminate progress dialog captured above, then
            // opens its result dialog, so the two are never on screen together. The result dialogs
            // switch to the UI thread themselves.
            apiClient.sendEmail(email, new ApiClient.EmailCallback() {
                @Override
                public void onSuccess() {
                    // close load dialog if it is still showing
                    if (loadDialog.isShowing()) {
                        loadDialog.dismiss();
                    }

                    // After a successful send, the confirmation dialog takes over, and
                    // acknowledging it finishes this activity.
                    openSendEmailDialog();
                }

                @Override
                public void onError(String error) {
                    // close load dialog if it is still showing
                    if (loadDialog.isShowing()) {
                        loadDialog.dismiss();
                    }

                    // Server or network error text is shown under the connection-error title. Text
                    // exactly equal to "Invalid email" would get the invalid-email wording
                    // instead.
                    openErrorDialog(error);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.club19_user_forgot_pass);

        // Copied into the shared cache (null until the device has a push token).
        token = FirebaseInstanceId.getInstance().getToken();
        // Runs on every creation of this screen and overwrites any earlier value held in
        // AppConfig.session.
        AppConfig.session.firebaseToken = token;

        apiClient = new ApiClient();

        editTextEmail = (EditText) findViewById(R.id.editTxtMail);
        btnCancel = (ImageButton) findViewById(R.id.btnForgotPassExit);
        btnSubmit = (Button) findViewById(R.id.btnConfirm);
        // The layout id btnCancel belongs to the text button held in btnSkip. The image button
        // held in btnCancel uses btnForgotPassExit. Both just finish the activity.
        btnSkip = (Button) findViewById(R.id.btnCancel);

        // The font asset is loaded on each creation and applied only to the two text buttons, not
        // to the email field or the image button.
        Typeface mTypeface = Typeface.createFromAsset(getAssets(), AppConfig.fontPath);
        btnSubmit.setTypeface(mTypeface);
        btnSkip.setTypeface(mTypeface);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CloseActivity();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FindByEmail();
            }
        });

        btnSkip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CloseActivity();
            }
        });
    }


    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
