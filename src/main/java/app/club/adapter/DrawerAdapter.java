/*
 * Feeds a sticky-header list with plain string rows, grouped by position into two sections.
 * getHeaderId and getHeaderView both split at position 7, so rows 0 to 6 sit under the first
 * header and every later row sits under the second. The header text comes from two fixed strings,
 * not from the list. Both view methods reuse convertView and keep a holder in its tag, so the
 * lookup by id runs once per inflated view.
 */
package app.club.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.landenor.landenor_denki_club.R;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class DrawerAdapter extends BaseAdapter implements StickyListHeadersAdapter {
	private Activity activity;
	private List<String> headers;

	public DrawerAdapter(Activity activity,
	                     List<String> headers
	) {

		this.headers = headers;
		this.activity = activity;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderHolder holder = null;
		LayoutInflater inflater = LayoutInflater.from(activity);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.club_drawer_header, parent, false);
			holder = new HeaderHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (HeaderHolder) convertView.getTag();
		}
		// Positions below 7 show the first fixed label; this threshold has to match getHeaderId,
		// or a header would be drawn with the other group's text.
		String text = "คอยล์เย็น";
		if (position >= 7) {
			text = "คอยล์ร้อน";
		}
		holder.titleView.setText(text);
		return convertView;
	}

	@Override
	public int getCount() {
		return this.headers.size();
	}

	@Override
	public Object getItem(int position) {
		return this.headers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// indexOf returns the first match, so duplicate strings share one id: with rows a, b, a,
		// position 2 gets id 0.
		return this.headers.indexOf(this.getItem(position));
	}

	// The first seven items belong to the first header group, the rest to the second.
	@Override
	public long getHeaderId(int position) {
		if (position < 7) {
			return 0;
		} else {
			return 1;
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemHolder holder = null;
		LayoutInflater inflater = LayoutInflater.from(activity);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.club_drawer_list_item, parent, false);
			holder = new ListItemHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ListItemHolder) convertView.getTag();
		}
		holder.titleView.setText(this.headers.get(position));

		return convertView;
	}

	private class HeaderHolder {
		private TextView titleView;

		public HeaderHolder(View view) {
			titleView = (TextView) view.findViewById(R.id.txtHeader);
		}
	}

	private class ListItemHolder {
		private TextView titleView;

		public ListItemHolder(View view) {
			this.titleView = (TextView) view.findViewById(R.id.txtError);
		}
	}
}
