/*
 * Shows the signed-in user, the last sync time and the app version, and offers buttons that open
 * general settings, password change or a help page, upload pending logs, or log out. onPostResume
 * calls readScans, which snapshots the zip files in zipFolder into orderFiles and counts the
 * packaged logs into logCount. The sync and logout handlers read both values. startSynchronize
 * runs uploadLogs and then sends the snapshotted zips over FTP inside a progress dialog, and
 * records the sync time only on success. Logging out while logs are pending first offers to
 * synchronize.
 */
package com.sydedex.hh.gsscanner.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sydedex.hh.gsscanner.R;
import com.sydedex.hh.handhelddriver.HandheldMessageBuffer;
import com.sydedex.hh.utils.AlertDialogUtil;
import com.sydedex.hh.utils.DateUtil;
import com.sydedex.hh.utils.FtpUtil;
import com.sydedex.hh.utils.Log4JWrapper;
import com.sydedex.hh.utils.LogUtil;
import com.sydedex.hh.utils.NetworkUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;

public class SettingsActivity extends GssBaseActivity {

    TextView name;
    Button btnChangePassword;
    Button btnHelp;
    Button btnSendLog;
    Button btnGeneralSettings;
    Button btnStartSync;
    Button logout;
    TextView txtLastSyncTime;
    /**
     * Zip files found in zipFolder at the last readScans. startSynchronize uploads and deletes
     * exactly this snapshot, so zips written after that resume wait for a later sync.
     */
    private File[] orderFiles;
    /**
     * Number of packaged logs whose orderId does not start with "partial", counted at the last
     * resume. It stays zero until readScans first runs, and both the sync and logout handlers
     * branch on it.
     */
    int logCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        btnChangePassword = (Button) findViewById(R.id.btnChangePassword);
        btnHelp = (Button)findViewById(R.id.btnHelp);
        btnSendLog = (Button)findViewById(R.id.btnSendLog);
        btnGeneralSettings = (Button) findViewById(R.id.btnGeneralSettings);
        btnStartSync = (Button) findViewById(R.id.btnStartSync);
        logout = (Button) findViewById(R.id.logout);
        txtLastSyncTime = (TextView) findViewById(R.id.txtLastSyncTime);
        name=(TextView)findViewById(R.id.name);
        // The label is set only here in onCreate, so a sync completed on this screen leaves the
        // old time shown until the activity is created again.
        long lastSyncTime = getLastSyncTime();
        txtLastSyncTime.setText((getString(R.string.label_last_sync_time)) + DateUtil.toDateTimeString(new Date(lastSyncTime)));
        name.setText(getUserName());
        btnGeneralSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GeneralSettingsActivity.show(null, SettingsActivity.this);
            }
        });

        btnChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangePasswordActiviy.show(null, SettingsActivity.this);
            }
        });

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnStartSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // logCount comes from the last onPostResume, so this click sees pending logs as
                // they were when the screen last resumed. With none, only an informational message
                // appears.
                if (logCount > 0) {
                    startSynchronize();
                } else {
                    AlertDialogUtil.showMessage(SettingsActivity.this, "", getString(R.string.label_no_synchronization));
                }
            }
        });

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (logCount > 0) {
                    // With pending logs the dialog gets two actions: the first starts a sync and
                    // stays on this screen, and the second logs out without uploading anything.
                    AlertDialogUtil.showDialog(SettingsActivity.this, getString(R.string.dialog_sync_before_login), "", new AlertDialogUtil.IAlertDialogAction() {
                        @Override
                        public void run() {
                            startSynchronize();
                        }
                    }, new AlertDialogUtil.IAlertDialogAction() {
                        @Override
                        public void run() {
                            // logOut runs before the login screen starts. CLEAR_TOP with NEW_TASK
                            // removes activities above an existing LoginActivity in the task, and
                            // finish closes this screen as well.
                            logOut();
                            Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        }
                    });
                } else {
                    // Without pending logs a plain confirmation is shown, and no action is passed
                    // for the second choice.
                    AlertDialogUtil.showDialog(SettingsActivity.this, getString(R.string.dialog_logout_warning_text), getString(R.string.dialog_logout_warning_title),
                            new AlertDialogUtil.IAlertDialogAction() {
                                @Override
                                public void run() {
                                    logOut();
                                    Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    finish();
                                }
                            }, null);
                }
            }
        });

        findViewById(R.id.btnHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_VIEW lets the system choose an app, usually a browser, to open the help
                // URL.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://helpdesk.example"));
                startActivity(i);
            }
        });

        TextView txtAgro = (TextView) findViewById(R.id.textView2agro);
        TextView txtPowered = (TextView) findViewById(R.id.textViewPowered);
        TextView txtAppName = (TextView) findViewById(R.id.textViewAppName);

        txtAgro.setText("Powered By");

        try {
            // Looks up this app's own package to build the version text; for example, versionName
            // 2.1 and versionCode 21 give "Version 2.1 (21)". On NameNotFoundException the
            // app-name and version views keep their layout text, while txtAgro has already been
            // set above.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            txtAppName.setText("Lab App");
            txtPowered.setText("Version " + String.format("%s (%s)", pInfo.versionName,
                    pInfo.versionCode));
            Log4JWrapper.Log.d(this.getClass().getName(), String.format("version: %s (%s)", pInfo.versionName,
                    pInfo.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Launches this screen from the given Context. No NEW_TASK flag is added, so callers should
     * pass an Activity context.
     */
    public static void show(Context c) {
        Intent intent = new Intent(c, SettingsActivity.class);
        c.startActivity(intent);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Rescanning on every resume keeps orderFiles and logCount current after the user returns
        // from other screens.
        readScans();
    }

    public void readScans() {
        // Only names ending in .zip, compared case-insensitively, are kept, so "A.ZIP" is included
        // and "a.zip.tmp" is not.
        orderFiles = LogUtil.getOrCreateFolder("zipFolder").listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().toLowerCase().endsWith(".zip");
            }
        });
        int count = 0;
        for (HandheldMessageBuffer.LogPackage lp : HandheldMessageBuffer.getPackagedLogs()) {
            // Packages whose orderId starts with "partial" are left out. For example, orderIds
            // "123", "partial-123" and "456" give logCount 2.
            if (!lp.orderId.startsWith("partial")) {
                count++;
            }
        }
        logCount = count;
    }

    public void startSynchronize() {
        // The network check happens once, before the dialog. With no connection only a long toast
        // is shown and nothing is uploaded.
        if (NetworkUtil.isNetworkConnected(this)) {
            AlertDialogUtil.runInProgressDialog(this, "", this.getString(R.string.dialog_uploading),
                    new AlertDialogUtil.IAlertDialogAction() {
                        @Override
                        public void run() {
                            try {
                                uploadLogs();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                handlerToast(getString(R.string.message_ftp_upload_error) + "\n" + ex.getMessage());
                                // If uploadLogs throws, the FTP step is skipped, so the zips stay
                                // on disk for the next attempt, and the error action runs.
                                throw new RuntimeException(ex.getMessage(), ex);
                            }
                            // Host, user and password come from string resources. uploadFiles
                            // returns a single boolean for the whole array, and one true result
                            // deletes every file in the snapshot.
                            FtpUtil ftpUtil = new FtpUtil(SettingsActivity.this, SettingsActivity.this.getString(R.string.url_gsl_ftp), SettingsActivity.this.getString(R.string.url_gsl_ftp_user), SettingsActivity.this.getString(R.string.url_gsl_ftp_pass));
                            if (ftpUtil.uploadFiles(orderFiles)) {
                                for (File file : orderFiles) {
                                    try {
                                        // File.delete reports failure by returning false rather
                                        // than throwing, so a zip that could not be removed stays
                                        // in zipFolder and is found again by the next readScans.
                                        file.delete();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            } else {
                                handlerToast(getString(R.string.message_ftp_upload_error));
                                // The toast is posted separately through the handler, and this
                                // exception carries "FTP" as the message that the error action
                                // appends to its text.
                                throw new IllegalStateException("FTP");
                            }
                        }
                    },
                    new AlertDialogUtil.IAlertDialogAction() {
                        @Override
                        public void run() {
                            // Written only when uploadLogs and the FTP step both succeeded; a
                            // failure throws, so the error action runs instead.
                            updateLastSyncTime();
                            AlertDialogUtil.showMessage(SettingsActivity.this, getString(R.string.message_transfer_complete), SettingsActivity.this.getString(R.string.app_name), new AlertDialogUtil.IAlertDialogAction() {
                                @Override
                                public void run() {
                                }
                            });
                        }
                    },
                    new AlertDialogUtil.IAlertDialogErrorAction() {
                        @Override
                        public void run(Exception ex) {
                            // The exception message is appended directly after the error text,
                            // with no separator in between.
                            AlertDialogUtil.showMessage(SettingsActivity.this, getString(R.string.message_ftp_upload_error) + ex.getMessage(), SettingsActivity.this.getString(R.string.app_name), new AlertDialogUtil.IAlertDialogAction() {
                                @Override
                                public void run() {

                                }
                            });
                        }
                    });
        } else {
            Toast.makeText(getApplicationContext(), R.string.no_internet_connection, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posting through handler lets the upload action show a toast even when it runs off the UI
     * thread. handler is not declared in this class, so it is inherited.
     */
    protected void handlerToast(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SettingsActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
