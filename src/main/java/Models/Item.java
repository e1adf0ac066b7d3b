package Models;

import android.view.LayoutInflater;
import android.view.View;

/**
 * Represents one row in the ListView
 */
public interface Item {

    /**
     * Must return a TwoTextArrayAdapter.RowType ordinal, below getViewTypeCount().
     */
    public int getViewType();
    public View getView(LayoutInflater inflater, View convertView);
}
