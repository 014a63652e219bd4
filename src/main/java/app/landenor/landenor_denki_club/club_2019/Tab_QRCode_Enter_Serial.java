/*
 * Takes an indoor serial and, for some serials, an outdoor serial, checks their length, and looks
 * them up with ApiClient.loadWarranty. When the lookup succeeds it opens Tab_QRCode_Ewarranty_Info
 * with the serials the server returned, then finishes itself. Bad input or a failed lookup shows a
 * modal dialog instead, and the user stays on this screen.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.landenor.libs.UserSession;
import app.landenor.landenor_denki_club.R;

import java.util.HashMap;
import java.util.Map;

public class Tab_QRCode_Enter_Serial extends Activity {

	private ApiClient warrantyApi;

	private EditText indoorSerialInput;
	private EditText outdoorSerialInput;

	private Button btnDone;
	private Button btnCancel;
	private Context appContext;

	private String titleMsg;
	private String subtitleMsg;
	private String jobType;
	private String dialogType;

	/**
	 * Both buttons share this listener and are told apart by view id: Done validates and submits,
	 * and Cancel closes the screen without any lookup.
	 */
	private Button.OnClickListener clickListener = new Button.OnClickListener() {
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.btnDone:
					submitSerials();
					break;
				case R.id.btnCancel:
					finish();
					break;
			}
		}
	};

	/**
	 * The dialog is built inside runOnUiThread, so callers on any thread can use it. The values
	 * "indoor" and "outdoor" map to a Warning title with a fixed prompt. Any other text, such as a
	 * server failure message, is shown as-is under the "E-warranty" title.
	 */
	private void showErrorDialog(String type) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Tab_QRCode_Enter_Serial.this);
				TextView titleTxt = new TextView(Tab_QRCode_Enter_Serial.this);
				final TextView msgTxt = new TextView(Tab_QRCode_Enter_Serial.this);

				titleTxt.setTypeface(null, Typeface.BOLD);
				titleTxt.setGravity(Gravity.CENTER);
				titleTxt.setTextSize(20);
				titleTxt.setPadding(20, 20, 20, 20);

				msgTxt.setGravity(Gravity.CENTER);
				msgTxt.setTextSize(16);
				msgTxt.setPadding(20, 20, 20, 20);

				String msg = type;

				titleTxt.setText("E-warranty");
				if (type.equals("indoor")) {
					titleTxt.setText("Warning");
					msg = "ป้อน Serial indoor";
				} else if (type.equals("outdoor")) {
					titleTxt.setText("Warning");
					msg = "ป้อน Serial outdoor";
				}

				msgTxt.setText(msg);
				dialogBuilder.setCustomTitle(titleTxt);
				dialogBuilder.setView(msgTxt);
				// The Close button has no handler of its own; the dialog dismisses itself on the
				// click. With setCancelable(false) this button is the only way to close it.
				dialogBuilder.setNegativeButton(getString(R.string.qr_tab_close), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {}
				});

				dialogBuilder.setCancelable(false);
				dialogBuilder.create();
				dialogBuilder.show();
			}
		});
	}

	/**
	 * WARRANTY_INDOOR and WARRANTY_OUTDOOR are the exact keys Tab_QRCode_Ewarranty_Info reads in
	 * its onCreate. Either value may be null.
	 */
	private void openWarrantyInfo(String indoor, String outdoor) {
		Intent intent = new Intent(getApplicationContext(),Tab_QRCode_Ewarranty_Info.class);
		intent.putExtra("WARRANTY_INDOOR", indoor);
		intent.putExtra("WARRANTY_OUTDOOR", outdoor);
		startActivity(intent);
	}

	private void bindViews() {
		btnDone = (Button) findViewById(R.id.btnDone);
		btnCancel = (Button) findViewById(R.id.btnCancel);

		indoorSerialInput = (EditText) findViewById(R.id.eTxtIndoor);
		outdoorSerialInput = (EditText) findViewById(R.id.eTxtOutdoor);

		// AllCaps uppercases typed letters as they are entered. setFilters replaces any filters
		// the layout set on these fields.
		indoorSerialInput.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
		outdoorSerialInput.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

		btnDone.setOnClickListener(clickListener);
		btnCancel.setOnClickListener(clickListener);
	}

	private void submitSerials() {
		String indoor = indoorSerialInput.getText().toString().trim();
		String outdoor = outdoorSerialInput.getText().toString().trim();
		Map<String, String> params = new HashMap<>();

		// The fifth character (index 4) of a 13-character indoor serial decides whether an outdoor
		// serial is needed. For example, "ABCDF12345678" gives "F", which requires one. Any other
		// length gives "", but that case is rejected just below.
		String serialType = indoor.length() == 13 ? indoor.substring(4, 5) : "";

		// After trimming, the indoor serial must be exactly 13 characters long, so the length test
		// alone also rejects an empty one.
		if (indoor.equals("") || indoor.length() != 13) {
			showErrorDialog("indoor");
			return;
		}
		// A missing or wrong-length outdoor serial blocks submission only for F-type indoor
		// serials; for any other type it is ignored.
		if (outdoor.equals("") || outdoor.length() != 13) {
			if (serialType.equals("F") || serialType.equals("f")) {
				showErrorDialog("outdoor");
				return;
			}
		}

		params.put("indoor_serial", indoor);
		// outdoor_serial is sent only for F-type serials, even if the user typed one for another
		// type.
		if (serialType.equals("F") || serialType.equals("f")) {
			params.put("outdoor_serial", outdoor);
		}

		// On success the serials passed on are taken from the response products, not from the
		// typed text. A product missing from the response is passed as null.
		warrantyApi.loadWarranty(params, new ApiClient.WarrantyCallback() {
			@Override
			public void onSuccess(UserSession.WarrantyResponse response) {
				String initIndoor = null;
				String initOutdoor = null;

				if (response.indoorProduct != null) {
					initIndoor = response.indoorProduct.serial;
				}
				if (response.outdoorProduct != null) {
					initOutdoor = response.outdoorProduct.serial;
				}

				openWarrantyInfo(initIndoor, initOutdoor);
				finish();
			}

			@Override
			public void onFailure(String message) {
				// The server message is shown under the "E-warranty" title, and the user can
				// correct the serials and retry.
				showErrorDialog(message);
			}
		});
	}

	@Override
	public void onBackPressed()	{
		super.onBackPressed();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.club19_ewarranty_enter_serial);

		// The extras are optional; without them the four message fields stay null.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			titleMsg = bundle.getString("TITLE_MSG");
			subtitleMsg = bundle.getString("SUBTITLE_MSG");
			jobType = bundle.getString("JOB_TYPE");
			dialogType = bundle.getString("DIALOG_TYPE");
		}

		appContext = getApplicationContext();

		warrantyApi = new ApiClient();

		bindViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * Every touch that reaches the activity itself is reported as not handled.
	 */
	@Override
	public boolean onTouchEvent (MotionEvent event) {
		int action = event.getAction();
		return false;
	}
}
