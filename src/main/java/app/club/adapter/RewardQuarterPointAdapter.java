/*
 * Renders AirRecord entries as rows with invoice, model, serial and a plus-prefixed score. Rows
 * are inflated from the quarter history layout only when no recycled view is passed. The four text
 * views are found again on every call.
 */
package app.club.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.landenor.libs.AppState.AirRecord;
import app.landenor.landenor_denki_club.R;

import java.util.ArrayList;

public class RewardQuarterPointAdapter extends ArrayAdapter {
	private LayoutInflater inflater;
	ArrayList items = new ArrayList();
	Activity activity;

	public RewardQuarterPointAdapter(Activity activity, ArrayList items) {
		super(activity, R.layout.club_reward_dealer_point_history_list, items);
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
		this.items = items;
	}

	@Override
	@SuppressLint("ViewHolder")
	public View getView(final int position, View view, ViewGroup viewGroup) {
		if (view == null) {
			view = inflater.inflate(R.layout.club_reward_quarter_point_history_list, viewGroup, false);
		}
		TextView txtInvoice = (TextView) view.findViewById(R.id.txtInvoice);
		TextView txtModel = (TextView) view.findViewById(R.id.txtModel);
		TextView txtSerial = (TextView) view.findViewById(R.id.txtSerial);
		TextView txtPoint = (TextView) view.findViewById(R.id.txtPoint);

		if (items != null) {
			// Uses the same AirRecord type as the dealer adapter, but this row shows the invoice
			// in place of the name.
			AirRecord item = (AirRecord) items.get(position);
			txtInvoice.setText(item.invoice);
			txtModel.setText(item.modelName);
			txtSerial.setText(item.serial);
			// A score of 5 appears as "+ 5".
			txtPoint.setText("+ " + item.airScore);
		}
		return view;
	}
}
