/*
 * Shows the user's email and phone from the session, with buttons that open the shared text-edit
 * screen for the password or the phone. The constructor finds the views and calls setupActions.
 * That method sets the title, hides the password button for Facebook logins, attaches the click
 * handlers and finally fills the text through bindContact.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.landenor.landenor_denki_club.AppConfig;
import app.landenor.landenor_denki_club.R;

public class ContactCardHolder extends RecyclerView.ViewHolder {

    public final int type = 1;

    protected Context context;
    protected int position;
    protected TextView titleView;
    protected TextView emailView;
    protected TextView phoneView;
    protected ImageButton editPasswordButton;
    protected ImageButton editPhoneButton;

    public ContactCardHolder(View itemView, int pos) {
        super(itemView);
        context = itemView.getContext();
        position = pos;
        titleView = itemView.findViewById(R.id.txtTitle);
        emailView = itemView.findViewById(R.id.txtMail);
        phoneView = itemView.findViewById(R.id.txtPhone);
        editPasswordButton = itemView.findViewById(R.id.imgBtnEditPass);
        editPhoneButton = itemView.findViewById(R.id.imgBtnEditPhone);

        setupActions();
    }

    /**
     * Each value replaces the layout text only when it is non-null and non-empty; with no user
     * info in the session, nothing changes.
     */
    private void bindContact() {
        if (AppConfig.session.userInfo != null) {
            String email = AppConfig.session.getValue("email");
            String phone = AppConfig.session.getValue("telephone");
            if (email != null && !email.equals("")) {
                emailView.setText(email);
            }
            if (phone != null && !phone.equals("")) {
                phoneView.setText(phone);
            }
        }
    }

    /**
     * Starts the edit screen for result with request code 1, passing "PASS" or "PHONE" in
     * EXTRA_TXT_EDIT_POS; the context must be an Activity.
     */
    private void openEditText(String editPos) {
        Intent editTextIntent = new Intent(context, UserInfo_Edit_Text.class);
        editTextIntent.putExtra("EXTRA_TXT_EDIT_POS", editPos);
        ((Activity) context).startActivityForResult(editTextIntent, 1);
    }

    private void setupActions() {
        titleView.setText(R.string.user_tab_email);
        String loginFacebook;
        if (AppConfig.session.userInfo != null) {
            loginFacebook = AppConfig.session.getValue("login_facebook");
            // Only the exact string "true" hides the button. INVISIBLE keeps the button's space in
            // the layout, so the row does not shift.
            if (loginFacebook != null && !loginFacebook.equals("") && loginFacebook.equals("true")) {
                editPasswordButton.setVisibility(View.INVISIBLE);
            }
        }

        editPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditText("PASS");
            }
        });

        editPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditText("PHONE");
            }
        });

        bindContact();
    }
}
