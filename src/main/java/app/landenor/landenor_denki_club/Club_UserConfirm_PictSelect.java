/*
 * Lets the user choose camera or album for an upload step and opens the picture editor with the
 * caller's mode. The mode from EXTRA_PICT_SELECT_POS sets the title and topic for modes 5, 6 and 7
 * and is passed on as the editor's list position. When the editor returns UPLOAD_SUCCESS, this
 * screen finishes with RESULT_OK and a "SUCCESS" result; cancel finishes with no result set.
 */
package app.landenor.landenor_denki_club;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

public class Club_UserConfirm_PictSelect extends Activity {

    private Context context = null;
    private TextView titleText;
    private TextView topicText;
    private Button cameraButton;
    private Button albumButton;
    private Button cancelButton;

    private String permissionOption;
    private final String logTag = "Club_UserConfirm_PictSelect";
    private LandenorApiTask helper;
    /**
     * Stays 0 when the activity is started without extras, and getInt also yields 0 for a missing
     * key.
     */
    private int mode = 0;
    private final int noneCode = 0;
    private final int confirmCode = 1;
    private final int maxSize = 100;
    private File photoFile = null;

    /**
     * Reached from the camera button when storage permission is already held, or from
     * onRequestPermissionsResult once it is granted.
     */
    private void takePhoto() {
        openPictEdit(0, mode);
    }


    private void chooseFromLibrary() {
        openPictEdit(1, mode);
    }

    // setInputType: 0 = camera, 1 = album
    private void openPictEdit(int setInputType, int ListPos) {
        Intent editPict = new Intent(Club_UserConfirm_PictSelect.this, Club_UserConfirm_Pict_Edit.class);
        editPict.putExtra("EXTRA_PICT_EDIT_POS", ListPos);
        editPict.putExtra("EXTRA_PICT_EDIT", setInputType);
        // Request code 2 is the only one onActivityResult acts on.
        startActivityForResult(editPict, 2);
    }

    /**
     * Any mode other than 5, 6 or 7 keeps the layout's own title and topic.
     */
    private void updateLabels() {
        switch (mode)
        {
            case 5:
                setIdCardLabels();
                break;

            case 6:
                setBankBookLabels();
                break;

            case 7:
                setRegAddrLabels();
                break;

            default:
                break;
        }
    }

    private void setBankBookLabels()
    {
        titleText.setText(getString(R.string.account_copy_book_bank));
        topicText.setText(getString(R.string.account_upload_copy_book_bank));
    }

    private void setRegAddrLabels()
    {
        titleText.setText(getString(R.string.account_copy_reg_addr));
        topicText.setText(getString(R.string.account_upload_copy_reg_addr));
    }

    private void setIdCardLabels()
    {
        titleText.setText(getString(R.string.account_copy_id_card));
        topicText.setText(getString(R.string.account_upload_copy_id_card));
    }

    @SuppressLint("LongLogTag")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("Club_UserConfirm_PictSelect", "onActivityResult");
        // A RESULT_OK reply must carry a "result" extra, because status.equals is called on it
        // directly; any other status leaves this screen open.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                String status = data.getStringExtra("result");
                if (status.equals("UPLOAD_SUCCESS")) {
                    Intent i = new Intent();
                    i.putExtra("result", "SUCCESS");
                    setResult(RESULT_OK, i);
                    finish();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.club_user_confirm_pict_select);

        helper = new LandenorApiTask();
        context = this;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mode = extras.getInt("EXTRA_PICT_SELECT_POS");
        }

        titleText = (TextView) findViewById(R.id.txtTitle);
        topicText = (TextView) findViewById(R.id.txtTopic);
        cameraButton = (Button) findViewById(R.id.btnSelectCamera);
        albumButton = (Button) findViewById(R.id.btnSelectAlbum);
        cancelButton = (Button) findViewById(R.id.btnCancel);

        Typeface font = Typeface.createFromAsset(getAssets(), AppConfig.fontPath);
        cancelButton.setTypeface(font);

        // Labels are swapped only when cusValid is exactly "1".
        if (AppConfig.appState.cusValid.equals("1"))
        {
            updateLabels();
        }

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // permissionOption is stored before the check so the later permission reply knows
                // which action to resume.
                permissionOption = "Take Photo";
                if (StoragePermissionHelper.checkStoragePermission(Club_UserConfirm_PictSelect.this))
                    takePhoto();
            }
        });

        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionOption = "Choose from Library";
                if (StoragePermissionHelper.checkStoragePermission(Club_UserConfirm_PictSelect.this))
                    chooseFromLibrary();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is set, so the caller receives RESULT_CANCELED with no data.
                finish();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 123 with its first permission granted continues; a denial or an empty
        // result array leaves the user on this screen.
        if (requestCode == 123) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (permissionOption.equals("Take Photo")) {
                    takePhoto();
                } else if (permissionOption.equals("Choose from Library")) {
                    chooseFromLibrary();
                }
            }
        }
    }
}
