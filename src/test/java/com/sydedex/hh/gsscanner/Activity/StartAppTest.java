/*
 * Boots the activity that the package manager names as launcher for the app's own package and lets
 * the main looper settle. It then walks the visible view tree to print its texts and renders the
 * decor view into a PNG file. collectTexts is the recursive walker the single test uses. The
 * assertions come last, so the printout and the picture are written even when the first screen is
 * not the login screen.
 */
package com.sydedex.hh.gsscanner.Activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydedex.hh.stubs.ServiceStubsRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README): with the stand-ins of stubs/ running, opens the app's launcher
 * activity, prints the texts it shows and writes a picture of the screen to target/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    /**
     * Runs the rule's local services for the length of the test.
     */
    @Rule
    public ServiceStubsRule services = new ServiceStubsRule();

    @Test
    public void launcherShowsLoginScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Resolves the launcher from the app's manifest instead of naming a class, so the test
        // follows whichever activity has the launcher filter; a null intent here means none is
        // declared, and the next line would throw.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so the decor view
        // is attached before its size is read below.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // Runs the work the activity posted to the main looper while starting, so the texts read
        // next include its effects.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(screen, texts);
        System.out.println("First screen: " + type.getSimpleName());
        for (String text : texts)
            System.out.println("  " + text);

        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels are drawn only because the class runs in native graphics mode.
        screen.draw(new Canvas(picture));
        // A relative path, resolved against the test run's working directory; the target folder
        // must already exist or FileOutputStream throws.
        File png = new File("target/first-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality argument has no effect for PNG, which is lossless.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());

        assertTrue(activity instanceof LoginActivity);
        // Hints are collected in brackets, so this match needs a view whose actual text is "Log
        // in".
        assertTrue(texts.contains("Log in"));
    }

    /**
     * Depth-first in child order; an invisible or gone view stops the walk into its whole subtree.
     * A TextView, which includes buttons, adds its text, or else "[hint]" when the text is empty;
     * it adds nothing when it has neither.
     */
    static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (textView.getText().length() > 0)
                texts.add(textView.getText().toString());
            else if (textView.getHint() != null)
                texts.add("[" + textView.getHint() + "]");
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
