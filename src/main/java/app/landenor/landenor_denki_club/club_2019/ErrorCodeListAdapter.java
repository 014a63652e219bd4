/*
 * Backs a sticky-header list with one row per display string and a header for each of three
 * error-code groups. Rows come from the codes list. Header ids and titles are worked out only from
 * the indoor and outdoor group sizes, so the codes list must hold indoor entries first, then
 * outdoor, then system, as ErrorCodeFragment builds it. Row and header views are recycled through
 * holder objects stored as view tags.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.landenor.libs.model.ErrorCodeGroups;
import app.landenor.landenor_denki_club.R;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ErrorCodeListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private ErrorCodeGroups errorCodes;
    private List<String> codes;
    private Activity activity;

    /**
     * Keeps the header's title view on the recycled view's tag, so binding skips a findViewById
     * lookup.
     */
    private class HeaderHolder {
        private TextView title;

        public HeaderHolder(View view) {
            title = (TextView) view.findViewById(R.id.txtHeader);
        }
    }

    /**
     * Same caching for each row's text view.
     */
    private class ItemHolder {
        private TextView text;

        public ItemHolder(View view) {
            text = (TextView) view.findViewById(R.id.txtError);
        }
    }

    public ErrorCodeListAdapter(Activity activity, List<String> codes, ErrorCodeGroups errorCodes) {
        this.codes = codes;
        this.activity = activity;
        this.errorCodes = errorCodes;
    }

    /**
     * Maps a row to its section by cumulative group sizes. With 3 indoor and 2 outdoor codes,
     * positions 0 to 2 give 0, positions 3 and 4 give 1, and position 5 onward gives 2. Rows with
     * equal ids share one sticky header.
     */
    @Override
    public long getHeaderId(int position) {
        if(position < errorCodes.indoorCodes.size()){
            return 0L;
        }else if(position < errorCodes.indoorCodes.size() + errorCodes.outdoorCodes.size()){
            return 1L;
        }

        return 2L;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderHolder holder;
        LayoutInflater inflater = LayoutInflater.from(activity);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.club_drawer_header, parent, false);
            holder = new HeaderHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (HeaderHolder) convertView.getTag();
        }

        // Uses the same boundaries as getHeaderId, so each header's title matches its id.
        String title;
        if(position < errorCodes.indoorCodes.size()){
            title = "Indoor Unit";
        }else if(position < errorCodes.indoorCodes.size() + errorCodes.outdoorCodes.size()){
            title = "Outdoor Unit";
        }else{
            title = "System";
        }

        holder.title.setText(title);

        return convertView;
    }

    @Override
    public int getCount() {
        return codes.size();
    }

    @Override
    public Object getItem(int position) {
        return codes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the index of the first equal string. That is the position itself unless an
        // earlier row has the same text.
        return codes.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder;
        LayoutInflater inflater = LayoutInflater.from(activity);

        // convertView is null when the list has no view to recycle. Only then is a row inflated
        // and its holder attached.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.club_drawer_list_item, parent, false);
            holder = new ItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        String text = codes.get(position);

        holder.text.setText(text);

        return convertView;

    }
}
