/*
 * Edits one profile field in a single text box and uploads it. The intent extra
 * "EXTRA_TXT_EDIT_POS" chooses the field. That position drives applyMode, which sets the title and
 * prefills the box from AppConfig.appState. It also drives submit, which puts the trimmed text
 * into the matching argument of uploadInfo and leaves every other field null. uploadInfo calls
 * LandenorApiTask.updateProfile. On success it returns RESULT_OK with result "SUCCESS" and
 * finishes; on failure it shows a retry dialog and the screen stays open with the text kept.
 */
package app.landenor.landenor_denki_club;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class Club_UserConfirm_Text_Edit extends Activity{

	//TXT EDIT
	private EditText editTxtInput;
	private Button btnClearTxt;
	private Button btnConfirm;
	private Button btnCancel;
	private LinearLayout linLayoutInput;
	private TextView txtTitle;

	//UPLOADING
	private ProgressBar pgBarUploadText;

	/**
	 * Created in onCreate and used only by uploadInfo for the single profile update call.
	 */
	private LandenorApiTask api;
	/**
	 * Position of the field being edited, read once in onCreate. Positions 5 to 8 all map to the
	 * one address field.
	 */
	private int txtEditPos = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.club_user_confirm_text_edit);

		api = new LandenorApiTask();

		// Bundle.getInt returns 0 for a missing key, and with no extras at all the field keeps 0,
		// so either way the screen edits the name.
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			txtEditPos = extras.getInt("EXTRA_TXT_EDIT_POS");
		}

		editTxtInput = findViewById(R.id.editTxtInput);
		txtTitle = findViewById(R.id.txtTitle);
		btnClearTxt = findViewById(R.id.btnClearTxt);
		btnConfirm = findViewById(R.id.btnConfirm);
		btnCancel = findViewById(R.id.btnCancel);
		pgBarUploadText = findViewById(R.id.pgBarUploadText);
		linLayoutInput = findViewById(R.id.linLayoutInput);

		// Only the confirm and cancel buttons get the font from AppConfig.fontPath; the title and
		// input keep the layout's typeface.
		Typeface customFont = Typeface.createFromAsset(getAssets(), AppConfig.fontPath);
		btnConfirm.setTypeface(customFont);
		btnCancel.setTypeface(customFont);

		// Title and prefill are applied only when cusValid is "1"; otherwise the layout's default
		// title and an empty box stay, while submit still routes the input by position.
		if (AppConfig.appState.cusValid.equals("1")) {

			applyMode();
		}

		btnClearTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//CLEAR EDIT TEXT
				editTxtInput.setText("");
			}
		});

		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});

		// Cancel finishes without setResult, so the caller receives RESULT_CANCELED with no data.
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		//EXIT ACTIVITY
		super.onBackPressed();
	}

	// region MAIN
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void applyMode() {
		// Positions 5 to 8 share one address editor, so each of them shows and later uploads the
		// single address1 value; a position with no case leaves the title and box untouched.
		switch (txtEditPos) {
			case 0:
				showName();
				break;
			case 1:
				showLastName();
				break;
			case 2:
				showIdCard();
				break;
			case 3:
				showEmail();
				break;
			case 4:
				showTelephone();
				break;
			case 5:
			case 6:
			case 7:
			case 8:
				showAddress();
				break;
			case 9:
				showLicensePlate();
				break;
		}
	}
	// endregion

	// region SHOW METHOD
	private void showAddress() {
		// Only address1 is read, whichever address position from 5 to 8 opened the screen.
		String currentAddress = AppConfig.appState.address1;
		txtTitle.setText(getString(R.string.account_addr));

		// The taller multi-line box is set up only when a stored address exists; an empty address
		// keeps the default single-line box.
		if (currentAddress != null && !currentAddress.equals("")) {
			//SET HEIGHT
			final float scale = getResources().getDisplayMetrics().density;
			// Converts 100 dp to pixels with rounding. At density 2.0, 100 * 2.0 + 0.5 = 200.5,
			// which casts to 200 px; at 1.5 it gives 150.5, which casts to 150.
			int pixels = (int) (100 * scale + 0.5f);
			ViewGroup.LayoutParams params = editTxtInput.getLayoutParams();
			params.height = pixels;
			editTxtInput.setLayoutParams(params);
			// Top gravity with multi-line lets a long address wrap downward from the first line
			// instead of centring vertically.
			editTxtInput.setGravity(Gravity.TOP);
			editTxtInput.setSingleLine(false);

			editTxtInput.setText(currentAddress);
		}
	}

	private void showEmail() {
		// Like the other show methods, it always sets the title but prefills only a non-null,
		// non-empty stored value.
		String currentEmail = AppConfig.appState.email;
		txtTitle.setText(getString(R.string.account_email));

		if (currentEmail != null && !currentEmail.equals("")) {
			editTxtInput.setText(currentEmail);
		}
	}

	private void showIdCard() {
		String currentIdCard = AppConfig.appState.idCard;
		txtTitle.setText(getString(R.string.account_id_card));

		if (currentIdCard != null && !currentIdCard.equals("")) {
			editTxtInput.setText(currentIdCard);
		}
	}

	private void showLastName() {
		String currentLastName = AppConfig.appState.lastName;
		txtTitle.setText(getString(R.string.account_last_name));

		if (currentLastName != null && !currentLastName.equals("")) {
			editTxtInput.setText(currentLastName);
		}
	}

	private void showLicensePlate() {
		String currentLicencePlate = AppConfig.appState.licensePlate;
		txtTitle.setText(getString(R.string.account_license_plate));

		if (currentLicencePlate != null && !currentLicencePlate.equals("")) {
			editTxtInput.setText(currentLicencePlate);
		}
	}

	private void showName() {
		String currentName = AppConfig.appState.name;
		txtTitle.setText(getString(R.string.account_name));

		if (currentName != null && !currentName.equals("")) {
			editTxtInput.setText(currentName);
		}
	}

	private void showTelephone() {
		String currentTelephone = AppConfig.appState.tel;
		txtTitle.setText(getString(R.string.account_telephone));

		if (currentTelephone != null && !currentTelephone.equals("")) {
			editTxtInput.setText(currentTelephone);
		}
	}
	// endregion

	// region UPLOAD
	private void uploadInfo(
			String name,
			String lastName,
			String tel,
			String idCard,
			String address,
			String email,
			String licensePlate) {
		// Sends all seven fields in one call, and submit passes null for every field except the
		// edited one. Each callback wraps its view work and finish in runOnUiThread, so that work
		// runs on the main thread whichever thread calls the listener.
		api.updateProfile(name, lastName, tel, idCard, address, email, licensePlate, new LandenorApiTask.ProfileListener() {
			@Override
			public void onSuccess() {
				Log.i("privUploadText", "onSuccess");

				Club_UserConfirm_Text_Edit.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pgBarUploadText.setVisibility(View.INVISIBLE);

						// Club_UserConfirm_WithUpload.onActivityResult recreates itself when it
						// receives this RESULT_OK and "SUCCESS" pair.
						Intent intent = new Intent();
						intent.putExtra("result", "SUCCESS");
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				});
			}

			@Override
			public void onFailure(String msg) {
				Log.i("privUploadText", "onFailed : "+msg);

				Club_UserConfirm_Text_Edit.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pgBarUploadText.setVisibility(View.INVISIBLE);

						// The failure dialog only informs the user. Its OK button just dismisses
						// it, and setCancelable(false) stops back or an outside tap from closing
						// it, so the edited text remains for another try.
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(Club_UserConfirm_Text_Edit.this );
						TextView tvMessage = new TextView(Club_UserConfirm_Text_Edit.this );
						TextView title = new TextView(Club_UserConfirm_Text_Edit.this);

						title.setText(getString(R.string.account_upload_error));
						title.setTypeface(null, Typeface.BOLD);
						title.setGravity(Gravity.CENTER);
						title.setTextSize(20);
						title.setPadding(20, 20, 20, 20);

						tvMessage.setTextSize(18);
						tvMessage.setPadding(20, 20, 20, 20);
						tvMessage.setGravity(Gravity.CENTER);
						tvMessage.setText(getString(R.string.account_try_again));

						alertDialog.setCustomTitle(title);

						alertDialog.setNegativeButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});

						alertDialog.setView(tvMessage);
						alertDialog.setCancelable(false);

						AlertDialog alert = alertDialog.create();
						alert.show();
					}
				});
			}
		});
	}
	// endregion

	// region SUBMIT
	private void submit(){
		// Trimmed text decides the path: blank or whitespace-only input shows the fill-info
		// dialog, and anything else is routed by txtEditPos. Example: position 9 with " AB 123 "
		// uploads licensePlate "AB 123" with the other six arguments null.
		String input = editTxtInput.getText().toString().trim();

		if (input != null && !input.equals("")) {
			String name = null;
			String lastName = null;
			String tel = null;
			String idCard = null;
			String address = null;
			String licensePlate = null;

			// Positions without a case here, 3 among them, reach default and return with no upload
			// and no dialog.
			switch (txtEditPos) {
				case 0:
					name = input;
					break;
				case 1:
					lastName = input;
					break;
				case 2:
					idCard = input;
					break;
				case 4:
					tel = input;
					break;
				case 5:
				case 6:
				case 7:
				case 8:
					address = input;
					break;
				case 9:
					licensePlate = input;
					break;
				default:
					return;
			}

			// The email argument is always null from this screen.
			uploadInfo(name, lastName, tel, idCard, address, null, licensePlate);
		} else {
			//SHOW ALERT

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this );
			TextView tvMessage = new TextView(this );
			TextView title = new TextView(this);

			title.setText(getString(R.string.account_incorrect_info));
			title.setTypeface(null, Typeface.BOLD);
			title.setGravity(Gravity.CENTER);
			title.setTextSize(20);
			title.setPadding(20, 20, 20, 20);

			tvMessage.setTextSize(18);
			tvMessage.setPadding(20, 20, 20, 20);
			tvMessage.setGravity(Gravity.CENTER);
			tvMessage.setText(getString(R.string.account_fill_info));

			alertDialog.setCustomTitle(title);

			alertDialog.setNegativeButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});

			alertDialog.setView(tvMessage);
			alertDialog.setCancelable(false);

			AlertDialog alert = alertDialog.create();
			alert.show();
		}
	}
	// endregion
}
