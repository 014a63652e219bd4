/*
 * Renders AirHistoryRecord entries as point-history rows with model, serial and a plus-prefixed
 * score. A recycled view is reused when one is passed; otherwise the row layout is inflated. The
 * three text views are looked up on each call.
 */
package app.club.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.landenor.libs.AppState.AirHistoryRecord;
import app.landenor.landenor_denki_club.R;

import java.util.ArrayList;

public class RewardPointAdapter extends ArrayAdapter {
	private LayoutInflater inflater;
	ArrayList items = new ArrayList();
	Activity activity;

	public RewardPointAdapter(Activity activity, ArrayList items) {
		super(activity, R.layout.club_reward_point_history_list, items);
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
		this.items = items;
	}

	@Override
	@SuppressLint("ViewHolder")
	public View getView(final int position, View view, ViewGroup viewGroup) {
		if (view == null) {
			view = inflater.inflate(R.layout.club_reward_point_history_list, viewGroup, false);
		}
		TextView txtModel = (TextView) view.findViewById(R.id.txtModel);
		TextView txtSerial = (TextView) view.findViewById(R.id.txtSerial);
		TextView txtPoint = (TextView) view.findViewById(R.id.txtPoint);

		if (items != null) {
			// Elements have to be AirHistoryRecord; because the list is raw, a wrong element fails
			// only here, at the cast.
			AirHistoryRecord item = (AirHistoryRecord) items.get(position);
			txtModel.setText(item.modelName);
			txtSerial.setText(item.serial);
			// A score of 20 appears as "+ 20".
			txtPoint.setText("+ " + item.airScore);
		}
		return view;
	}
}
