/*
 * An Android screen that edits one group of account data, chosen by the "EXTRA_TXT_EDIT_POS"
 * intent extra: first and last name, password, telephone, address, or a certification ID. onCreate
 * reads the mode and calls setupViews, which shows the matching input rows, sets their labels and
 * hints, and prefills them from AppConfig.session. The confirm button passes the same mode to
 * validateAndSubmit, which checks the trimmed input and either shows a dialog or sends it through
 * ApiClient. The password goes as a Gson JSON object and the other modes go as a form-field map.
 * On success the activity finishes with RESULT_OK and a "result" extra.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.landenor.landenor_denki_club.ApiClient;
import app.landenor.landenor_denki_club.AppConfig;
import app.landenor.landenor_denki_club.R;

import java.util.HashMap;
import java.util.Map;

public class UserInfo_Edit_Text extends Activity {

    private ApiClient accountApi;

    /**
     * Mode string from the launching intent. If the intent has no extras it stays null, no branch
     * in setupViews or validateAndSubmit matches, the rows keep their layout defaults, and confirm
     * always ends in the error dialog because canUpdate stays false.
     */
    private String editPosition;

    /**
     * The A0–A3 labels, edit fields and row layouts form four generic slots whose meaning depends
     * on the mode; for example, slot 1 holds the first name, new password, telephone, district or
     * certification ID.
     */
    private TextView txtT, txtA1, txtA2, txtA3, txtA0;
    private EditText editTxtA_0, editTxtA_1, editTxtA_2, editTxtA_3;
    private Button btnConfirm, btnCancel;

    private LinearLayout lineA0, lineA1, lineA2, lineA3;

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
        Window window = getWindow();
        // Clearing the translucent flag and asking the window to draw system bar backgrounds is
        // what lets setStatusBarColor below take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.club19_main_status_white_bar));
        }
        // ADJUST_NOTHING keeps the soft keyboard from resizing or panning the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        setContentView(R.layout.club19_user_update_profile);
        Bundle intentBd = getIntent().getExtras();
        // getExtras() returns null when the intent carries no extras, so the mode is read only
        // when a bundle exists.
        if (intentBd != null) {
            editPosition = intentBd.getString("EXTRA_TXT_EDIT_POS");
        }
        // Must run after setContentView, because the findViewById calls inside it need the
        // inflated layout.
        setupViews();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void setupViews() {
        // One client is created per screen and shared by submitProfileUpdate and
        // submitPasswordChange.
        accountApi = new ApiClient();
        txtT = findViewById(R.id.txtTitle);
        txtA0 = findViewById(R.id.txtArg_0);
        txtA1 = findViewById(R.id.txtArg_1);
        txtA2 = findViewById(R.id.txtArg_2);
        txtA3 = findViewById(R.id.txtArg_3);

        editTxtA_0 = findViewById(R.id.editTxtArg_0);
        editTxtA_1 = findViewById(R.id.editTxtArg_1);
        editTxtA_2 = findViewById(R.id.editTxtArg_2);
        editTxtA_3 = findViewById(R.id.editTxtArg_3);

        btnConfirm = findViewById(R.id.btnConfirm);
        btnCancel = findViewById(R.id.btnCancel);

        lineA0 = findViewById(R.id.layoutArg_0);
        lineA1 = findViewById(R.id.layoutArg_1);
        lineA2 = findViewById(R.id.layoutArg_2);
        lineA3 = findViewById(R.id.layoutArg_3);

        Typeface tf = Typeface.createFromAsset(getAssets(), AppConfig.fontPath);
        btnConfirm.setTypeface(tf);
        btnCancel.setTypeface(tf);

        // PROFILE, PASS and PHONE hide slots 0 and 3 (PHONE also hides slot 2), so only the slots
        // that validateAndSubmit reads for that mode are visible.
        if (editPosition != null && editPosition.equals("PROFILE")) {
            lineA0.setVisibility(View.GONE);
            lineA1.setVisibility(View.VISIBLE);
            lineA2.setVisibility(View.VISIBLE);
            lineA3.setVisibility(View.GONE);
            txtT.setText(getString(R.string.user_tab_update_profile));
            txtA1.setText(getString(R.string.user_tab_first_name));
            txtA2.setText(getString(R.string.user_tab_last_name));
            editTxtA_1.setHint(getString(R.string.user_tab_first_name));
            editTxtA_2.setHint(getString(R.string.user_tab_last_name));
            loadFirstName();
            loadLastName();
        } else if (editPosition != null && editPosition.equals("PASS")) {
            lineA0.setVisibility(View.GONE);
            lineA1.setVisibility(View.VISIBLE);
            lineA2.setVisibility(View.VISIBLE);
            lineA3.setVisibility(View.GONE);
            txtT.setText(getString(R.string.user_tab_change_password));
            txtA1.setText(getString(R.string.user_tab_new_password));
            txtA2.setText(getString(R.string.user_tab_confirm_password));
            editTxtA_1.setHint(getString(R.string.user_tab_new_password));
            editTxtA_2.setHint(getString(R.string.user_tab_confirm_password));

        } else if (editPosition != null && editPosition.equals("PHONE")) {
            lineA0.setVisibility(View.GONE);
            lineA1.setVisibility(View.VISIBLE);
            lineA2.setVisibility(View.GONE);
            lineA3.setVisibility(View.GONE);
            txtT.setText(getString(R.string.user_tab_update_telephone));
            txtA1.setText(getString(R.string.user_tab_telephone));
            // Phone input type brings up the dial-pad style keyboard for the telephone field.
            editTxtA_1.setInputType(InputType.TYPE_CLASS_PHONE);
            editTxtA_1.setHint(getString(R.string.user_tab_telephone));
            loadTelephone();
        } else if (editPosition != null && editPosition.equals("ADDRESS")) {
            txtT.setText(getString(R.string.user_tab_update_address));
            txtA0.setText(getString(R.string.user_tab_address));
            editTxtA_0.setHint(getString(R.string.user_tab_address));
            txtA1.setText(getString(R.string.user_tab_district));
            editTxtA_1.setHint(getString(R.string.user_tab_district));
            txtA2.setText(getString(R.string.user_tab_province));
            editTxtA_2.setHint(getString(R.string.user_tab_province));
            txtA3.setText(getString(R.string.user_tab_postal_code));
            editTxtA_3.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Postal code is numeric and capped at 5 characters. The filter replaces any filters
            // already on the field.
            editTxtA_3.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
            editTxtA_3.setHint(getString(R.string.user_tab_postal_code));
            loadAddress();
        } else if (editPosition != null && editPosition.equals("LANDENOR")) {
            lineA0.setVisibility(View.GONE);
            lineA1.setVisibility(View.VISIBLE);
            lineA2.setVisibility(View.GONE);
            lineA3.setVisibility(View.GONE);
            // Unlike the other modes, these labels are literal strings rather than string
            // resources.
            txtT.setText("Example Brand Certification");
            txtA1.setText("Example Brand Certification ID");
            editTxtA_1.setHint("SJ-xxx-xxx");
            loadCertificationId();
        }
        // The listener reads editPosition when clicked, so the mode chosen in onCreate also drives
        // validation.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSubmit(editPosition);
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Prefills all four address fields only when every session value is non-null; if any one is
     * missing, none are set. Empty strings are accepted here, unlike in the single-field loaders
     * below.
     */
    private void loadAddress() {
        String str_address = AppConfig.session.getValue("address");
        String str_district = AppConfig.session.getValue("district");
        String str_province = AppConfig.session.getValue("province");
        String str_postcode = AppConfig.session.getValue("postal_code");
        if (str_address != null && str_district != null && str_province != null && str_postcode != null) {
            editTxtA_0.setText(str_address);
            editTxtA_1.setText(str_district);
            editTxtA_2.setText(str_province);
            editTxtA_3.setText(str_postcode);
        }
    }

    /**
     * The single-field loaders skip null or empty session values, so the hint stays visible
     * instead of an empty text.
     */
    private void loadLastName() {
        String str_last_name = AppConfig.session.getValue("lastname");
        if (str_last_name != null && !str_last_name.equals("")) {
            editTxtA_2.setText(str_last_name);
        }
    }

    private void loadFirstName() {
        String str_name = AppConfig.session.getValue("name");
        if (str_name != null && !str_name.equals("")) {
            editTxtA_1.setText(str_name);
        }
    }

    private void loadTelephone() {
        String str_telephone = AppConfig.session.getValue("telephone");
        if (str_telephone != null && !str_telephone.equals("")) {
            editTxtA_1.setText(str_telephone);
        }
    }

    private void loadCertificationId() {
        String str_cert_id = AppConfig.session.getValue("landenor_certification");
        if (str_cert_id != null && !str_cert_id.equals("")) {
            editTxtA_1.setText(str_cert_id);
        }
    }

    /**
     * Sends the form map with null as the first argument, so no files are included. Success
     * finishes with "SUCCESS"; errors leave the screen open.
     */
    private void submitProfileUpdate(Map<String, String> postItems) {
        accountApi.uploadFiles(null, postItems, new ApiClient.UploadCallback() {
            @Override
            public void onSuccess() {
                finishWithResult("SUCCESS");
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * Builds both a form map and a JSON object, but each mode fills only one of them and only one
     * is sent. Values are put in even when invalid, but nothing is sent unless canUpdate ends up
     * true.
     */
    private void validateAndSubmit(String position) {
        Map<String, String> postItems = new HashMap<>();
        // The password change is sent as a JSON body instead of form fields
        com.google.gson.JsonObject payload = new com.google.gson.JsonObject();
        String editStr_A0 ;
        String editStr_A1;
        String editStr_A2;
        String editStr_A3;
        boolean canUpdate = false;
        if (position != null && position.equals("PROFILE")) {
            // trim() makes whitespace-only input count as empty. getText().toString() does not
            // return null, so the null checks always pass and only the empty check decides.
            editStr_A1 = editTxtA_1.getText().toString().trim();
            editStr_A2 = editTxtA_2.getText().toString().trim();
            if (editStr_A1 != null && !editStr_A1.equals("") && editStr_A2 != null && !editStr_A2.equals("")) {
                canUpdate = true;
            }
            postItems.put("name", editStr_A1);
            postItems.put("lastname", editStr_A2);
        } else if (position != null && position.equals("PASS")) {
            editStr_A1 = editTxtA_1.getText().toString().trim();
            editStr_A2 = editTxtA_2.getText().toString().trim();
            // Both password fields must be non-empty and equal after trimming. For example, "abc"
            // and "abc " both trim to "abc" and pass, while "abc" and "abd" fail and show the
            // dialog. Only the first value is sent.
            if (editStr_A1 != null && !editStr_A1.equals("") && editStr_A2 != null
                    && !editStr_A2.equals("") && editStr_A1.equals(editStr_A2)) {
                canUpdate = true;
            }
            payload.addProperty("password", editStr_A1);
        } else if (position != null && position.equals("PHONE")) {
            editStr_A1 = editTxtA_1.getText().toString().trim();
            if (editStr_A1 != null && !editStr_A1.equals("")) {
                canUpdate = true;
            }
            postItems.put("tel", editStr_A1);
        } else if (position != null && position.equals("ADDRESS")) {
            editStr_A0 = editTxtA_0.getText().toString().trim();
            editStr_A1 = editTxtA_1.getText().toString().trim();
            editStr_A2 = editTxtA_2.getText().toString().trim();
            editStr_A3 = editTxtA_3.getText().toString().trim();

            if (editStr_A0 != null && !editStr_A0.equals("")
                    && editStr_A1 != null && !editStr_A1.equals("")
                    && editStr_A2 != null && !editStr_A2.equals("")
                    && editStr_A3 != null && !editStr_A3.equals("")
                    ) {
                canUpdate = true;
            }
            postItems.put("address", editStr_A0);
            postItems.put("district", editStr_A1);
            postItems.put("province", editStr_A2);
            postItems.put("postal_code", editStr_A3);

        } else if (position != null && position.equals("LANDENOR")) {
            editStr_A1 = editTxtA_1.getText().toString().trim();
            if (editStr_A1 != null && !editStr_A1.equals("")) {
                canUpdate = true;
            }
            postItems.put("landenor_certification", editStr_A1);
        }

        // The error dialog is used for every mode. Its custom title shows the bold
        // account_incorrect_info text, and its body view shows account_fill_info.
        if (!canUpdate) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            TextView titleTextView = new TextView(this);
            TextView messageTextView = new TextView(this);
            messageTextView.setText(getString(R.string.account_incorrect_info));
            messageTextView.setTypeface(null, Typeface.BOLD);
            messageTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            messageTextView.setTextSize(20);
            messageTextView.setPadding(20, 20, 20, 20);
            titleTextView.setTextSize(18);
            titleTextView.setPadding(20, 20, 20, 20);
            titleTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            titleTextView.setText(getString(R.string.account_fill_info));
            alert.setCustomTitle(messageTextView);
            // The OK button has an empty handler; the dialog button dismisses the dialog by
            // itself, and the user stays on the screen to correct the input.
            alert.setNegativeButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alert.setView(titleTextView);
            // Not cancelable, so back or an outside tap cannot dismiss it; only OK closes it.
            alert.setCancelable(false);
            alert.create();
            alert.show();
        } else if (position != null && position.equals("PASS")) {
            submitPasswordChange(payload);
        } else {
            submitProfileUpdate(postItems);
        }
    }

    /**
     * Posts the JSON payload through submitJson. Success finishes with "CHANGE_SUCCESS", so the
     * caller can tell a password change from the other updates, which return "SUCCESS".
     */
    private void submitPasswordChange(com.google.gson.JsonObject payload) {
        accountApi.submitJson(payload, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess() {
                finishWithResult("CHANGE_SUCCESS");
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * Reuses the launching intent as the result, so its original extras, including
     * EXTRA_TXT_EDIT_POS, go back to the caller together with "result". finish() closes the screen
     * after the result is set.
     */
    private void finishWithResult(String result) {
        Intent intent = getIntent();
        intent.putExtra("result", result);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

}
