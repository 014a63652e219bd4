/*
 * Backs a list of schedule items: getView inflates a fresh row for each position, stores its views
 * in the shared holder and layout fields, and then bindHolder fills them from the item at that
 * position. Each row's info and call buttons carry their position as a view tag, and the two click
 * listeners read it back to pick the item. The info button parses the item's serials and
 * coordinates into a map dialog. The call button either dials the customer or, once 3.5 hours have
 * passed since the appointment, opens a report dialog. The context must be a FragmentActivity,
 * because the listeners and bindHolder cast it.
 */
package app.landenor.landenor_denki_club;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.landenor.libs.AppState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

public class ScheduleAdapter extends BaseAdapter {
	private Context context;
	private List<AppState.ScheduleItem> items;
	private LayoutInflater inflater ;
	/**
	 * The holder and the layout fields below hold the views of the row that getView built most
	 * recently; bindHolder reads them, so they are only valid right after getView has assigned
	 * them.
	 */
	private ViewHolder holder;

	private FrameLayout infoButtonLayout;
	private FrameLayout telButtonLayout;//for set backgroung color in button
	/**
	 * Shared between info clicks: showServiceInfo clears and refills this list before it hands the
	 * list to the map dialog.
	 */
	private List<String> serials= new ArrayList<>();

	private Double latitude;
	private Double longitude;


	/**
	 * When true, only the first row (position 0) shows the new-tag image, and every other row
	 * hides it.
	 */
	private boolean showNewTag = false;
	private SharedPreferences prefs;
	private int tabPos = 0;
	private WarrantyFetcher dataLoader;

	private LinearLayout resultLayout;
	private LinearLayout actionLayout;

	private String tag = "ScheduleAdapter";

	public ScheduleAdapter(boolean newTag,List<AppState.ScheduleItem> data,Context context) {
		this.showNewTag = newTag;

		this.items = data;
		this.context = context;
	}

	/**
	 * Per-row view references; getView builds a new one on every call instead of keeping it with a
	 * recycled row.
	 */
	private class ViewHolder {
		TextView scheduleDateText;
		TextView statusText;
		TextView nameText;
		TextView infoBtnText;
		TextView telBtnText;
		Button infoButton;
		Button telButton;
		ImageView typeImage;
		ImageView newTagImage;
		ImageView telIcon;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return items.indexOf(getItem(position));
	}

