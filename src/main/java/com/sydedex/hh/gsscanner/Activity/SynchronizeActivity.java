/*
 * Main synchronization screen: it shows how many packaged logs are waiting and when the last sync
 * happened, and uploads them on demand. onCreate ensures the DSPActivity instance exists and
 * builds the navigation drawer. Once permissions are granted, it also creates the HandheldDriver
 * and starts a location request when no location is known. Each onResume recounts logs and zips
 * through readScans, which also sets the sync button's state, and requests scan requirements in
 * the background when none are returned. startSynchronize uploads logs, then sends the zip
 * snapshot over FTP inside a progress dialog, and relaunches the screen afterwards.
 */
package com.sydedex.hh.gsscanner.Activity;

import Models.NavDrawerItem;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.sydedex.hh.gsscanner.R;
import com.sydedex.hh.handhelddriver.HandheldDriver;
import com.sydedex.hh.handhelddriver.HandheldMessageBuffer;
import com.sydedex.hh.utils.AlertDialogUtil;
import com.sydedex.hh.utils.AsyncTaskUtil;
import com.sydedex.hh.utils.DateUtil;
import com.sydedex.hh.utils.FtpUtil;
import com.sydedex.hh.utils.LocationUtil;
import com.sydedex.hh.utils.LogUtil;
import com.sydedex.hh.utils.NetworkUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rallaro.spectrometerdsp.DSPActivity;

public class SynchronizeActivity extends GssBaseActivity {

    private DrawerLayout mDrawerLayout;
    /**
     * The Handler is created with the activity on the main thread, so runnables posted by
     * handlerToast run on the UI thread.
     */
    Handler handler = new Handler();
    /**
     * While true, onBackPressed ignores the back key. It starts as false.
     */
    boolean isUploading = false;
    /**
     * Count of packaged logs whose orderId does not start with "partial". readScans sets it, and
     * it controls whether the sync button is enabled.
     */
    int logCount = 0;

    private ListView lstDrawer;
    private ActionBarDrawerToggle mDrawerToggle;
    private TypedArray navMenuIcons;
    private String[] navMenuTitles;
    /**
     * Zip snapshot taken by readScans. After a successful FTP batch, exactly these files are
     * deleted.
     */
    private File[] orderFiles;

    /**
     * Pairs each menu title with the icon at the same index of the typed array. getResourceId
     * falls back to 0 when that index holds no resource.
     */
    class DrawerListAdapter extends BaseAdapter {

        List<NavDrawerItem> list = new ArrayList<>();

        public DrawerListAdapter(String[] menuList, TypedArray icons) {
            // The title array sets the length, so the icon array needs at least as many entries
            // for every title to get its icon.
            for (int i = 0; i < menuList.length; i++) {
                list.add(new NavDrawerItem(menuList[i], icons.getResourceId(i, 0)));
            }
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // A recycled row from the ListView is reused, and nav_drawer_list_item is inflated
            // only for new rows. The icon and title are rebound either way, so reused rows never
            // keep another item's data.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater)
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.nav_drawer_list_item, null);
            }

            ImageView imgIcon = (ImageView) v.findViewById(R.id.icon);
            TextView txtTitle = (TextView) v.findViewById(R.id.title);

            imgIcon.setImageResource(list.get(position).getIcon());
            txtTitle.setText(list.get(position).getTitle());

