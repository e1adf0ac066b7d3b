/*
 * Renders a header row of the HIGH_HEADER_ITEM type, inflating the high_header layout only when no
 * view is handed in and writing the stored name into its separator text.
 */
package Models;

import Adapter.TwoTextArrayAdapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.sydedex.hh.gsscanner.R;

public class HighHeader implements Item {

    private final String name;

    public HighHeader(String name) {
        this.name = name;
    }

    @Override
    public int getViewType() {
        return TwoTextArrayAdapter.RowType.HIGH_HEADER_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.high_header, null);
        } else {
            view = convertView;
        }

        // A reused view must come from the high_header layout, or this lookup finds no TextView.
        TextView text = (TextView) view.findViewById(R.id.separator);
        text.setText(name);

        return view;
    }

}
