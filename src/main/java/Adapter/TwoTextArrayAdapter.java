/*
 * Feeds a ListView with mixed Item rows, where each Item reports its own row type and builds its
 * own row view, so the adapter only hands each position to its item. The constructor keeps a
 * separate copy of the initial items, and filter() rebuilds the shown list from that copy by a
 * case-insensitive substring match on each item's toString(), or restores every item when the
 * query is empty.
 */
package Adapter;

import Models.Item;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

public class TwoTextArrayAdapter extends ArrayAdapter<Item> implements Filterable {

    // The object inflates the layout for the items in the ListView
    private LayoutInflater mInflater;
    List<Item> originalItems;

    boolean isFiltering = false;

    public static final String TAG = "TwoTextArrayAdapter";

    public TwoTextArrayAdapter(Context context, List<Item> items) {

        super(context, 0, items);
        // clear() in filter() empties the list the adapter shows, so this copy is what lets later
        // filters match against, or restore, the full set.
        this.originalItems = new ArrayList<Item>();
        this.originalItems.addAll(items);
        mInflater = LayoutInflater.from(context);
    }


    /**
     * The count must exceed every value getItemViewType returns; items return RowType ordinals, so
     * the 19 enum constants give types 0 to 18.
     */
    @Override
    public int getViewTypeCount() {
        // returns the number of elements the RowType enum
        return RowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // get the current item we are interested in
        Item item = getItem(position);
        // returns the ordinal (position) in the enum
        return item.getViewType();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = getItem(position);
        // Null is passed for convertView, so each call has the item inflate a fresh row.
        return item.getView(mInflater, null);
    }

    // Define constants that will allow us to choose the correct
    // layout when inflating the view.
    public static enum RowType {
        LIST_ITEM,
        HEADER_ITEM,
        CLIENT_ITEM,
        CLIENT_FIELD_ITEM,
        INFO_ITEM,
        HIGH_HEADER_ITEM,
        CHECK_ITEM,
        SWITCH_ITEM,
        LOCATION_SELECT,
        IMAGE_LIST,
        FIELD_ITEM,
        NOTIFICATION_ITEM,
        GENERAL_INFO_ITEM,
        SOIL_STATUS_ITEM,
        FIELD_STATUS_ITEM,
        LIME_STATUS_ITEM,
        SOIL_WORKABILITY_STATUS_ITEM,
        FEED_REPORT_ITEM,
        GENERIC_LIST_ITEM
    }

    public void filter(String charText) {

        isFiltering = true;
        clear();
        if (TextUtils.isEmpty(charText)) {
            addAll(originalItems);
        } else {
            for (Item item : originalItems) {
                // A query of "FIELD" keeps an item whose toString() is "North field", since both
                // sides are lowercased first.
                if (item.toString().toLowerCase().contains(charText.toLowerCase())) {
                    add(item);
                }
            }
        }
        Log.d(TAG, String.format("Filtered for \"%s\", got %d results. First one is %s",
                charText, getCount(), getCount() == 0 ? "N/A" : getItem(0).toString()));
        notifyDataSetChanged();
        isFiltering = false;
    }
}