	private View.OnClickListener infoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// getView sets this position tag on the button just before it attaches the listener.
			int position = (Integer) v.getTag();
			//*loading serials
			showServiceInfo(position);

		}
	};

	//check elapsed time for show report or to call
	private long getElapsedTime(int position){
		// Reads the appointment time as GMT and returns now minus that time in milliseconds; a
		// future appointment gives a negative value, and any parse failure leaves the result at 0.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat mf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date mDate;
		long elapsedTime = 0;
		try{
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			mDate = format.parse(items.get(position).appointmentDateTime);
			Date curDate = new Date();
			elapsedTime = curDate.getTime()-mDate.getTime();

		}catch(Exception e){
		}
		return elapsedTime;
	}

	private View.OnClickListener callClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			long mTime  = getElapsedTime(position);

			// The threshold is 3 h 30 min, that is 10,800,000 + 1,800,000 = 12,600,000 ms; past it
			// the button opens the report dialog, otherwise it dials. Because getElapsedTime
			// returns 0 for an unparseable time, such items always take the dialing branch.
			if(mTime > (3 * 60 * 60 * 1000 + 30 * 60 * 1000)){

				ScheduleReportDialogFragment mDialogFragment = new ScheduleReportDialogFragment(
						items.get(position)
				);

				FragmentManager mFragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
				mDialogFragment.show(mFragmentManager.beginTransaction(),"dialog");

			} else {
				try {
					String uri = "tel:" + items.get(position).telephone;
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse(uri));
					// Without the CALL_PHONE permission the click does nothing, and this code does
					// not request the permission.
					if(ContextCompat.checkSelfPermission((FragmentActivity) context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED )
					{
						return;
					}
					((FragmentActivity) context).startActivity(intent);
				} catch (Exception e) {
					Log.e("Exception", "Exception:" + e);
				}

			}

		}
	};


	private void showServiceInfo(int pos){

		try {
			// Expects serials to be a JSON array of strings; if it does not parse, the exception
			// is logged before clear runs, so the list keeps the serials from the previous click.
			JSONArray items_booking_arr = new JSONArray(items.get(pos).serials);

			serials.clear();

			for(int i=0;i<items_booking_arr.length();i++) {
				String item_booking = items_booking_arr.getString(i);

				Log.e(tag,"serials : "+item_booking);
				serials.add(item_booking);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		//*dialog show
		final FragmentActivity activity = (FragmentActivity) context;
		final MapDialogFragment dialog = new MapDialogFragment(serials);
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

		//*Get lat and lon
		latitude = Double.parseDouble(items.get(pos).latitude);
		longitude = Double.parseDouble(items.get(pos).longitude);

		// The map dialog receives the coordinates under the keys "lat" and "lon".
		Bundle bundle = new Bundle();
		bundle.putDouble("lat", latitude);
		bundle.putDouble("lon", longitude);
		dialog.setArguments(bundle);
		dialog.show(ft, "dialog");

	}

	private  void bindHolder(int position){
		// The source text is parsed as GMT, but the display formatter uses the device's default
		// time zone, so the shown time is converted to local time; the seconds are always printed
		// as a literal 00, so a stored :42 appears as :00.
		SimpleDateFormat formatterSrc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy  HH:mm:00");
		Date mDate ;
		String formattedSchedule ;

		// Copying with new String throws NullPointerException if any of these four fields is null,
		// before anything is bound.
		String schedule = new String  (items.get(position).appointmentDateTime);
		String name = 	  new String(items.get(position).customerName);
		String status = new String(items.get(position).statusCode);
		String type = new String (items.get(position).typeCode);

		try{
			formatterSrc.setTimeZone(TimeZone.getTimeZone("GMT"));
			mDate = formatterSrc.parse(schedule);
			formattedSchedule = formatter.format(mDate);
			// If parsing fails, the exception is swallowed and the date text keeps whatever the
			// layout defines.
			holder.scheduleDateText.setText(new String(formattedSchedule));
		}catch(Exception e){
		}

		long mTime  = getElapsedTime(position);

		// Uses the same 12,600,000 ms threshold as the call listener, so the label, icon and
		// background match what a click on that button will do.
		if(mTime > (3 * 60 * 60 * 1000 + 30 * 60 * 1000)){
			holder.telIcon.setVisibility(View.GONE);
			holder.telBtnText.setText(context.getString(R.string.jobs_report));
			telButtonLayout.setBackgroundResource(R.drawable.bg_btn_report);

		}else {
			holder.telIcon.setVisibility(View.VISIBLE);
			holder.telBtnText.setText(context.getString(R.string.jobs_call));
			telButtonLayout.setBackgroundResource(R.drawable.bg_btn_repair);
		}

		//show name
		holder.nameText.setText(name);

		//set status job
		if (status.equals("4")){
			resultLayout.setVisibility(LinearLayout.VISIBLE);
			actionLayout.setVisibility(LinearLayout.INVISIBLE);

			holder.statusText.setText(((FragmentActivity) context).getString(R.string.jobs_job_done));
			holder.statusText.setTextColor(0xFF72CE8A);
		} else if( status.equals("5")){
			resultLayout.setVisibility(LinearLayout.VISIBLE);
			actionLayout.setVisibility(LinearLayout.INVISIBLE);

			holder.statusText.setText(((FragmentActivity) context).getString(R.string.jobs_job_canceled));
			holder.statusText.setTextColor(0xffff0000);
		}else {
			resultLayout.setVisibility(LinearLayout.INVISIBLE);
			actionLayout.setVisibility(LinearLayout.VISIBLE);
		}

		//Set imgage type
		if(type.equals("1"))
			holder.typeImage.setImageResource(R.drawable.ic_clean);
		if(type.equals("2"))
			holder.typeImage.setImageResource(R.drawable.ic_repair);
		if(type.equals("3"))
			holder.typeImage.setImageResource(R.drawable.ic_install);

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The passed convertView is replaced by a newly inflated row for every position, so no
		// state from an earlier row carries over.
		holder = null;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView  = inflater.inflate(R.layout.schedule_list_item, null);

		infoButtonLayout = (FrameLayout) convertView.findViewById(R.id.fl_btnInfo);
		telButtonLayout = (FrameLayout) convertView.findViewById(R.id.fl_btnTel);

		holder = new ViewHolder();
		holder.scheduleDateText = (TextView)convertView.findViewById(R.id.txtScheduleDate);
		holder.statusText = (TextView)convertView.findViewById(R.id.txtStatusJob);
		holder.nameText = (TextView)convertView.findViewById(R.id.txtName);
		holder.infoButton = (Button) convertView.findViewById(R.id.btnInfo);
		holder.telButton = (Button) convertView.findViewById(R.id.btnTel);
		holder.typeImage = (ImageView) convertView.findViewById(R.id.imgType);
		holder.newTagImage= (ImageView) convertView.findViewById(R.id.imgTagNew);
		holder.telIcon=(ImageView) convertView.findViewById(R.id.imgIconTel);
		holder.infoBtnText = (TextView) convertView.findViewById(R.id.txtBtnInfo);
		holder.telBtnText = (TextView) convertView.findViewById(R.id.txtBtnTel);

		resultLayout= (LinearLayout)convertView.findViewById(R.id.layoutLinTxt);
		actionLayout= (LinearLayout)convertView.findViewById(R.id.layoutLinButton);

		if(position == 0 && showNewTag == true) {
			holder.newTagImage.setVisibility(View.VISIBLE);
		} else
			holder.newTagImage.setVisibility(View.GONE);

		//set font for button
		Typeface typeface = Typeface.createFromAsset(context.getAssets(), AppConfig.fontPath);

		holder.infoButton.setTypeface(typeface);
		holder.telButton.setTypeface(typeface);

		//add button listner
		holder.infoButton.setTag(position);
		holder.infoButton.setOnClickListener(infoClickListener);
		holder.telButton.setTag(position);
		holder.telButton.setOnClickListener(callClickListener);

		Log.i(tag,"SERIAL = " + items.get(position).serials);

		//*Set value flag tab position
		prefs = context.getSharedPreferences("my_prefs_posotion", Context.MODE_PRIVATE);
		tabPos = prefs.getInt("tab_pos", 0);

		Log.i("LOG_TAG ","Adapter Cur : " + tabPos);
		Log.i("LOG_TAG ","ID : " + items.get(position).id);
		Log.i("LOG_TAG ","type_code : " + items.get(position).typeCode);
		Log.i("LOG_TAG ","status_code : " + items.get(position).statusCode);

		Log.i("LOG_TAG ","SIZE  : " + items.size());


		// bindHolder must come after every field above is assigned, because it reads holder,
		// telButtonLayout, resultLayout and actionLayout.
		bindHolder(position);
		dataLoader = new WarrantyFetcher();
		return convertView;
	}
}
