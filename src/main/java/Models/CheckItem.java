package Models;

import Adapter.TwoTextArrayAdapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.sydedex.hh.gsscanner.R;

/**
 * Row with a label and a checkbox; it keeps a reference to the last checkbox it bound.
 */
public class CheckItem implements Item {

    private final String name;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;
    private CheckBox checkBox;
    /**
     * Starting state the checkbox gets when the row is bound.
     */
    boolean checkedValue = false;

    public CheckItem(String name) {
        this.name = name;
    }

    public CheckItem(String name, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        this.name = name;
        this.checkedChangeListener = onCheckedChangeListener;
    }

    @Override
    public int getViewType() {
        return TwoTextArrayAdapter.RowType.CHECK_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.check_item, null);
        } else {
            view = convertView;
        }

        TextView nameText = (TextView) view.findViewById(R.id.text);
        // A redraw keeps the state the previously bound checkbox had reached.
        if (checkBox != null) {
            checkedValue = checkBox.isChecked();
        }
        checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        nameText.setText(name);

        // Without a listener the box can't be toggled by clicking and only shows the stored state.
        if (checkedChangeListener != null) {
            checkBox.setOnCheckedChangeListener(checkedChangeListener);
        } else {
            checkBox.setClickable(false);
        }

        // Runs after the listener is attached, so the listener fires if the state changes here.
        checkBox.setChecked(checkedValue);
        return view;
    }

    /**
     * Before a view exists, the value is stored and applied at the next getView(); after that it
     * goes straight to the checkbox, and the next getView() takes it from there.
     */
    public void setChecked(boolean isChecked) {
        if (checkBox != null) {
            checkBox.setChecked(isChecked);
        } else {
            checkedValue = isChecked;
        }
    }

    /**
     * this method is not safe, will return false if checkBox is not setup yet, so only rely on it
     * once the view has been created, e.g. to wire event listeners
     *
     * @return isChecked - if checkBox isn't setup, will return false
     */
    public boolean isChecked() {
        if (checkBox != null) {
            return checkBox.isChecked();
        } else
            return false;
    }

    public void setCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }

    /**
     * Lets a shared listener tell which row a checkbox event came from; always false before the
     * row is bound.
     */
    public boolean isMyCheckbox(CheckBox checkBox) {
        return this.checkBox != null && this.checkBox.equals(checkBox);
    }
}
