/*
 * Shows each ErrorItem of a list as its codeId in a grid cell. getView inflates a new cell on
 * every call and marks it disabled and not clickable, so cells are for display only.
 */
package app.club.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.landenor.libs.AppState.ErrorItem;
import app.landenor.landenor_denki_club.R;

import java.util.ArrayList;

public class ErrorGridAdapter extends ArrayAdapter {
	private LayoutInflater inflater;
	ArrayList items = new ArrayList();
	Context context;

	public ErrorGridAdapter(Context context, ArrayList items) {
		super(context, R.layout.club_error_grid_item, items);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {
		view = inflater.inflate(R.layout.club_error_grid_item, viewGroup, false);
		TextView txtErrorGridItem = (TextView) view.findViewById(R.id.txtGridItem);
		view.setEnabled(false);
		view.setClickable(false);

		if (items != null) {
			// Every element has to be an ErrorItem, because the raw list is cast here, and any
			// other type fails at this point.
			ErrorItem item = (ErrorItem) items.get(position);
			txtErrorGridItem.setText(item.codeId);
		}
		return view;
	}

}
