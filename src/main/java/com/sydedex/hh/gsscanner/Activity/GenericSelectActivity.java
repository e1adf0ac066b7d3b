/*
 * Shows a titled list of strings passed in the intent and returns the tapped string to the caller.
 * It reads it back as the "selected" extra with RESULT_OK. show() launches it for a result,
 * passing requestCode, title and dataArr as extras. If the title is empty, the layout's own title
 * text is left as it is.
 */
package com.sydedex.hh.gsscanner.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sydedex.hh.gsscanner.R;

public class GenericSelectActivity extends GssBaseActivity {
    public static final String TAG = "GenericSelectActivity";
    ListView listView;
    ArrayAdapter<String> adapter;
    String[] dataArr;
    String title;
    int requestCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_select);

        requestCode = getIntent().getIntExtra("requestCode", 0);
        dataArr = getIntent().getStringArrayExtra("dataArr");
        title = getIntent().getStringExtra("title");

        if (!TextUtils.isEmpty(title)) {
            TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
            txtTitle.setText(title);
        }

        listView = (ListView) findViewById(R.id.listView);
        // The adapter is backed by dataArr itself, so a click position indexes straight into that
        // array.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, dataArr);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String selected = dataArr[position];
                Intent intent = new Intent();
                intent.putExtra("selected", selected);

                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Finishes without calling setResult, so the caller receives RESULT_CANCELED and no selection.
     */
    public void btnBack_click(View v) {
        finish();
    }

    /**
     * The requestCode is passed both as an extra and to startActivityForResult, so the caller's
     * onActivityResult can tell which list answered.
     */
    public static void show(Activity context, int requestCode, String title, String[] dataArr) {
        Intent intent = new Intent(context, GenericSelectActivity.class);
        intent.putExtra("requestCode", requestCode);
        intent.putExtra("dataArr", dataArr);
        intent.putExtra("title", title);
        context.startActivityForResult(intent, requestCode);
    }
}
