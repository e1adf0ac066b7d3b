/*
 * Robolectric tests of AlertDialogUtil. One test shows a question dialog and checks its empty
 * title and its Yes/No labels, then checks that a click on No runs only the second callback. The
 * other starts a progress dialog and dismisses it while the background work is still held on a
 * latch. It then releases the work and waits until the completion callback has run. The static
 * idleUntil helper drains the main looper in a loop and is also used by AsyncTaskUtilTest.
 */
package com.sydedex.hh.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogUtilTest {

    @Test
    public void shortDialogAsksYesOrNo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Index 0 records the positive callback and index 1 the negative one; an array lets the
        // lambdas write to them.
        boolean[] ran = new boolean[2];
        AlertDialogUtil.showDialog(activity, "Sync now?", () -> ran[0] = true, () -> ran[1] = true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("", shadowOf(dialog).getTitle().toString());
        assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Click handling may post the callback to the main looper, so the looper is drained before
        // the flags are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ran[0]);
        assertTrue(ran[1]);

        // The six-argument overload, given a title and a "Retry" text, must still label the
        // negative button No.
        AlertDialogUtil.showDialog(activity, "Retry?", "Calibration", "Retry", null, null);
        assertEquals("No", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void workDoneAfterDismissDialogStillCompletes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Keeps the background work running until after the dismiss, so the dialog goes away while
        // the work is unfinished.
        CountDownLatch release = new CountDownLatch(1);
        boolean[] completed = new boolean[1];
        AlertDialogUtil.runInProgressDialog(activity, "", "Uploading", () -> {
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }, () -> completed[0] = true, null);
        // The dismiss must report success while the work is still held by the latch.
        assertTrue(AlertDialogUtil.dismissDialog());
        release.countDown();
        // The completion callback can only run on the main looper after the work ends, so the
        // looper is idled until the flag is set.
        idleUntil(() -> completed[0]);
        assertTrue(completed[0]);
    }

    /** Runs the main looper until the background work has posted its end, for at most 10 s. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms; on timeout it returns quietly and the caller's assert reports the
        // failure.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
