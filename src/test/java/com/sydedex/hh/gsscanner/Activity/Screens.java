package com.sydedex.hh.gsscanner.Activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sydedex.hh.handhelddriver.HandheldDriver;
import com.sydedex.hh.utils.LogUtil;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import rallaro.spectrometerdsp.DSPActivity;

/** What the screen tests share: a signed-in app, and the paused main looper run while other threads work. */
final class Screens {

    static Context signIn(String userName, String deviceName, String deviceAddress) {
        Context context = RuntimeEnvironment.getApplication();
        LogUtil.init(context); // as LoginActivity does at start
        context.getSharedPreferences("gsl_user_pref", Context.MODE_PRIVATE).edit()
                .putString("userName", userName).putString("userId", "0b8f7c2e-5d41-4a8e-9c11-3f6a2d7e9b01")
                .putInt("partnerId", 7).putString("deviceName", deviceName).putString("deviceAddress", deviceAddress)
                .commit();
        return context;
    }

    /** Runs the main looper in 100 ms steps of its clock until done, for at most 30 s of real time. */
    static void until(String what, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** The driver and DSP singletons belong to one test's application. */
    static void dropDriver() {
        if (HandheldDriver.instance != null) {
            HandheldDriver.instance.disconnect();
        }
        HandheldDriver.destroy();
        DSPActivity.instance = null;
    }

    private Screens() {
    }
}