            return v;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syncronize);

        // DSPActivity is constructed only when its instance field is null. It gets the application
        // context, which outlives this activity.
        if (DSPActivity.instance == null) {
            new DSPActivity(this.getApplicationContext());
        }


        // Titles and icons are loaded before setupDrawer is called, and lstDrawer must be assigned
        // before that call.
        this.navMenuTitles = this.getResources().getStringArray(R.array.nav_drawer_menu_array_for_gss);
        this.navMenuIcons = this.getResources().obtainTypedArray(R.array.nav_drawer_icons_array_for_gss);
        lstDrawer = (ListView) findViewById(R.id.lstDrawer);
        setupDrawer(navMenuTitles, navMenuIcons);

        ((TextView) findViewById(R.id.txtSampleNumber)).setOnTouchListener(consumeTouchListener);
        ((TextView) findViewById(R.id.txtDateTime)).setOnTouchListener(consumeTouchListener);

        ((TextView) findViewById(R.id.txtDateTime)).setText(getLastSyncDateTime());

        // When the permission check fails, it is called once more, and the driver and location
        // setup are skipped for this onCreate.
        if (!checkPermissions()) {
            checkPermissions();
        } else {
            // HandheldDriver is constructed only when its instance field is null, using the
            // application context and the BLE setting as read at this moment.
            if (HandheldDriver.instance == null) {
                new HandheldDriver(getApplicationContext(), isBleModeEnabled());
            }

            if (LocationUtil.getLastLocation() == null) {
                LocationUtil.startGetLocation(this, 1, null);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recounting on every resume keeps the sample count and the sync button in step with logs
        // packaged while this screen was in the background.
        readScans();

        // An empty result from getSampleScanRequirements(false) triggers
        // getSampleScanRequirements(true), handed to THREAD_POOL_EXECUTOR through AsyncTaskUtil.
        // Its result is not used here.
        if (getSampleScanRequirements(false).size() == 0) {
            Log.d("GssBaseActivity", "Try to get scan requirements.");
            AsyncTaskUtil.runAsyncTask(AsyncTask.THREAD_POOL_EXECUTOR, new AsyncTaskUtil.IAsyncTaskSimpleJob() {
                @Override
                public void doWork() {
                    getSampleScanRequirements(true);
                }
            });
        }
    }

    public void readScans() {
        orderFiles = LogUtil.getOrCreateFolder("zipFolder").listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().toLowerCase().endsWith(".zip");
            }
        });
        int count = 0;
        for (HandheldMessageBuffer.LogPackage lp : HandheldMessageBuffer.getPackagedLogs()) {
            if (!lp.orderId.startsWith("partial")) {
                count++;
            }
        }
        this.logCount = count;
        ((TextView) findViewById(R.id.txtSampleNumber)).setText(logCount + "");
        // With zero countable logs the button is disabled and greyed out. For example, a single
        // package "partial-7" gives a count of 0 and a disabled button.
        setBtnSynchronizeEnabled(this.logCount > 0);
    }

    /**
     * Returns an empty string when the stored time is zero or negative, so the label stays blank
     * instead of showing the 1970 epoch date.
     */
    public String getLastSyncDateTime() {
        long lastSyncTime = getLastSyncTime();
        String str = "";
        if (lastSyncTime > 0) {
            str = DateUtil.toDateTimeString(new Date(lastSyncTime));
        }
        return str;
    }

    /**
     * Delegates to the base activity's updateLastSyncTime. The success action calls this method.
     */
    protected void setLastSyncTime() {
        updateLastSyncTime();
    }

    /**
     * Exceptions from starting ScanBarcodeActivity are only printed, and the user stays on this
     * screen.
     */
    public void btnStartScan_click(View v) {
        try {
            startActivity(new Intent(this, ScanBarcodeActivity.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        if (!isUploading) {
            super.onBackPressed();
        }
    }

    /**
     * Takes a View so it can serve as a layout click handler. The button is disabled and
     * txtProgress is shown before the dialog starts. This method resets neither; the completion
     * and error messages relaunch the screen instead.
     */
    public void startSynchronize(View v) {
        if (NetworkUtil.isNetworkConnected(this)) {
            setBtnSynchronizeEnabled(false);
            ((TextView) findViewById(R.id.txtProgress)).setVisibility(View.VISIBLE);
            AlertDialogUtil.runInProgressDialog(this, "", this.getString(R.string.dialog_uploading), new AlertDialogUtil.IAlertDialogAction() {
                @Override
                public void run() {
                    try {
                        uploadLogs();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        handlerToast(getString(R.string.message_ftp_upload_error) + "\n" + ex.getMessage());
                        throw new RuntimeException(ex.getMessage(), ex);
                    }
                    FtpUtil ftpUtil = new FtpUtil(SynchronizeActivity.this, SynchronizeActivity.this.getString(R.string.url_gsl_ftp), SynchronizeActivity.this.getString(R.string.url_gsl_ftp_user), SynchronizeActivity.this.getString(R.string.url_gsl_ftp_pass));
                    // uploadFiles reports one boolean for the whole batch, and a true result
                    // deletes every file in the snapshot.
                    if (ftpUtil.uploadFiles(orderFiles)) {
                        for (File file : orderFiles) {
                            try {
                                // File.delete returns false instead of throwing when it fails, so
                                // an undeleted zip stays in zipFolder and is counted again by
                                // readScans.
                                file.delete();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else {
                        handlerToast(getString(R.string.message_ftp_upload_error));
                        // The "FTP" message of this exception is what the error action appends to
                        // its text.
                        throw new IllegalStateException("FTP");
                    }
                }
            }, new AlertDialogUtil.IAlertDialogAction() {
                @Override
                public void run() {
                    // Runs only when the upload action ended without throwing; a failed step
                    // throws, so the error action below runs instead.
                    setLastSyncTime();
                    AlertDialogUtil.showMessage(SynchronizeActivity.this, getString(R.string.message_transfer_complete), SynchronizeActivity.this.getString(R.string.app_name), new AlertDialogUtil.IAlertDialogAction() {
                        @Override
                        public void run() {
                            // Starting this activity's own intent again takes the screen through
                            // onResume, so readScans recomputes the count and the button state.
                            startActivity(getIntent());
                        }
                    });
                }
            }, new AlertDialogUtil.IAlertDialogErrorAction() {
                @Override
                public void run(Exception ex) {
                    // The exception message follows the error text with no separator. Dismissing
                    // the message also relaunches the screen, so the button state is recomputed
                    // after a failure too.
                    AlertDialogUtil.showMessage(SynchronizeActivity.this, getString(R.string.message_ftp_upload_error) + ex.getMessage(), SynchronizeActivity.this.getString(R.string.app_name), new AlertDialogUtil.IAlertDialogAction() {
                        @Override
                        public void run() {
                            startActivity(getIntent());
                        }
                    });
                }
            });
        } else {
            Toast.makeText(getApplicationContext(), R.string.no_internet_connection, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts the toast through handler so that the upload action can call it from any thread.
     */
    protected void handlerToast(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SynchronizeActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Text color and enabled state change together, so a disabled button also looks inactive.
     */
    protected void setBtnSynchronizeEnabled(boolean enabled) {
        ((Button) findViewById(R.id.btnSynchronize)).setTextColor(getResources().getColor(enabled ? R.color.general_white_background : R.color.abc_secondary_text_material_light));
        ((Button) findViewById(R.id.btnSynchronize)).setEnabled(enabled);
    }

    // Consumes all touch events on the views it is attached to
    private View.OnTouchListener consumeTouchListener =new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true marks every event as handled, so these text views get no default
            // touch handling such as focus or text selection.
            return true;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings menu item is consumed with no action. Any other item goes to the
        // superclass.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * lstDrawer must be assigned before this is called, and its parent must be a DrawerLayout. It
     * rebuilds the titles from resources and ignores that parameter.
     */
    public void setupDrawer(String[] navMenuTitles, TypedArray navMenuIcons) {
        // Drawer

        mDrawerLayout = (DrawerLayout) lstDrawer.getParent();

        lstDrawer.setAdapter(new DrawerListAdapter(this.getResources().getStringArray(R.array.nav_drawer_menu_array_for_gss), navMenuIcons));
        // List item click listener
        lstDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ListView click positions include the header added below, so the header is
                // position 0 and menu entry i sits at position i + 1. Positions 2 to 5 therefore
                // map to menu entries 1 to 4. The header, the first entry and the footer only
                // close the drawer.
                if (position == 2) {
                    Intent i = new Intent(SynchronizeActivity.this, ScanBarcodeActivity.class);
                    startActivity(i);
                } else if (position == 3) {
                    Intent i = new Intent(SynchronizeActivity.this, DeviceSelectionActivity.class);
                    startActivity(i);
                } else if (position == 4) {
                    Intent i = new Intent(SynchronizeActivity.this, GeneralSettingsActivity.class);
                    startActivity(i);
                } else if (position == 5) {
                    // Logs out, then starts LoginActivity with CLEAR_TOP and NEW_TASK, which
                    // removes activities above an existing LoginActivity in the task. finish
                    // closes this screen too.
                    logOut();
                    Intent intent = new Intent(SynchronizeActivity.this, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
                // Runs after every branch, including those that start another activity or finish
                // this one.
                mDrawerLayout.closeDrawers();
            }
        });

        View headerView = this.getLayoutInflater().inflate(R.layout.nav_drawer_header, null);
        View footerView = this.getLayoutInflater().inflate(R.layout.nav_drawer_footer, null);

        TextView txtUserName = (TextView) headerView.findViewById(R.id.txtUserName);
        TextView txtApplicationVersion = (TextView) footerView.findViewById(R.id.txtApplicationVersion);

        txtUserName.setText(this.getUserName());

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String.valueOf(pInfo.versionCode);
            // Produces text such as "version: 2.1 (21)" from versionName and versionCode. On
            // NameNotFoundException the footer keeps its layout text.
            txtApplicationVersion.setText(String.format("version: %s (%s)", pInfo.versionName, pInfo.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The header occupies position 0 of the list, which is why the click listener's positions
        // are offset by one from the menu array indexes.
        lstDrawer.addHeaderView(headerView);
        lstDrawer.addFooterView(footerView);
    }

    /**
     * Launches this screen from the given Context. No NEW_TASK flag is added, so callers should
     * pass an Activity context.
     */
    public static void show(Context c) {
        Intent intent = new Intent(c, SynchronizeActivity.class);
        c.startActivity(intent);
    }
}
