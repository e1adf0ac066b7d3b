/*
 * Checks that runAsyncTaskBlocking, called from the main thread, shows a progress dialog while the
 * job's doWork is blocked on a latch. After the latch is released, postWork must run and the
 * dialog must no longer be showing. It reuses AlertDialogUtilTest.idleUntil to pump the main
 * looper.
 */
package com.sydedex.hh.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskUtilTest {

    @Test
    public void theProgressDialogShowsWhileTheJobRunsFromTheMainThread() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CountDownLatch release = new CountDownLatch(1);
        boolean[] posted = new boolean[1];
        AsyncTaskUtil.runAsyncTaskBlocking(activity, "", "Working", new AsyncTaskUtil.IAsyncTaskJob() {
            public void doWork() {
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

            public void postWork() {
                posted[0] = true;
            }

            public void preWork() {
            }
        });
        // The latest dialog Robolectric recorded is taken as the progress dialog; it must already
        // be showing while doWork waits.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        release.countDown();
        // postWork arrives through the main looper, so the looper is pumped until the flag flips
        // or 10 s pass.
        AlertDialogUtilTest.idleUntil(() -> posted[0]);
        assertTrue(posted[0]);
        assertFalse(dialog.isShowing());
    }
}
