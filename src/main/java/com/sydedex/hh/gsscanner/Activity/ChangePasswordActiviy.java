/*
 * Screen that changes the signed-in user's password: it checks the three input fields locally,
 * then calls the auth service on a worker thread and reports the outcome in an alert. Clicking the
 * done button runs btnChangePassword_click, which shows a progress dialog and queues the service
 * call. The call's result is passed to closeDialog, which uses the handler created in onCreate to
 * get back onto the UI thread. The progress dialog stays up until the user dismisses the result
 * alert, and the screen closes only when the change succeeded.
 */
package com.sydedex.hh.gsscanner.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.sydedex.hh.gsscanner.R;
import com.sydedex.hh.handhelddata.net.AuthServiceClient;
import com.sydedex.hh.utils.AlertDialogUtil;
import com.sydedex.hh.utils.AsyncTaskUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangePasswordActiviy extends GssBaseActivity {

    //region Members
    ProgressDialog dialog;
    //endregion

    //region @Overrides
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangePasswordActiviy.this.finish();
            }
        });
        findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view argument is never read, so passing null is fine.
                btnChangePassword_click(null);
            }
        });
        // Created on the UI thread, so closeDialog's posted runnables run there even though the
        // service call finishes on a pool thread.
        handler = new Handler();
    }
    //endregion

    //region Control Events
    public void btnChangePassword_click(View v) {
        // With no network, no fields are validated and no error markers change.
        if (!isNetworkAvailable()) {
            Toast.makeText(this, R.string.message_internet_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        final EditText txtOldPassword = (EditText) findViewById(R.id.txtOldPassword);
        final EditText txtNewPassword1 = (EditText) findViewById(R.id.txtNewPassword1);
        final EditText txtNewPassword2 = (EditText) findViewById(R.id.txtNewPassword2);
        final TextInputLayout txtOldPasswordLayout = (TextInputLayout) findViewById(R.id.txtOldPasswordLayout);
        final TextInputLayout txtNewPassword1Layout = (TextInputLayout) findViewById(R.id.txtNewPassword1Layout);
        final TextInputLayout txtNewPassword2Layout = (TextInputLayout) findViewById(R.id.txtNewPassword2Layout);
        // Clears errors left over from an earlier attempt before the checks below set them again.
        txtOldPasswordLayout.setError(null);
        txtNewPassword1Layout.setError(null);
        txtNewPassword2Layout.setError(null);
        final String email = getEmail();
        final String oldPassword = txtOldPassword.getText().toString();
        final String newPassword1 = txtNewPassword1.getText().toString();
        final String newPassword2 = txtNewPassword2.getText().toString();
        boolean run = true;
        // The checks run in order and only the first failing group marks fields. For example, old
        // "x" with new "abc"/"abc" passes the empty and mismatch checks and stops at the length
        // check.
        if (TextUtils.isEmpty(oldPassword) ||
                TextUtils.isEmpty(newPassword1) ||
                TextUtils.isEmpty(newPassword2)) {
            run = false;
            Toast.makeText(this, R.string.message_fill_all_fields, Toast.LENGTH_SHORT).show();
            // Marks each empty field on its own, so several fields can show errors at once.
            if (TextUtils.isEmpty(oldPassword))
                txtOldPasswordLayout.setError(getString(R.string.warning_old_password));
            if (TextUtils.isEmpty(newPassword1))
                txtNewPassword1Layout.setError(getString(R.string.warning_new_password1));
            if (TextUtils.isEmpty(newPassword2))
                txtNewPassword2Layout.setError(getString(R.string.warning_new_password2));
        } else if (!newPassword1.equals(newPassword2)) {
            run = false;
            txtNewPassword1Layout.setError(getString(R.string.message_passwords_dont_match));
            txtNewPassword2Layout.setError(getString(R.string.message_passwords_dont_match));
        } else if (newPassword1.length() < 6) {
            run = false;
            txtNewPassword1Layout.setError(getString(R.string.message_password_too_short));
            txtNewPassword2Layout.setError(getString(R.string.message_password_too_short));
        } else {
            // The trailing * with matches() requires every character of the password to be in this
            // class. A password such as "abc_123" is rejected because the underscore is not in the
            // class.
            Pattern pattern = Pattern.compile("[\\s^a-z^A-Z^0-9\\?!@#\\$%&\\+\\-\\*\\/\\|\\.,;:<>]*");
            Matcher matcher = pattern.matcher(newPassword1);
            if (!matcher.matches()) {
                txtNewPassword1Layout.setError(getString(R.string.password_has_invalid_characters));
                txtNewPassword2Layout.setError(getString(R.string.password_has_invalid_characters));
                run = false;
            }
        }
        if (run) {
            dialog = AlertDialogUtil.getProgressDialog(this,
                    "",
                    getString(R.string.message_please_wait),
                    true);
            dialog.show();
            // Runs on the shared thread pool. Anything touching views from doWork has to go
            // through closeDialog's handler.
            AsyncTaskUtil.runAsyncTask(AsyncTask.THREAD_POOL_EXECUTOR, new AsyncTaskUtil.IAsyncTaskJob() {
                @Override
                public void preWork(){}
                @Override
                public void doWork() {
                    try {
                        AuthServiceClient authClient = new AuthServiceClient(getString(R.string.url_auth_service));
                        String result = authClient.changePassword(email, oldPassword, newPassword1);
                        // An empty or null result means success. Any other text is a failure
                        // reason.
                        boolean isSuccess = TextUtils.isEmpty(result);
                        String message = isSuccess ? getString(R.string.dialog_change_password_done) :
                                getString(R.string.dialog_change_password_failed) + ((result.equals("error") ? "" : ": \n" + result ));
                        // This specific server reply replaces the message with the wrong-input
                        // text.
                        if ("User not found".equals(result)) {
                            message = getString(R.string.dialog_change_password_wrong_input);
                            isSuccess = false;
                        }
                        String title = isSuccess ? getString(R.string.label_success) : getString(R.string.dialog_title_error);
                        closeDialog(message, title, isSuccess);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        closeDialog(getString(R.string.dialog_change_password_failed) + "\n" + ex.getMessage(), getString(R.string.dialog_title_error), false);
                    }
                }
                @Override
                public void postWork(){}
            });
        }
    }
    //endregion

    //region Public/Protected Methods
    public static void show(Bundle args, Context ctx) {
        // Extras from args are forwarded only when args is non-null, so callers may start the
        // screen without a bundle.
        Intent starter = new Intent(ctx, ChangePasswordActiviy.class);
        if (args != null) {
            starter.putExtras(args);
        }
        ctx.startActivity(starter);
    }
    //endregion

    //region Private Methods
    private void closeDialog(final String message, final String title, final boolean finishActivity) {
        // Called from the background job. Posting moves the alert onto the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialogUtil.showMessage(ChangePasswordActiviy.this, message, title, new AlertDialogUtil.IAlertDialogAction() {
                    @Override
                    public void run() {
                        // Runs after the user acknowledges the alert, so the progress dialog stays
                        // visible behind it until then.
                        handler.post(new Runnable() {
                            public void run() {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                // True only on success. After a failure the user stays on the form
                                // to try again.
                                if (finishActivity) {
                                    finish();
                                }
                            }
                        });
                    }
                });
            }
        });
    }
    //endregion

}
