/*
 * Runs the home screen after login. It wires buttons to settings, device pairing and scanning,
 * shows the paired device name, and counts the logs still waiting to be synchronized. Each
 * onResume calls readScans, which refreshes two pieces of shared state: orderFiles and logCount.
 * startSynchronize reads that state and uploads the zip files over FTP inside a progress dialog.
 * Logout first offers to synchronize when logs are pending.
 */
package com.sydedex.hh.gsscanner.Activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sydedex.hh.gsscanner.R;
import com.sydedex.hh.handhelddriver.HandheldMessageBuffer;
import com.sydedex.hh.utils.AlertDialogUtil;
import com.sydedex.hh.utils.AsyncTaskUtil;
import com.sydedex.hh.utils.FtpUtil;
import com.sydedex.hh.utils.LogUtil;
import com.sydedex.hh.utils.NetworkUtil;

import java.io.File;
import java.io.FileFilter;

public class HomeActivity extends GssBaseActivity {
  Button btnSync;
  TextView txtWaitingOrder;
  TextView txtPairedDevice;
  Button logout;
  /**
   * Number of in-memory packaged logs whose orderId does not start with "partial", as counted by
   * readScans. The sync and logout buttons branch on it.
   */
  int logCount = 0;
  /**
   * Zip files captured by the last readScans call. startSynchronize uploads these and then deletes
   * them, so it sees exactly the files listed at the last resume.
   */
  private File[] orderFiles;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_home);
    Button btnGeneralSettings = (Button) findViewById(R.id.imgGeneralSettings);
    Button btnPairDevice = (Button) findViewById(R.id.imgPairDevice);
    Button btnStartScan = (Button) findViewById(R.id.imgStartScan);
    btnSync = (Button) findViewById(R.id.btnSync);
    txtWaitingOrder = (TextView) findViewById(R.id.txtWaitingOrder);
    logout = (Button) findViewById(R.id.logout);
    txtPairedDevice = (TextView) findViewById(R.id.txtPairedDevice);

    // logCount still holds its initial 0 here, so this always shows the no-synchronization label
    // until onResume recounts.
    txtWaitingOrder.setText(logCount > 0
        ? String.format(getString(R.string.samples_to_sync), logCount)
        : getString(R.string.label_no_synchronization));

    btnGeneralSettings.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SettingsActivity.show(HomeActivity.this);
      }
    });
    btnPairDevice.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        PairDeviceActivity.show(HomeActivity.this);
      }
    });
    btnStartScan.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ScanBarcodeActivity.show(HomeActivity.this);
      }
    });
    btnSync.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Only in-memory packages are counted, so this gate ignores how many zip files orderFiles
        // holds.
        if (logCount > 0) {
          startSynchronize();
        } else {
          AlertDialogUtil.showMessage(HomeActivity.this, "", getString(R.string.label_no_synchronization));
        }
      }
    });
    logout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (logCount > 0) {
          // One action synchronizes before anything else happens. The other action logs out
          // without uploading and returns to the login screen.
          AlertDialogUtil.showDialog(HomeActivity.this,
              getString(R.string.dialog_sync_before_login),
              "",
              new AlertDialogUtil.IAlertDialogAction() {
                @Override
                public void run() {
                  startSynchronize();
                }
              },
              new AlertDialogUtil.IAlertDialogAction() {
                @Override
                public void run() {
                  logOut();
                  Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                  // finish() removes this screen, so going back from the login screen does not
                  // return to a logged-out home screen.
                  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                  startActivity(intent);
                  finish();
                }
              }
          );
        } else {
          AlertDialogUtil.showDialog(HomeActivity.this,
              getString(R.string.dialog_logout_warning_text),
              getString(R.string.dialog_logout_warning_title),
              new AlertDialogUtil.IAlertDialogAction() {
                @Override
                public void run() {
                  logOut();
                  Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                  startActivity(intent);
                  finish();
                }
              },
              null
          );
        }
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Must run before the label update below and before any sync, because both read the logCount
    // and orderFiles it sets.
    readScans();
    if (!TextUtils.isEmpty(getDeviceName())) {
      txtPairedDevice.setText(getString(R.string.label_paired_device) + "  " + getDeviceName());
      txtPairedDevice.setTextColor(getResources().getColor(R.color.blue));
    }
    // When the call with false returns an empty collection, the call with true runs on
    // AsyncTask.THREAD_POOL_EXECUTOR so the UI thread is not blocked.
    if (getSampleScanRequirements(false).size() == 0) {
      Log.d("GssBaseActivity", "Try to get scan requirements.");
      AsyncTaskUtil.runAsyncTask(AsyncTask.THREAD_POOL_EXECUTOR, new AsyncTaskUtil.IAsyncTaskSimpleJob() {
        @Override
        public void doWork() {
          //Load requirements
          getSampleScanRequirements(true);
        }
      });
    }
    txtWaitingOrder.setText(logCount > 0
        ? String.format(getString(R.string.samples_to_sync), logCount)
        : getString(R.string.label_no_synchronization));
  }

  public void readScans() {
    // Get all zip files from drive;
    orderFiles = LogUtil.getOrCreateFolder("zipFolder").listFiles(new FileFilter() {
      public boolean accept(File file) {
        return file.getName()
            .toLowerCase()
            .endsWith(".zip");
      }
    });
    // And get remaining logs from memory
    int count = 0;
    for (HandheldMessageBuffer.LogPackage logPackage : HandheldMessageBuffer.getPackagedLogs()) {
      // Example: three packaged logs with orderIds "partial1", "A7" and "B9" give a count of 2.
      if (!logPackage.orderId.startsWith("partial")) {
        count++;
      }
    }
    logCount = count;
  }

  /**
   * Without a network connection only a toast is shown. Otherwise the work action runs in a
   * progress dialog. An exception it throws leads to the error action, and a normal return leads
   * to the completion action.
   */
  public void startSynchronize() {
    if (NetworkUtil.isNetworkConnected(HomeActivity.this)) {
      AlertDialogUtil.runInProgressDialog(
          HomeActivity.this,
          "", getString(R.string.dialog_uploading),
          new AlertDialogUtil.IAlertDialogAction() {
            @Override
            public void run() {
              try {
                uploadLogs();
              } catch (Exception ex) {
                ex.printStackTrace();
                // Rethrown, so the error action runs instead of the completion action.
                handlerToast(getString(R.string.message_ftp_upload_error) +
                    "\n" + ex.getMessage());
                throw new RuntimeException(ex.getMessage(), ex);
              }
              boolean isFtpTransferSuccessful;
              // The FTP host, user and password all come from string resources.
              FtpUtil ftpUtil = new FtpUtil(
                  HomeActivity.this,
                  getString(R.string.url_gsl_ftp),
                  getString(R.string.url_gsl_ftp_user),
                  getString(R.string.url_gsl_ftp_pass));
              isFtpTransferSuccessful =
                  ftpUtil.uploadFiles(orderFiles);
              // Zip files are deleted only after the whole FTP transfer reports success, so a
              // failed upload keeps them for the next sync and is reported by the error action.
              if (!isFtpTransferSuccessful) {
                handlerToast(getString(R.string.message_ftp_upload_error));
                throw new IllegalStateException("FTP");
              }

              // Cleaning zip files
              for (File orderFile : orderFiles) {
                try {
                  // File.delete reports failure through its boolean result rather than an
                  // exception. A file left undeleted is listed again by the next readScans.
                  orderFile.delete();
                } catch (Exception ex) {
                  ex.printStackTrace();
                }
              }
            }
          },
          new AlertDialogUtil.IAlertDialogAction() {
            @Override
            public void run() {
              // Reached only when the work action returned normally, so the last sync time is
              // recorded only after the upload and the cleanup.
              updateLastSyncTime();
              AlertDialogUtil.showMessage(HomeActivity.this,
                  getString(R.string.message_transfer_complete),
                  getString(R.string.app_name),
                  new AlertDialogUtil.IAlertDialogAction() {
                    @Override
                    public void run() {
                      // Reopens this screen with its own launch intent, so onResume recounts logs
                      // and files after the upload.
                      startActivity(getIntent());
                    }
                  });
            }
          },
          new AlertDialogUtil.IAlertDialogErrorAction() {
            @Override
            public void run(Exception err) {
              // The exception message is appended directly to the error text. An FTP failure ends
              // with "FTP", and an uploadLogs failure carries the original exception's message.
              AlertDialogUtil.showMessage(HomeActivity.this,
                  getString(R.string.message_ftp_upload_error)
                      + err.getMessage(),
                  getString(R.string.app_name),
                  new AlertDialogUtil.IAlertDialogAction() {
                    @Override
                    public void run() {
                      startActivity(getIntent());
                    }
                  }
              );
            }
          });
    } else {
      Toast.makeText(getApplicationContext(), R.string.no_internet_connection, Toast.LENGTH_LONG).show();
    }

  }

  // Display any message in the UI
  protected void handlerToast(final String message){
    // Posting to handler creates the Toast on the handler's thread, so the upload work can call
    // this method from whatever thread runs it.
    handler.post( new Runnable() {
      public void run() {
        Toast.makeText(HomeActivity.this, message, Toast.LENGTH_SHORT).show();
      }
    });
  }
}
