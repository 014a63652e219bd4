/*
 * Shows warranty details for one serial. onCreateView finds its views and calls loadInfo, which
 * asks a WarrantyFetcher about the serial and posts the answer back to the UI thread. showInfo
 * then fills the model, model number and serial texts. When the result has an image URL, it starts
 * an ImageLoadTask that shows the progress bar, then downloads, scales and displays the picture. A
 * failed request shows "Unknown" along with the requested serial.
 */
package app.landenor.landenor_denki_club;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.landenor.libs.AppState;

import java.net.URL;

@SuppressLint("ValidFragment")
public class ScheduleDialogFragment extends Fragment {

	public static ScheduleDialogFragment newInstance(String serial) {
		ScheduleDialogFragment f = new ScheduleDialogFragment(serial);

		return f;
	}

	private Context context;
	private WarrantyFetcher loader;

	private ImageView airconImage;


	private TextView modelText;
	private TextView modelNoText;
	private TextView serialText;

	public String serial = "";

	private ProgressBar progressBar;



	public ScheduleDialogFragment(String serial) {
		this.serial = new String(serial);
	}

	private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

		public ImageLoadTask() {
		}

		/**
		 * Scales so that the longer side becomes 1024 px and the ratio stays: a 2048 x 1536 image
		 * becomes 1024 x 768, and a 1000 x 3000 one becomes 341 x 1024; images within 1024 on both
		 * sides keep their size.
		 */
		private Bitmap resizeBitmap (Bitmap src) {
			int max = 1024;
			int width = src.getWidth();
			int height = src.getHeight();
			Log.i("imgResize1","Width: "+src.getWidth()+" Height: "+src.getHeight());
			int newWidth = 0;
			int newHeight = 0;
			if(width > max || height > max) {
				if(width > height) {
					newWidth=max*width/width;
					newHeight=max*height/width;
				} else{
					newWidth=max*width/height;
					newHeight=max*height/height;
				}
			} else {
				newWidth=src.getWidth();
				newHeight=src.getHeight();
			}
			Log.i("imgResize2","Width: "+newWidth+" Height: "+newHeight);
			return Bitmap.createScaledBitmap(src, newWidth, newHeight, true);
		}

		@Override
		protected Bitmap doInBackground(String... args) {

			Bitmap retval = null;
			String urlDisplay = args[0];

			try {
				URL url = new URL(urlDisplay);
				// Any failure to open or decode the stream is logged and yields null, which
				// onPostExecute treats as no image.
				retval = BitmapFactory.decodeStream( url.openStream() );
			}
			catch(Exception e) {
				e.printStackTrace();
			}

			return retval;
		}


		@Override
		protected void onPostExecute(Bitmap result) {
			// On a null bitmap, the progress bar made visible in onPreExecute stays visible.
			if(result == null) {
				Log.i("onPostExecute", "result = null");
			}
			else {
				Bitmap resizedBitmap = resizeBitmap(result);

				airconImage.setImageBitmap(resizedBitmap);

				//*Hide Progress Bar
				progressBar.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//*Show Progress Bar
			progressBar.setVisibility(View.VISIBLE);

		}
	}


	private void showInfo(AppState.AppStateResult result) {

		if(result != null) {

			// Each text is set only when its value is non-null, so missing values keep the
			// layout's text.
			String $imageUrl = result.image;

			String $model = result.modelName;
			if($model != null) {
				modelText.setText($model);
			}

			String $modelNo = result.modelNo;
			if($modelNo != null) {
				modelNoText.setText($modelNo);
			}

			String $serialNo = result.indoorSerial;
			if($serialNo != null) {
				serialText.setText($serialNo);
			}

			// The image task starts only for a non-null, non-empty URL; otherwise this method
			// leaves the progress bar untouched.
			if($imageUrl != null && !$imageUrl.equals("")) {
				app.landenor.landenor_denki_club.MainActivity.installCertificateTrust();
				ImageLoadTask mTask = new ImageLoadTask();
				mTask.execute($imageUrl);
			}

		}

		else {
			modelText.setText("Unknown");
			modelNoText.setText("Unknown");
			serialText.setText(serial);

			//*Hide progress bar
			progressBar.setVisibility(View.INVISIBLE);
		}

	}

	private void loadInfo(String $serial) {

		loader.requestWarrantyWithListener($serial, new WarrantyFetcher.WarrantyListener() {
			@Override
			public void onWarrantyLoaded(final AppState.AppStateResult result) {
				FragmentActivity activity = getActivity();
				// A callback may arrive after the fragment is detached; getActivity then returns
				// null and the result is dropped. Otherwise runOnUiThread moves the view updates
				// onto the UI thread.
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showInfo(result);
					}
				});
			}

			@Override
			public void onError(String message) {
				FragmentActivity activity = getActivity();
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showInfo(null);
					}
				});
			}
		});
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.schedule_dialog_fragment, container, false);

		context = getActivity().getApplicationContext();
		loader = new WarrantyFetcher();

		airconImage = (ImageView)view.findViewById(R.id.imgAirCon);

		modelText = (TextView)view.findViewById(R.id.txtModel);
		modelNoText = (TextView)view.findViewById(R.id.txtModelNo);
		serialText = (TextView)view.findViewById(R.id.txtSerialNo);

		progressBar = (ProgressBar)view.findViewById(R.id.pgBarDownload);


		// loadInfo runs before the container check, so the request starts even when this method
		// returns null and the view is never attached.
		loadInfo(serial);

		if (container == null) {
			return null;
		}

		return view;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}


	@Override
	public void onPause() {
		super.onPause();
	}


	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public void onStop() {
		super.onStop();
	}



}
