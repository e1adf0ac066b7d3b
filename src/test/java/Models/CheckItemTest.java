/*
 * Checks that a CheckItem's row always shows the item's current checked state. The state can be
 * set through setChecked or through a click on a drawn box, and each later getView call must
 * reflect it.
 */
package Models;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.sydedex.hh.gsscanner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckItemTest {

    @Test
    public void aRedrawnRowKeepsTheStateSetAfterBinding() {
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        CheckItem item = new CheckItem("BLE", (box, checked) -> { });
        item.setChecked(true);
        // The first row is drawn while the item is checked, so the second row must show the change
        // made after that.
        item.getView(inflater, null);
        item.setChecked(false);
        View again = item.getView(inflater, null);
        assertFalse(((CheckBox) again.findViewById(R.id.checkbox)).isChecked());

        ((CheckBox) again.findViewById(R.id.checkbox)).performClick();
        // The click on the second row's box reached the item itself, since the third row draws it
        // checked.
        View third = item.getView(inflater, null);
        assertTrue(((CheckBox) third.findViewById(R.id.checkbox)).isChecked());
    }
}
