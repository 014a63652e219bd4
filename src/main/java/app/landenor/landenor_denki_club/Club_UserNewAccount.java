/*
 * Collects name, last name, phone, email, password and confirmation for a new account. It checks
 * them on the device in a fixed order, then sends them with the Firebase push token through
 * ApiClient.register. Every failure, local or reported by the server, becomes a key string that
 * showErrorDialog turns into a localized dialog. On success the session token is saved and the
 * screen is replaced by MainTab. The push token is read in onCreate, so submitRegistration relies
 * on onCreate having run first.
 */
package app.landenor.landenor_denki_club;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.landenor.landenor_denki_club.club_2019.MainTab;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Club_UserNewAccount extends Activity{

    private EditText nameEdit,lastNameEdit,phoneEdit,mailEdit,passEdit,confirmPassEdit;
    private Button confirmButton,cancelButton;
    private ImageButton exitButton;

    private ApiClient accountApi;
    /**
     * May still be null when Firebase has no token yet, and it is passed to register unchanged.
     */
    private String pushToken = null;
    private boolean isRegistering = false;

    private boolean isValidEmail(String email)
    {
        String regex = "^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,4}$";
        Pattern pattern = Pattern.compile(regex,Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);

        matcher.matches();

        return matcher.matches();
    }

    /**
     * Wrapped in runOnUiThread so it can be called from the register callback as well as from a
     * click.
     */
    private void showErrorDialog(final String errMsg)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Club_UserNewAccount.this);

                TextView titleView = new TextView(Club_UserNewAccount.this);
                TextView messageView = new TextView(Club_UserNewAccount.this);

                String nameBtn = "ตกลง";

                // Matches exact strings, trailing period included. Both server duplicate-account
                // messages share one dialog text. Each local validation key has its own message.
                // Anything else, including null and "Connection Failed", goes to the
                // connection-error branch, which shows the raw text.
                if(errMsg != null && (errMsg.equals("Email already used.") || errMsg.equals("Already registered."))){
                    titleView.setText("อีเมล์ที่คุณใช้ได้ลงทะเบียนไว้แล้ว");
                    messageView.setText("กรุณาใช้อีเมล์อื่น");
                    nameBtn = "ยกเลิด";
                }
                else if(errMsg != null && errMsg.equals("Invalid email")){
                    titleView.setText("การสร้างบัญชีใหม่มีข้อผิดพลาด");
                    messageView.setText("กรุณากรอกอีเมล์ให้ถูกต้อง");
                }
                else if(errMsg != null && errMsg.equals("No name")){
                    titleView.setText("การสร้างบัญชีใหม่มีข้อผิดพลาด");
                    messageView.setText("กรุณากรอกชื่อ");
                }
                else if(errMsg != null && errMsg.equals("No lastName")){
                    titleView.setText("การสร้างบัญชีใหม่มีข้อผิดพลาด");
                    messageView.setText("กรุณากรอกนามสกุล");
                }
                else if(errMsg != null && errMsg.equals("No phone")){
                    titleView.setText("การสร้างบัญชีใหม่มีข้อผิดพลาด");
                    messageView.setText("กรุณากรอกเบอร์โทรศัพท์");
                }
                else if(errMsg != null && errMsg.equals("No password")){
                    titleView.setText("การสร้างบัญชีใหม่มีข้อผิดพลาด");
                    messageView.setText("กรุณากรอกพาสเวิร์ด");
                }
                else if(errMsg != null && errMsg.equals("No confirm")){
                    titleView.setText("การสร้างบัญชีใหม่มีข้อผิดพลาด");
                    messageView.setText("กรุณายืนยันพาสเวิร์ด");
                }
                else if(errMsg != null && errMsg.equals("Unmatched confirm")){
                    titleView.setText("การสร้างบัญชีใหม่มีข้อผิดพลาด");
                    messageView.setText("ยืนยันพาสเวิร์ดไม่ถูกต้อง");
                }
                else {
                    titleView.setText("การเชื่อมต่อมีข้อผิดพลาด");
                    messageView.setText(errMsg);
                    nameBtn = "ยกเลิก";
                }

                titleView.setTypeface(null, Typeface.BOLD);
                titleView.setGravity(Gravity.CENTER);
                titleView.setTextSize(18);
                titleView.setPadding(20,20,20,20);
                dialogBuilder.setCustomTitle(titleView);

                messageView.setGravity(Gravity.CENTER);
                messageView.setTextSize(14);
                messageView.setPadding(20,20,20,20);
                dialogBuilder.setView(messageView);

                // The button's listener is empty, so a tap only closes the dialog. Because the
                // dialog is not cancelable, that tap is the only way to close it.
                dialogBuilder.setNegativeButton(nameBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });

                dialogBuilder.setCancelable(false);
                dialogBuilder.create();
                dialogBuilder.show();
            }
        });
    }

    private void closeScreen(){finish();}

    private void goToMainTab(){startActivity(new Intent(getApplicationContext(), MainTab.class));}

    /**
     * The fields are trimmed first, so a field of only spaces counts as empty and a password with
     * spaces around it equals the same password without them. The checks run in order: name, last
     * name, phone, email, password, confirm, then match. Only the first failure is reported. For
     * example, an empty name together with a bad email shows only "No name".
     */
    private void submitRegistration()
    {
        String errMsg = null;

        String name = nameEdit.getText().toString().trim();
        String lastName = lastNameEdit.getText().toString().trim();
        String mobile = phoneEdit.getText().toString().trim();
        String email = mailEdit.getText().toString().trim();
        String pass = passEdit.getText().toString().trim();
        String confirm = confirmPassEdit.getText().toString().trim();

        if(name != null && name.equals("")){
            errMsg = "No name";
        }
        else if(lastName != null && lastName.equals("")){
            errMsg = "No lastName";
        }
        else if(mobile != null && mobile.equals("")){
            errMsg = "No phone";
        }
        else if(!isValidEmail(mailEdit.getText().toString().trim())){
            errMsg = "Invalid email";
        }
        else if(pass != null && pass.equals("")){
            errMsg = "No password";
        }
        else if(confirm != null && confirm.equals("")){
            errMsg = "No confirm";
        }
        else if (pass != null && !pass.equals(confirm)) {
            errMsg = "Unmatched confirm";
        }
        else{

            if(!pass.equals("") && pass.equals(confirm))
            {
                // The progress dialog is modal and indeterminate, and it is shown before the
                // asynchronous register call. Each callback closes it before doing anything else.
                final ProgressDialog progressDialog = ProgressDialog.show(Club_UserNewAccount.this, null, "Please wait...", true);
                accountApi.register(pushToken,email,pass,name,lastName,mobile, new ApiClient.RegisterCallback() {
                    @Override
                    public void onSuccess() {
                        // On success the session token is saved, the progress dialog is closed, and
                        // this screen is replaced by MainTab.
                        AppConfig.saveToken(getApplicationContext(), AppConfig.session.token);

                        // Closed only if it is still showing, because the activity may already
                        // have closed it.
                        if(progressDialog.isShowing()){progressDialog.dismiss();}

                        // Finishing before starting MainTab keeps the registration form out of the
                        // back stack.
                        finish();
                        goToMainTab();
                    }

                    @Override
                    public void onError(String msg) {

                        if(progressDialog.isShowing()){progressDialog.dismiss();}
                        Log.e("Club_UserNewAccount", "onRegisterFailed = "+ msg);

                        // The server's message goes through the same key mapping, so a known
                        // server string such as "Email already used." gets its localized text.
                        showErrorDialog(msg);
                    }
                });

            }
            else
            {
                errMsg = "Connection Failed";
            }
        }

        // errMsg is set only by local validation. A started registration reports through the
        // callbacks, so no extra dialog appears here.
        if(errMsg != null){
            showErrorDialog(errMsg);
        }
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    protected void onCreate(Bundle paramBundle)
    {
        super.onCreate(paramBundle);

        setContentView(R.layout.club_user_new_account);

        // The push token is read once at creation and kept for the register call. A copy also goes
        // into AppConfig.session.
        pushToken = FirebaseInstanceId.getInstance().getToken();

        AppConfig.session.firebaseToken = pushToken;

        // REST API
        accountApi = new ApiClient();

        nameEdit = (EditText) findViewById(R.id.editTxtName);
        lastNameEdit = (EditText) findViewById(R.id.editTxtLastName);
        phoneEdit = (EditText) findViewById(R.id.editTxtPhone);
        mailEdit = (EditText) findViewById(R.id.editTxtMail);
        passEdit = (EditText) findViewById(R.id.editTxtPass);
        confirmPassEdit = (EditText) findViewById(R.id.editTxtPassConfirm);

        exitButton = (ImageButton) findViewById(R.id.btnUserNewExit);
        confirmButton = (Button) findViewById(R.id.btnConfirm);
        cancelButton = (Button) findViewById(R.id.btnCancel);

        Typeface fontFace = Typeface.createFromAsset(getAssets(), AppConfig.fontPath);
        confirmButton.setTypeface(fontFace);
        cancelButton.setTypeface(fontFace);

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeScreen();
            }
        });

        // Each tap runs the full validation and, if it passes, a new register request.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRegistration();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeScreen();
            }
        });
    }

    public void onPause(){super.onPause();}

    protected void onRestart(){super.onRestart();}

    public void onResume(){super.onResume();}
}
