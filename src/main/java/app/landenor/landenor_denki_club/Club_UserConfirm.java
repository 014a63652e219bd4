/*
 * Collects a user's name, last name, ID, email and phone, and submits them through
 * LandenorApiTask.validateUser. The fields are prefilled from the shared AppConfig.appState when
 * its cusValid flag is "1". Validation callbacks are moved onto the UI thread. On success the
 * class sets infoSaved and opens the success screen; on failure it shows a non-cancelable dialog
 * whose title, message and buttons depend on the exact reason string. When the activity comes back
 * after a success, onRestart refreshes the shared profile name view and finishes, so leaving the
 * success screen also closes this form. If a required field is empty, a local dialog is shown and
 * no API call is made.
 */
package app.landenor.landenor_denki_club;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class Club_UserConfirm extends Activity
{
	private EditText nameInput;
	private EditText lastNameInput;
	private EditText idInput;
	private EditText mailInput;
	private EditText phoneInput;

	private Button confirmButton;
	private Button cancelButton;

	/**
	 * Set only by the success callback and cleared in onRestart. It is the link that lets the
	 * return from the success screen close this form.
	 */
	private boolean infoSaved = false;

	private LandenorApiTask userApi;

	/**
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed()
	{

		super.onBackPressed();
	}

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.club_user_confirm);

		// Object creation

		userApi = new LandenorApiTask();

		// Data input

		nameInput = (EditText)findViewById(R.id.editTxtName);
		lastNameInput = (EditText)findViewById(R.id.editTxtLastName);
		idInput = (EditText)findViewById(R.id.editTxtID);
		mailInput = (EditText)findViewById(R.id.editTxtMail);
		phoneInput = (EditText)findViewById(R.id.editTxtPhone);

		// Buttons

		confirmButton = (Button)findViewById(R.id.btnConfirm);
		cancelButton = (Button)findViewById(R.id.btnCancel);

		Typeface typeFaceObj = Typeface.createFromAsset(getAssets(), AppConfig.fontPath);

		confirmButton.setTypeface(typeFaceObj);
		cancelButton.setTypeface(typeFaceObj);

		// Data restore

		if (AppConfig.appState.cusValid.equals("1"))
		{
			nameInput.setText(AppConfig.appState.firstName);
			lastNameInput.setText(AppConfig.appState.lastName);
			idInput.setText(AppConfig.appState.idCard);
			mailInput.setText(AppConfig.appState.email);
			phoneInput.setText(AppConfig.appState.tel);
		}

		// Click handling

		confirmButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				submitForm();
			}
		});

		cancelButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Cancel closes the form without calling the API and without touching appState.
				finish();
			}
		});
	}

	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// onRestart runs when this stopped activity returns to the foreground, for example after
		// the success screen. The flag is cleared first, so a later restart does not repeat the
		// refresh and finish.
		if (infoSaved)
		{
			infoSaved = false;

			// ProfileViewHolder.nameView is a static view owned by another screen. It is filled
			// from appState, not from the values typed into this form.
			ProfileViewHolder.nameView.setText(AppConfig.appState.firstName + " " + AppConfig.appState.lastName);

			finish();
		}
	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume()
	{
		super.onResume();
	}

	private void openSuccessScreen()
	{
		Intent i = new Intent(getApplicationContext(), Club_UserInfo_Success.class);
		startActivity(i);
	}

	private void submitForm()
	{
		final String name = nameInput.getText().toString().trim();
		final String lastName = lastNameInput.getText().toString().trim();
		final String id = idInput.getText().toString().trim();
		final String mail = mailInput.getText().toString().trim();
		final String phone = phoneInput.getText().toString().trim();

		// Name, last name and phone are required; mail may be empty. The ID field is read and
		// passed as the id argument.
		if ((name != null && !name.equals("")) && (lastName != null && !lastName.equals("")) && (phone != null && !phone.equals("")))
		{
			// The trimmed values are captured as final locals so the anonymous listener can use
			// them. Each callback wraps its work in runOnUiThread, so dialogs and navigation run
			// on the main thread whichever thread calls back.
			userApi.validateUser(name, lastName, id, mail, phone, new LandenorApiTask.ValidationListener()
			{
				@Override
				public void onFailure(final String reason)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							AlertDialog.Builder alert = new AlertDialog.Builder(Club_UserConfirm.this);

							TextView tvMsg = new TextView(getApplicationContext());
							TextView titleBox = new TextView(getApplicationContext());

							// This default message is kept by the ID and fallback branches; the
							// location and token branches replace it.
							tvMsg.setText("กรุณาลองใหม่อีกครั้ง");

							// Reasons are matched exactly and case-sensitively, so "ID invalid."
							// needs its trailing period while the other two have none. Any other
							// text, including a near match, falls through to the connection-error
							// branch.
							if (reason.equals("ID invalid."))
							{
								titleBox.setText("เลขบัตรประชาชนไม่ถูกต้อง");

								alert.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
										finish();
									}
								});
							}
							else if (reason.equals("Location invalid"))
							{
								titleBox.setText("ไม่สามารถยืนยันข้อมูล\nตำแหน่งที่ตั้งได้");

								tvMsg.setText("กรุณาไปที่การตั้งค่าเพื่ออนุญาตให้แอพพลิเคชั่นเข้าถึงตำแหน่งที่ตั้ง หากยังพบปัญหากรุณาติดต่อเจ้าหน้าที่");

								// Opening system location settings does not finish this activity,
								// so the user comes back to the filled-in form.
								alert.setPositiveButton("การตั้งค่า", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
										startActivity(intent);
									}
								});

								alert.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
										finish();
									}
								});
							}
							else if (reason.equals("Token invalid"))
							{
								titleBox.setText("มีการเข้าสู่ระบบซ้ำซ้อน");
								tvMsg.setText("ออกจากระบบโดยอัตโนมัติ");

								// The only button logs out of Facebook if SessionPrefs reports a
								// login. It then clears the login flags in both SessionPrefs and
								// appState, so the stored and in-memory state agree, and closes
								// the form.
								alert.setPositiveButton("ตกลง", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface arg0, int arg1)
									{
										// Log out and require a new login.

										SessionPrefs appLoginMgr = new SessionPrefs(getApplicationContext());

										if (appLoginMgr.isLoggedIn())
											com.facebook.login.LoginManager.getInstance().logOut();

										appLoginMgr.setLoggedIn(false);
										appLoginMgr.setLoggedOut(true);

										AppConfig.appState.isLoggedIn = false;
										AppConfig.appState.isLoggedOut = true;

										finish();
									}
								});
							}
							else
							{
								titleBox.setText("การเชื่อมต่อผิดพลาด");

								alert.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
										finish();
									}
								});
							}

							// Styling shared by every failure branch is applied after the branch
							// has chosen the texts.
							titleBox.setTypeface(null, Typeface.BOLD);
							titleBox.setGravity(Gravity.CENTER);
							titleBox.setTextSize(20.0f);
							titleBox.setTextColor(Color.BLACK);
							titleBox.setPadding(20, 20, 20, 20);
							alert.setCustomTitle(titleBox);

							tvMsg.setTextSize(18.0f);
							tvMsg.setTextColor(Color.BLACK);
							tvMsg.setPadding(20, 20, 20, 20);
							tvMsg.setGravity(Gravity.CENTER);

							alert.setView(tvMsg);

							// Back and outside taps cannot dismiss the dialog; only its buttons
							// close it.
							alert.setCancelable(false);

							alert.create();
							alert.show();
						}
					});
				}

				@Override
				public void onSuccess(String token)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// The flag is set before the success screen starts, so onRestart sees
							// it when the user returns.
							infoSaved = true;
							openSuccessScreen();
						}
					});
				}
			});
		}
		else
		{
			// submitForm runs from the click handler, which is already on the UI thread, so
			// runOnUiThread runs this block at once.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(Club_UserConfirm.this);

					TextView tvMsg = new TextView(getApplicationContext());
					TextView titleBox = new TextView(getApplicationContext());

					tvMsg.setTextSize(18.0f);
					tvMsg.setTextColor(Color.BLACK);
					tvMsg.setPadding(20, 20, 20, 20);
					tvMsg.setGravity(Gravity.CENTER);

					// Only the first missing field is named, in the order name, last name, phone.
					// For example, an empty name and an empty phone show only the name message.
					if (name == null || name.equals(""))
						tvMsg.setText("กรุณากรอกชื่อ");
					else if (lastName == null || lastName.equals(""))
						tvMsg.setText("กรุณากรอกนามสกุล");
					else if (phone == null || phone.equals(""))
						tvMsg.setText("กรุณากรอกเบอร์โทรศัพท์");

					titleBox.setText("กรอกข้อมูลไม่ครบ");

					titleBox.setTypeface(null, Typeface.BOLD);
					titleBox.setGravity(Gravity.CENTER);
					titleBox.setTextSize(20.0f);
					titleBox.setTextColor(Color.BLACK);
					titleBox.setPadding(20, 20, 20, 20);

					alert.setCustomTitle(titleBox);
					alert.setView(tvMsg);

					// The button only closes the dialog, keeping the form and what was typed.
					alert.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{

						}
					});

					alert.setCancelable(false);

					alert.create();
					alert.show();
				}
			});
		}
	}
}
