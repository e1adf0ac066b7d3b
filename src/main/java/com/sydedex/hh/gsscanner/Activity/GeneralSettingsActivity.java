/*
 * Lets the user choose between classic Bluetooth and BLE for the handheld link. The list holds one
 * header and two check items, whose positions match the option constants. Tapping a mode checks it
 * alone. If it differs from the stored setting, the new mode is saved, a HandheldDriver is built
 * with it, and a message is shown. onStart re-syncs the checkmarks with the stored setting.
 */
package com.sydedex.hh.gsscanner.Activity;

import Adapter.TwoTextArrayAdapter;

import Models.CheckItem;
import Models.HighHeader;
import Models.Item;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sydedex.hh.gsscanner.R;
import com.sydedex.hh.handhelddriver.HandheldDriver;
import com.sydedex.hh.utils.AlertDialogUtil;

import java.util.ArrayList;
import java.util.List;

public class GeneralSettingsActivity extends GssBaseActivity {
    ListView list;
    final List<Item> items = new ArrayList<>();
    /**
     * These are list positions: index 0 is the header, so classic is 1 and BLE is 2. The order of
     * items.add in onCreate must match.
     */
    private static final int BT_MODE_OPTION_CLASSIC = 1;
    private static final int BT_MODE_OPTION_BLE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_settings);
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GeneralSettingsActivity.this.finish();
            }
        });

        items.add(new HighHeader(getString(R.string.label_settings_bt_mode_header)));

        items.add(new CheckItem(getString(R.string.label_settings_bt_mode_classic)));
        items.add(new CheckItem(getString(R.string.label_settings_bt_mode_ble)));

        list = (ListView) findViewById(R.id.item_list);
        TwoTextArrayAdapter adapter = new TwoTextArrayAdapter(this, items);

        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on the header at position 0 is ignored.
                if(position == BT_MODE_OPTION_CLASSIC || position == BT_MODE_OPTION_BLE) {
                    ((CheckItem) items.get(BT_MODE_OPTION_CLASSIC)).setChecked(false);
                    ((CheckItem) items.get(BT_MODE_OPTION_BLE)).setChecked(false);
                    ((CheckItem) items.get(position)).setChecked(true);

                    boolean isBleMode = isBleModeEnabled();
                    boolean bEnableBle = position == BT_MODE_OPTION_BLE;
                    // For example, if BLE is stored as on and the user taps position 1, bEnableBle
                    // is false and differs, so BLE is switched off. The driver is then built with
                    // the re-read value, false.
                    if(isBleMode != bEnableBle) {
                        setBleModeEnabled(bEnableBle);
                        new HandheldDriver(getApplicationContext(), isBleModeEnabled());
                        AlertDialogUtil.showMessage(GeneralSettingsActivity.this, getString(R.string.dialog_settings_bt_mode_content), getString(R.string.dialog_settings_bt_mode_title));
                    }
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        ((CheckItem) items.get(BT_MODE_OPTION_CLASSIC)).setChecked(!isBleModeEnabled());
        ((CheckItem) items.get(BT_MODE_OPTION_BLE)).setChecked(isBleModeEnabled());
    }

    /**
     * Starts this screen, adding the bundle's extras only when one is given.
     */
    public static void show(Bundle bundle, Context context) {
        Intent intent = new Intent(context, GeneralSettingsActivity.class);
        if (bundle != null)
            intent.putExtras(bundle);
        context.startActivity(intent);
    }
}
