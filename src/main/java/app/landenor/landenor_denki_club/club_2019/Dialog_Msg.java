/*
 * Shows a confirmation screen whose title, subtitle, card number and action type arrive as intent
 * extras. onCreate reads the extras, binds both buttons to one listener and sets the labels
 * through updateButtons. For the READ and DELETE types, the done button runs readJob or deleteJob,
 * which call ApiClient with the card number. Their callbacks end the activity through
 * finishWithResult, which hands "ACCEPT" back to the launching activity with RESULT_OK. Cancel
 * finishes without setting a result, and done does nothing for the other action types.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.landenor.landenor_denki_club.R;

public class Dialog_Msg extends Activity {
    private String titleMsg = null;
    private String subTitleMsg = null;
    private String cardNo = null;
    private String actionType = null;
    private Button doneButton;
    private Button cancelButton;
    private TextView txtMsg;
    private TextView txtMsgSub;
    private Context rContext;

    /**
     * One listener serves both buttons and dispatches on the view id. A null action type, or any
     * type other than READ and DELETE (such as the WARRANTY_* types labelled in updateButtons),
     * leaves the screen open when done is pressed.
     */
    private View.OnClickListener buttonListener = new View.OnClickListener() {
        public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDone:
                if (actionType == null) {
                    break;
                }

                if (actionType.equals("READ")) {
                    readJob(cardNo);
                }
                else if (actionType.equals("DELETE")) {
                    deleteJob(cardNo);
                }
                break;
            case R.id.btnCancel:
                finish();
                break;
        }
        }
    };

    /**
     * Confirms the action for the given card number, and success finishes with "ACCEPT". The
     * failure alert shows the error text after a fixed Thai prefix, and its retry-labelled button
     * also finishes with "ACCEPT".
     */
    private void readJob(String cardNo){
        ApiClient api = new ApiClient();
        api.loadConfirmAction(cardNo, new ApiClient.ConfirmCallback() {
            @Override
            public void onSuccess() {
                finishWithResult("ACCEPT");
            }

            @Override
            public void onFailure(String error) {
                // show error
                AlertDialog.Builder adb = new AlertDialog.Builder(Dialog_Msg.this);
                adb.setMessage("เกิดข้อผิดพลาด\n" + error);
                adb.setNeutralButton(getString(R.string.text_retry),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, final int which) {
                                finishWithResult("ACCEPT");
                            }
                        });
                adb.create();
                adb.show();
            }
        });
    }

    /**
     * Follows the same flow as readJob, but calls loadVoidAction for the card number.
     */
    private void deleteJob(String cardNo){
        ApiClient api = new ApiClient();
        api.loadVoidAction(cardNo, new ApiClient.VoidCallback() {
            @Override
            public void onSuccess() {
                finishWithResult("ACCEPT");
            }

            @Override
            public void onFailure(String error) {
                // show error
                AlertDialog.Builder adb = new AlertDialog.Builder(Dialog_Msg.this);
                adb.setMessage("เกิดข้อผิดพลาด\n" + error);
                adb.setNeutralButton(getString(R.string.text_retry),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, final int which) {
                                finishWithResult("ACCEPT");
                            }
                        });
                adb.create();
                adb.show();
            }
        });
    }

    /**
     * Reuses the launching intent, so whatever extras it carried go back to the caller along with
     * "result". setResult comes before finish so that the caller's onActivityResult receives this
     * result.
     */
    private void finishWithResult(String result) {
        Intent intent = getIntent();
        intent.putExtra("result", result); // Pass result data
        setResult(RESULT_OK, intent); // Set the result
        finish(); // Close the activity
    }

    /**
     * Each value is applied only when its extra is present; otherwise the layout's own text stays,
     * and the subtitle view becomes visible only when a subtitle exists. Unlisted types, or a null
     * type, keep the layout's button labels. WARRANTY_READY gets a literal Thai done label instead
     * of a string resource.
     */
    private void updateButtons(){
        if (titleMsg != null)
        {
            txtMsg.setText(titleMsg);
        }

        if (subTitleMsg != null)
        {
            txtMsgSub.setText(subTitleMsg);
            txtMsgSub.setVisibility(View.VISIBLE);
        }

        if(actionType != null)
        {
            if (actionType.equals("READ") || actionType.equals("DELETE") || actionType.equals("WARRANTY_NOTREADY"))
            {
                doneButton.setText(getString(R.string.noti_tab_confirm));
                cancelButton.setText(getString(R.string.noti_tab_cancel));
            }
            else if (actionType.equals("WARRANTY_READY"))
            {
                doneButton.setText("ดูข้อมูล");
                cancelButton.setText(getString(R.string.noti_tab_cancel));
            }
            else if (actionType.equals("WARRANTY_SERIAL"))
            {
                doneButton.setText(getString(R.string.noti_tab_confirm));
                cancelButton.setText(getString(R.string.noti_tab_cancel));
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        event.getAction();
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.club19_card_dialog_msg);

        //get extra variables
        Bundle extras = getIntent().getExtras();

        // With no extras, every field stays null: the layout text remains and done does nothing.
        if (extras != null) {
            titleMsg = extras.getString("TITLE_MSG");
            subTitleMsg = extras.getString("SUBTITLE_MSG");
            // readJob and deleteJob take their card number from the "JOB_TYPE" extra, and the
            // action type comes from "DIALOG_TYPE".
            cardNo = extras.getString("JOB_TYPE");
            actionType = extras.getString("DIALOG_TYPE");
        }

        rContext = getApplicationContext();

        //get in use components
        doneButton =    (Button) findViewById(R.id.btnDone);
        cancelButton =  (Button) findViewById(R.id.btnCancel);
        txtMsg =        (TextView) findViewById(R.id.txtTitle);
        txtMsgSub =        (TextView) findViewById(R.id.txtSubTitle);

        //set on-click listener
        doneButton.setOnClickListener(buttonListener);
        cancelButton.setOnClickListener(buttonListener);

        // Has to run after the views are found, since it writes into them.
        updateButtons();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
