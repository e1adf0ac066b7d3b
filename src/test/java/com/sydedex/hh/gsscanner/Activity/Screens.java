package com.sydedex.hh.gsscanner.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;

import com.sydedex.hh.gsscanner.R;
import com.sydedex.hh.handhelddriver.BluetoothDriverTest;
import com.sydedex.hh.handhelddriver.HandheldDriver;
import com.sydedex.hh.handhelddriver.HandheldInterpreter;
import com.sydedex.hh.stubs.ClassicHandheld;
import com.sydedex.hh.utils.LogUtil;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import rallaro.spectrometerdsp.DSPActivity;

/** What the screen tests share: the host's permission grant, a signed-in app, and waiting for background work. */
class Screens {

    /** The permissions the login asks for, granted by the host as a user would. */
    static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** As after a login of user partner 7 (LoginActivity's start-up work included), with this device chosen. */
    static Context signIn(String userName, String deviceName, String deviceAddress) {
        Context context = RuntimeEnvironment.getApplication();
        grantPermissions();
        LogUtil.init(context);
        // Any driver left from an earlier test is disconnected and dropped before the preferences
        // are written.
        dropDriver();
        context.getSharedPreferences("gsl_user_pref", Context.MODE_PRIVATE).edit()
                .putString("userName", userName).putString("userId", "0b8f7c2e-5d41-4a8e-9c11-3f6a2d7e9b01")
                .putInt("partnerId", 7).putString("deviceName", deviceName).putString("deviceAddress", deviceAddress)
                .commit();
        return context;
    }

    /** The driver and DSP singletons belong to one test's application. */
    static void dropDriver() {
        // The singleton may not exist yet, so disconnect is only called on an instance that does;
        // destroy runs either way.
        if (HandheldDriver.instance != null) {
            HandheldDriver.instance.disconnect();
        }
        HandheldDriver.destroy();
        DSPActivity.instance = null;
    }

    /** A message of this type from the handheld, as the driver hands it to a screen. */
    static HandheldInterpreter.HandheldMessage message(HandheldInterpreter.HandheldMessageType type) {
        HandheldInterpreter.HandheldMessage message = new HandheldInterpreter.HandheldMessage();
        message.messageType = type;
        return message;
    }

    /**
     * Runs the main looper, 100 ms of its clock at a time, until the condition holds; the screens'
     * work (and the handheld stand-in) runs on real threads.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 30 s of wall-clock time, not of the looper's clock, which moves 100 ms
        // per pass.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A short real sleep gives the worker threads time to run before the main looper's
            // tasks are advanced.
            Thread.sleep(10);
            // Moving the looper clock forward also runs delayed posts, which a plain idle would
            // leave queued.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * On the pair screen: search, pick the one device found (by its name), wait for the screen to
     * finish and for its worker, which sees the files up to a second later and disconnects once more.
     */
    static void pairFoundDevice(Activity pair, String name) throws InterruptedException {
        pair.findViewById(R.id.btnStartDiscovery).performClick();
        ListView list = pair.findViewById(R.id.list_device);
        // The list is expected to hold three rows, with the found device at position 2.
        await(() -> list.getAdapter().getCount() == 3);
        assertEquals(name, list.getAdapter().getItem(2));

        list.performItemClick(null, 2, 2);
        await(pair::isFinishing);
        // The pair screen may finish before its worker does; the test waits until no AsyncTask
        // pool thread is active.
        await(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
    }

    /**
     * On the pair screen: search, then pick the device found, once when its pairing cannot start
     * and once when the device turns it down; each time the screen says so and stays.
     */
    static void pairFoundDeviceFails(Activity pair, ClassicHandheld handheld) throws InterruptedException {
        pair.findViewById(R.id.btnStartDiscovery).performClick();
        ListView list = pair.findViewById(R.id.list_device);
        await(() -> list.getAdapter().getCount() == 3);
        handheld.close(); // reports no bond from here on
        for (boolean starts : new boolean[] {false, true}) {
            // On the first pass createBond reports that pairing could not start. On the second it
            // starts, and a failure broadcast follows.
            shadowOf(handheld.device).setCreatedBond(starts);
            list.performItemClick(null, 2, 2);
            if (starts) {
                bondFailed(handheld.device);
            }
            // The looper is idled so the failure dialog is shown before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(pair.getString(R.string.message_device_pairing_failed), shadowOf(shown).getMessage().toString());
            // The dialog is dismissed so that the next pass, and the final check, see the screen
            // itself.
            shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        assertFalse(pair.isFinishing());
    }

    /** The phone's word that pairing with the device has failed, as when it was turned down. */
    static void bondFailed(BluetoothDevice device) {
        // Going from BOND_BONDING to BOND_NONE is what a refused pairing looks like to the
        // receivers.
        RuntimeEnvironment.getApplication().sendBroadcast(BluetoothDriverTest.bond(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Receivers run on the main looper, so it is idled before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
