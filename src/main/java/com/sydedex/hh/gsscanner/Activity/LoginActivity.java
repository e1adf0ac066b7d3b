package com.sydedex.hh.gsscanner.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.sydedex.hh.gsscanner.R;
import com.sydedex.hh.handhelddata.net.AuthServiceClient;
import com.sydedex.hh.handhelddriver.HandheldDriver;
import com.sydedex.hh.handhelddriver.HandheldMessageBuffer;
import com.sydedex.hh.handhelddriver.HardBobValidator;
import com.sydedex.hh.utils.AlertDialogUtil;
import com.sydedex.hh.utils.Log4JWrapper;
import com.sydedex.hh.utils.LogUtil;
import com.sydedex.hh.utils.NetworkUtil;

import java.io.IOException;

import org.json.JSONException;

/**
 * Login activity class.
 * This class will do authentication using Authentication Service.
 */
public class LoginActivity extends GssBaseActivity {
  /**
   * Entry screen: authenticates against the auth service, stores the user details, and skips the
   * form when "Remember Me" was set on an earlier login.
   */
  Button btnDoLogin;
  AuthServiceClient.AuthUserDto userDto;
  boolean isGslUser;
  public static final String TAG = "LoginActivity";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
    // Set the app version for the message buffer.
    HandheldMessageBuffer.APP_VERSION = "" + getAppVersionCode();
    LogUtil.init(this);
    HardBobValidator.VALIDATIONS_ENABLED = true;
    HardBobValidator.init(isFeedApp());
    // if has active connection, disconnect them
    if (HandheldDriver.instance != null) {
      HandheldDriver.instance.disconnect();
      HandheldDriver.instance.clearCallbacks();
      HandheldDriver.instance = null;

    }
    btnDoLogin = (Button) findViewById(R.id.btnDoLogin);
    findViewById(R.id.txtPassword).setOnKeyListener(new View.OnKeyListener() {
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Pressing Enter on the password field logs in on key release. Returning false still lets
        // the field handle the key itself.
        if ((event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
          doLogin();
        }
        return false;
      }
    });
    readLoginInformation();
  }

  /**
   * Click event of the login button.
   * @param view button control
   */
  public void btnDoLogin_click(View view) {
    doLogin();
  }

  /**
   * Do login using AuthService, if it is success redirect to main activity
   */
  public void doLogin() {
    //Check permissions
    if (!checkPermissions()) {
      return;
    }

    final String strUserName = ((EditText) findViewById(R.id.txtUserName)).getText().toString();
    final String strPassword = ((EditText) findViewById(R.id.txtPassword)).getText().toString();
    // if username or password is empty
    if (TextUtils.isEmpty(strUserName) || TextUtils.isEmpty(strPassword)) {
      Toast.makeText(this, R.string.warn_username_password_required, Toast.LENGTH_LONG).show();
    } else if (strPassword.length() < getResources().getInteger(R.integer.warn_min_password_length)) {
      Toast.makeText(this, R.string.warn_warning_password_length, Toast.LENGTH_LONG).show();
    } else {
      try {
        // Check network state
        if (!NetworkUtil.isNetworkConnected(this)) {
          Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
          return;
        }

        // The button is disabled to block a second login while one is running. It is re-enabled in
        // the completion action, but not on the error path.
        btnDoLogin.setEnabled(false);
        AlertDialogUtil.runInProgressDialog(this, getString(R.string.dialog_login_authenticating), getString(R.string.label_loading), new AlertDialogUtil.IAlertDialogAction() {
          @Override
          public void run() {
            AuthServiceClient client = new AuthServiceClient(getString(R.string.url_auth_service));
            try {
              // Call Auth Service to authenticate the user.
              userDto = client.authUser(strUserName, strPassword, "", getAppId(), "", false);
            } catch (IOException e) {
              e.printStackTrace();
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        },
            // Login done
            new AlertDialogUtil.IAlertDialogAction() {
              @Override
              public void run() {
                if (userDto == null) {
                  Toast.makeText(LoginActivity.this, R.string.warn_warning_authentication_failed, Toast.LENGTH_SHORT).show();
                  Log.d(TAG, "doLogin: Login failed, userDto is null");
                } else if (!userDto.isAuthenticated()) {
                  Toast.makeText(LoginActivity.this, R.string.warn_username_password_wrong,
                      Toast.LENGTH_SHORT).show();
                } else {
                  // User details are stored before redirecting, because HomeActivity and later
                  // startups read them through the base-class accessors.
                  keepLoginInformation(userDto, ((CheckBox)findViewById(R.id.chkRememberMe)).isChecked());
                  redirectToMain(userDto.getUserId(), true);
                }
                btnDoLogin.setEnabled(true);
              }
            },
            // Login Failed
            new AlertDialogUtil.IAlertDialogErrorAction() {
              @Override
              public void run(Exception err) {
                Toast.makeText(LoginActivity.this, getString(R.string.message_login_failed) + err.getMessage(),
                    Toast.LENGTH_SHORT).show();
              }
            });
      } catch (Exception e) {
        e.printStackTrace();
      }

    }
  }

  /**
   * Store the logged in user information.
   * @param dto Logged in user information
   * @param keepLoggedIn if true, stored logged in information will be used for the next app startup
   */
  protected void keepLoginInformation(AuthServiceClient.AuthUserDto dto, boolean keepLoggedIn) {
    setUserId(dto.getUserId());
    setUserName(dto.getUserName());
    setFullName(dto.getFullName());
    setEmail(dto.getEmail());
    setPartnerId(dto.getPartnerId());
    setKeepLoggedIn(keepLoggedIn);
  }

  /**
   * Returns if the last time user logged in with "Remember Me" option or not
   *
   * @return User logged in with "Remember Me" or not
   */
  private boolean isKeptLoggedIn() {
    // Reports true only when "Remember Me" was set and both the user name and the stored user id
    // are non-empty.
    String userName = getUserName();
    String userId = getStoredUserId();
    return (getKeepLoggedIn() && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userName));
  }

  /**
   * Read login user information to it's controls
   */
  private void readLoginInformation() {
    try {
      String userName = getUserName();
      if (!TextUtils.isEmpty(userName)) {
        ((EditText) (findViewById(R.id.txtUserName))).setText(userName);
      }
      // Auto-login uses the stored credentials only if permissions are already granted; otherwise
      // the form stays open so the user can log in by hand once permissions are granted.
      if (getKeepLoggedIn() &&
          !TextUtils.isEmpty(getUserName()) && !TextUtils.isEmpty(getStoredUserId())) {
        if (checkPermissions())
          redirectToMain(getStoredUserId(), false);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Redirect to main page.
   *
   * @param userId Id of the logged in user.
   */
  private void redirectToMain(String userId, final boolean isNewLogin) {
    // userId and isNewLogin are not used; every redirect sets up logging, then opens HomeActivity
    // and finishes this activity so Back does not return to login.
    setupLogging();
    final Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
    finish();
  }

  /**
   * Set up logging level and settings of log4j library
   */
  public void setupLogging() {
    // The log path is built from external storage, the app name and "log4j.log", joined with
    // backslashes.
    Log4JWrapper.setup(Log4JWrapper.LogLevel.DEBUG, String.format("%s\\%s\\%s", Environment.getExternalStorageDirectory(), getString(R.string.app_name), "log4j.log"));
  }
}
