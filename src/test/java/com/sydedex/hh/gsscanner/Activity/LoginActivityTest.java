/*
 * Exercises LoginActivity and ChangePasswordActiviy against the stubbed account service, where
 * user "tester" starts with the password secret12. The helpers build a fresh screen, type into its
 * fields and click, then wait for the answer. logIn waits until the login button is enabled again,
 * and awaitAnswer waits until a dialog that is not a progress dialog shows. opensHome consumes the
 * next started intent, so each screen can be checked with it only once. A password change is
 * verified end to end by logging in afterwards with both the new and the old password.
 */
package com.sydedex.hh.gsscanner.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.sydedex.hh.gsscanner.R;
import com.sydedex.hh.stubs.ServiceStubsRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public final ServiceStubsRule stubs = new ServiceStubsRule();

    @Before
    public void grantPermissions() {
        // Permissions are granted before any screen is built, and every test here builds one.
        Screens.grantPermissions();
    }

    /**
     * Each call builds a new LoginActivity. Any remember-me state carried between calls therefore
     * comes only from what an earlier login stored.
     */
    static LoginActivity logIn(String user, String password, boolean rememberMe) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtUserName)).setText(user);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        ((CheckBox) login.findViewById(R.id.chkRememberMe)).setChecked(rememberMe);
        login.findViewById(R.id.btnDoLogin).performClick();
        // The click's answer arrives asynchronously; the button being enabled again marks the
        // point after which the result can be read.
        Screens.await(() -> login.btnDoLogin.isEnabled());
        return login;
    }

    static boolean opensHome(LoginActivity login) {
        Intent next = shadowOf(login).getNextStartedActivity();
        // A null intent means no screen was started, which is how a refused login shows here.
        return next != null && HomeActivity.class.getName().equals(next.getComponent().getClassName());
    }

    @Test
    public void logInOpensHome() throws Exception {
        LoginActivity login = logIn("tester", "secret12", false);
        assertTrue(opensHome(login));
        assertTrue(login.isFinishing());
        // The email and partner id come from the stubbed login answer for this user, not from the
        // typed fields.
        assertEquals("tester@example.com", login.getEmail());
        assertEquals(7, login.getPartnerId());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        LoginActivity login = logIn("tester", "wrong12", false);
        // A refused login shows a toast, keeps the user on this screen and starts nothing.
        assertEquals(login.getString(R.string.warn_username_password_wrong), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void rememberMeLogsStraightInAtTheNextStart() throws Exception {
        assertTrue(opensHome(logIn("tester", "secret12", false)));
        // Without remember-me, a fresh login screen stays put. After a remembered login, the next
        // fresh screen forwards straight to Home with nothing typed.
        assertNull(shadowOf(Robolectric.buildActivity(LoginActivity.class).setup().get()).getNextStartedActivity());
        assertTrue(opensHome(logIn("tester", "secret12", true)));
        assertTrue(opensHome(Robolectric.buildActivity(LoginActivity.class).setup().get()));
    }

    static ChangePasswordActiviy changePassword(String old, String new1, String new2) {
        // The change screen works on the stored email, so the email is written into the user
        // preferences before the screen is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("gsl_user_pref", Context.MODE_PRIVATE).edit().putString("email", "tester@example.com").commit();
        ChangePasswordActiviy screen = Robolectric.buildActivity(ChangePasswordActiviy.class).setup().get();
        ((EditText) screen.findViewById(R.id.txtOldPassword)).setText(old);
        ((EditText) screen.findViewById(R.id.txtNewPassword1)).setText(new1);
        ((EditText) screen.findViewById(R.id.txtNewPassword2)).setText(new2);
        // The click starts the change. Callers then either wait with awaitAnswer or idle the main
        // looper to check the fields.
        screen.findViewById(R.id.btnDone).performClick();
        return screen;
    }

    @Test
    public void changedPasswordReplacesTheOldOne() throws Exception {
        ChangePasswordActiviy screen = changePassword("secret12", "newpass12", "newpass12");
        AlertDialog done = awaitAnswer();
        assertEquals(screen.getString(R.string.dialog_change_password_done), shadowOf(done).getMessage().toString());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirm button's handler runs through the main looper, so the looper is idled before
        // the finishing check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());

        assertTrue(opensHome(logIn("tester", "newpass12", false)));
        // After the change the old password is refused, which shows the new one replaced it rather
        // than being added.
        assertNull(shadowOf(logIn("tester", "secret12", false)).getNextStartedActivity());
    }

    static AlertDialog awaitAnswer() throws InterruptedException {
        Screens.await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void wrongOldPasswordIsRefused() throws Exception {
        ChangePasswordActiviy screen = changePassword("wrong12", "newpass12", "newpass12");
        assertEquals(screen.getString(R.string.dialog_change_password_wrong_input), shadowOf(awaitAnswer()).getMessage().toString());
        // A refused change leaves the original password working.
        assertTrue(opensHome(logIn("tester", "secret12", false)));
    }

    @Test
    public void mismatchedNewPasswordsOrOnesWithACharacterOutsideTheSetAreRefused() throws Exception {
        ChangePasswordActiviy screen = changePassword("secret12", "newpass12", "newpass13");
        // Validation errors are set on the field layouts; idling the looper lets them appear.
        shadowOf(Looper.getMainLooper()).idle();
        String mismatch = screen.getString(R.string.message_passwords_dont_match);
        assertEquals(mismatch, ((TextInputLayout) screen.findViewById(R.id.txtNewPassword2Layout)).getError().toString());

        // Both fields hold the same text, so only the character check can fail, and its error goes
        // on the first field's layout.
        screen = changePassword("secret12", "M\u00e4ngo\u00a777", "M\u00e4ngo\u00a777");
        shadowOf(Looper.getMainLooper()).idle();
        String invalid = screen.getString(R.string.password_has_invalid_characters);
        assertEquals(invalid, ((TextInputLayout) screen.findViewById(R.id.txtNewPassword1Layout)).getError().toString());
        // Neither refusal produces an answer dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(opensHome(logIn("tester", "secret12", false)));
    }
}
