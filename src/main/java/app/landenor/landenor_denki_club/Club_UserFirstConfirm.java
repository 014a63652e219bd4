/*
 * Collects first-time registration details, prefilled from AppConfig.appState, and submits them
 * through LandenorApiTask.validateUser. Name, last name and phone must be non-blank, but ID card
 * and email may be empty. A successful validation sets isRestartNeeded and opens
 * Club_UserInfo_Success. When this activity restarts after that screen, it opens ClubPager and
 * finishes itself. A failure dialog's cancel button takes the same logoutAndExit path as the
 * cancel button.
 */
package app.landenor.landenor_denki_club;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.login.LoginManager;

/**
 * First-time registration form. Confirm sends name, last name, ID card, email and phone for validation.
 * Cancel logs out and closes.
 */
public class Club_UserFirstConfirm extends Activity {

	private EditText editTxtName;
	private EditText editTxtLastName;
	private EditText editTxtID;
	private EditText editTxtMail;
	private EditText editTxtPhone;

	private Button btnConfirm;
	private Button btnCancel;

	private LandenorApiTask api;
	/**
	 * Set only when validation succeeds; onRestart checks it and clears it, so the hand-off to
	 * ClubPager happens once.
	 */
	private boolean isRestartNeeded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.club_user_confirm);

		api = new LandenorApiTask();

		editTxtName = findViewById(R.id.editTxtName);
		editTxtLastName = findViewById(R.id.editTxtLastName);
		editTxtID = findViewById(R.id.editTxtID);
		editTxtMail = findViewById(R.id.editTxtMail);
		editTxtPhone = findViewById(R.id.editTxtPhone);

		btnConfirm = findViewById(R.id.btnConfirm);
		btnCancel = findViewById(R.id.btnCancel);

		Typeface customFont = Typeface.createFromAsset(getAssets(), AppConfig.fontPath);
		btnConfirm.setTypeface(customFont);
		btnCancel.setTypeface(customFont);

		editTxtName.setText(AppConfig.appState.name);
		editTxtLastName.setText(AppConfig.appState.lastName);
		editTxtID.setText(AppConfig.appState.idCard);
		editTxtMail.setText(AppConfig.appState.email);
		editTxtPhone.setText(AppConfig.appState.tel);

		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//CONFIRM
				submitRegistration();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//CANCEL
				logoutAndExit();
			}
		});
	}

	@Override
	public void onBackPressed() {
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

		// onRestart runs when the user comes back to this still-living activity, for example after
		// the success screen closes. The flag is cleared before opening ClubPager so a later
		// restart cannot launch it again.
		if (isRestartNeeded) {
			isRestartNeeded = false;

			openPager();
			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	// endregion

	// region ACTIONS
	private void openSuccess() {

		// Starting the success screen without finishing keeps this activity on the back stack,
		// which is what lets its onRestart run the ClubPager hand-off.
		Intent intent = new Intent(getApplicationContext(), Club_UserInfo_Success.class);
		startActivity(intent);
	}

	private void openPager() {

		Intent intent = new Intent(getApplicationContext(), ClubPager.class);
		startActivity(intent);
	}

	private void logoutAndExit() {
		// Updates both the persisted SessionPrefs flags and the in-memory appState flags, so the
		// stored and running state agree before the activity finishes.
		SessionPrefs manager = new SessionPrefs(getApplicationContext());

		// The LoginManager logout runs when SessionPrefs reports logged in.
		if (manager.isLoggedIn()) {
			LoginManager.getInstance().logOut();
		}

		// The stored login is turned off and the logged-out flag set. The state flags mark the user
		// as needing registration again.
		manager.setLoggedIn(false);
		manager.setLoggedOut(true);

		AppConfig.appState.isLoggedIn = false;
		AppConfig.appState.isLoggedOut = true;

		finish();
	}
	// endregion

	// region SUBMIT
	private void submitRegistration() {
		String name = editTxtName.getText().toString().trim();
		String lastName = editTxtLastName.getText().toString().trim();
		String idCard = editTxtID.getText().toString().trim();
		String email = editTxtMail.getText().toString().trim();
		String phone = editTxtPhone.getText().toString().trim();

		// Checks run on trimmed text, so whitespace-only entries count as empty. Only these three
		// fields are required; ID card and email go to validateUser even when blank.
		if (name == null || name.equals("") ||
				lastName == null || lastName.equals("") ||
				phone == null || phone.equals("")) {
			// The click already runs on the UI thread, so runOnUiThread executes this block
			// immediately.
			Club_UserFirstConfirm.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(Club_UserFirstConfirm.this );
					TextView tvMessage = new TextView(getApplicationContext());
					TextView title = new TextView(getApplicationContext());

					tvMessage.setTextSize(18);
					tvMessage.setTextColor(Color.BLACK);
					tvMessage.setPadding(20, 20, 20, 20);
					tvMessage.setGravity(Gravity.CENTER);

					// Only the first missing field, checked in the order name, last name, phone,
					// is named in the message.
					if (name == null || name.equals("")) {
						tvMessage.setText("กรุณากรอกชื่อ");
					} else if (lastName == null || lastName.equals("")) {
						tvMessage.setText("กรุณากรอกนามสกุส");
					} else if (phone == null || phone.equals("")) {
						tvMessage.setText("กรุณากรอกเบอร์โทรศัพท์");
					}

					title.setText("กรอกข้อมูลไม่ครบ");
					title.setTypeface(null, Typeface.BOLD);
					title.setGravity(Gravity.CENTER);
					title.setTextSize(20);
					title.setTextColor(Color.BLACK);
					title.setPadding(20, 20, 20, 20);

					alertDialog.setCustomTitle(title);

					alertDialog.setView(tvMessage);

					// The single button only dismisses, and the dialog cannot be cancelled any
					// other way, so the form stays as typed.
					alertDialog.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});

					alertDialog.setCancelable(false);

					AlertDialog alert = alertDialog.create();
					alert.show();
				}
			});
		} else {
			api.validateUser(name, lastName, idCard, email, phone, new LandenorApiTask.ValidationListener() {
				@Override
				public void onSuccess(String uploadId) {
					Club_UserFirstConfirm.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The flag is set before the success screen opens, so it is already
							// true when onRestart runs on return.
							Club_UserFirstConfirm.this.isRestartNeeded = true;

							openSuccess();
						}
					});
				}

				@Override
				public void onFailure(String msg) {
					Club_UserFirstConfirm.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder alertDialog = new AlertDialog.Builder(Club_UserFirstConfirm.this );
							TextView tvMessage = new TextView(getApplicationContext());
							TextView title = new TextView(getApplicationContext());

							tvMessage.setText("กรุณาลองใหม่อีกครั้ง");

							// Failure messages are matched as exact strings. "ID invalid." and
							// "Location invalid" each get their own title, and any other message
							// is shown as the title itself.
							if (msg.equals("ID invalid.")) {
								title.setText("เลขบัตรประชาชนไม่ถูกต้อง");
							} else if (msg.equals("Location invalid")) {
								title.setText("ไม่สามารถยืนยันข้อมูล\nตำแหน่งที่ตั้งได้");

								tvMessage.setText("กรุณาไปที่การตั้งค่าเพื่ออนุญาตให้แอพพลิเคชั่นเข้าถึงตำแหน่งที่ตั้ง หากยังพบปัญหากรุณาติดต่อเจ้าหน้าที่");

								// Only the location failure adds a button that opens the system
								// location settings. It does not log out, so the form stays after
								// the dialog closes.
								alertDialog.setPositiveButton("การตั้งค่า", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
										startActivity(intent);
									}
								});
							} else {
								title.setText(msg);
							}

							title.setTypeface(null, Typeface.BOLD);
							title.setGravity(Gravity.CENTER);
							title.setTextSize(20);
							title.setTextColor(Color.BLACK);
							title.setPadding(20, 20, 20, 20);

							alertDialog.setCustomTitle(title);

							tvMessage.setTextSize(18);
							tvMessage.setTextColor(Color.BLACK);
							tvMessage.setPadding(20, 20, 20, 20);
							tvMessage.setGravity(Gravity.CENTER);

							alertDialog.setView(tvMessage);

							// On every failure dialog, cancel logs out and finishes, ending this
							// registration attempt.
							alertDialog.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									logoutAndExit();
								}
							});

							alertDialog.setCancelable(false);

							AlertDialog alert = alertDialog.create();
							alert.show();
						}
					});
				}
			});
		}
	}
	// endregion
}
