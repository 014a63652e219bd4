/*
 * Shows warranty details for serials handed over by Tab_QRCode_Enter_Serial. onCreate reads the
 * serials from the extras, then bindViews shows them, fills every other field with "-" and starts
 * queryWarranty. On success the query stores the response in AppConfig.session.warranty and calls
 * showWarranty to replace the placeholders. A failed lookup leaves the placeholders in place, and
 * both the exit button and the back key just finish the screen.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.landenor.libs.UserSession;
import app.landenor.landenor_denki_club.AppConfig;
import app.landenor.landenor_denki_club.R;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("LongLogTag")
public class Tab_QRCode_Ewarranty_Info extends Activity{

	private ApiClient warrantyApi;

	private ImageButton exitButton;

	private TextView modelView;
	private TextView indoorView;
	private TextView outdoorView;
	private TextView indoorSerialView;
	private TextView outdoorSerialView;
	private TextView titleActPartView;
	private TextView titleActCompView;
	private TextView dateActPartView;
	private TextView dateExpPartView;
	private TextView dateActCompView;
	private TextView dateExpCompView;

	private String indoorSerial;
	private String outdoorSerial;

    private Context appContext;

	private String lastResult = "";

	private final String logTag = "Tab_QRCode_Ewarranty_Info";

	private void closeScreen() {
		finish();
	}

	/**
	 * indoor_serial is always put, even when it is null. outdoor_serial is added only when
	 * non-null, matching the enter screen, which passes one only when the server returned an
	 * outdoor product.
	 */
	private void queryWarranty(String indoor, String outdoor) {
		Map<String, String> params = new HashMap<>();
		params.put("indoor_serial", indoor);
		if (outdoor != null) {
			params.put("outdoor_serial", outdoor);
		}

		warrantyApi.loadWarranty(params, new ApiClient.WarrantyCallback() {
			@Override
			public void onSuccess(UserSession.WarrantyResponse response) {
				// The response is stored on the shared session object before it is displayed.
				AppConfig.session.warranty = response;
				showWarranty(response);
			}

			// A failed lookup is ignored, so the "-" placeholders set in bindViews stay on screen.
			@Override
			public void onFailure(String message) {
			}
		});
	}
	
	/**
	 * This must run after onCreate has read the extras, because it displays the serial fields and
	 * starts the query with them.
	 */
	private void bindViews() {
		exitButton = findViewById(R.id.imgBtnExit);

		modelView = findViewById(R.id.txtModel);
		indoorSerialView = findViewById(R.id.txtIndoorSerial);
		outdoorSerialView = findViewById(R.id.txtOutdoorSerial);
		indoorView = findViewById(R.id.txtIndoor);
		outdoorView = findViewById(R.id.txtOutdoor);
		titleActPartView = findViewById(R.id.txtTitleActPart);
		titleActCompView = findViewById(R.id.txtTitleActComp);
		dateActPartView = findViewById(R.id.txtDateActPart);
		dateExpPartView = findViewById(R.id.txtDateExpPart);
		dateActCompView = findViewById(R.id.txtDateActComp);
		dateExpCompView = findViewById(R.id.txtDateExpComp);

		exitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeScreen();
			}
		});

		// A null serial, for example a product missing from the earlier lookup, is shown as "-".
		if (indoorSerial != null)
			indoorSerialView.setText(indoorSerial);
		else
			indoorSerialView.setText("-");
		if (outdoorSerial != null)
			outdoorSerialView.setText(outdoorSerial);
		else
			outdoorSerialView.setText("-");

		indoorView.setSelected(true);
		outdoorView.setSelected(true);
		titleActPartView.setSelected(true);
		titleActCompView.setSelected(true);

		// These placeholders are replaced only by a successful lookup that includes an indoor
		// product.
		modelView.setText("-");
		dateActPartView.setText("-");
		dateExpPartView.setText("-");
		dateActCompView.setText("-");
		dateExpCompView.setText("-");

		queryWarranty(indoorSerial, outdoorSerial);
	}
	
	/**
	 * Only the indoor part is read; without one the placeholders stay. Items are applied in order: a
	 * later item of the same kind overwrites an earlier one. An unknown kind resets both expiry
	 * fields to "-", even values set by earlier items.
	 */
	private void showWarranty(UserSession.WarrantyResponse data) {
		// Both activation dates start as the indoor product's activeDate. A "product" item later
		// blanks the compressor activation date.
		if (data == null || data.indoorProduct == null) return;

		modelView.setText(data.indoorProduct.productModel);
		dateActPartView.setText(data.indoorProduct.activeDate);
		dateActCompView.setText(data.indoorProduct.activeDate);

		// Example: items [parts, compressor] with activeStatus "1" set the parts expiry to the
		// parts eWarranty and the compressor expiry to the compressor eWarranty. A lone [product]
		// item with activeStatus "0" sets the parts expiry to its defaultWarranty and blanks the
		// compressor activation date. The compressor expiry keeps its "-".
		for (int x = 0; x < data.indoorProduct.warranties.size(); x++) {
			if (data.indoorProduct.warranties.get(x).warrantyCategory.equals("parts")) {
				// activeStatus "1" selects eWarranty. Any other value selects defaultWarranty.
				if (!data.indoorProduct.activeStatus.equals("1"))
					dateExpPartView.setText(data.indoorProduct.warranties.get(x).defaultWarranty);
				else
					dateExpPartView.setText(data.indoorProduct.warranties.get(x).eWarranty);
			}
			else if (data.indoorProduct.warranties.get(x).warrantyCategory.equals("compressor")) {
				if (!data.indoorProduct.activeStatus.equals("1"))
					dateExpCompView.setText(data.indoorProduct.warranties.get(x).defaultWarranty);
				else
					dateExpCompView.setText(data.indoorProduct.warranties.get(x).eWarranty);
			}
			else if (data.indoorProduct.warranties.get(x).warrantyCategory.equals("product")) {
				// A "product" item follows the same status rule as "parts" and writes into the
				// parts expiry field.
				if (data.indoorProduct.activeStatus.equals("1"))
					dateExpPartView.setText(data.indoorProduct.warranties.get(x).eWarranty);
				else
					dateExpPartView.setText(data.indoorProduct.warranties.get(x).defaultWarranty);

				// Blanking the compressor activation date leaves a product-only response with just
				// the parts row filled.
				dateActCompView.setText("-");
			}
			else {
				dateExpPartView.setText("-");
				dateExpCompView.setText("-");
			}
		}
	}
	
	@Override
	public void onBackPressed()	{
		// Back closes the screen exactly as the exit button does.
		closeScreen();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Clearing the translucent flag and drawing bar backgrounds lets the window colour its own
		// status bar. The colour and light-bar flag are applied only on API 21 and above, where
		// setStatusBarColor exists.
		Window window = this.getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

		if (Build.VERSION.SDK_INT >= 21) {
			View decor = getWindow().getDecorView();
			decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			window.setStatusBarColor(ContextCompat.getColor(this.getApplicationContext(), R.color.club19_main_status_bar));
		}

		setContentView(R.layout.club19_ewarranty_info);

		// Without extras both serials stay null, and the query is still sent with a null
		// indoor_serial.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			indoorSerial = bundle.getString("WARRANTY_INDOOR");
			outdoorSerial = bundle.getString("WARRANTY_OUTDOOR");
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
	@SuppressLint("LongLogTag")
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
}
