/*
 * Opens one screen and reports what it shows. With a screen property it reads the class name at
 * that index of activity_000_classes and opens that screen through AudioScreens; without one it
 * sets up Home000. The main looper is then run again and again for a while, its visible texts are
 * printed depth-first, and the decor view is drawn into a bitmap that is written out as a PNG.
 */
package com.mivorio.dev842139.app1061805;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start in its host, Robolectric: opens the home launcher (and, with -Dscreen=N, taps
 * its row N, with the app's services running as AudioScreens runs them), prints the visible texts
 * of what shows and saves target/screenshot.png. Not part of the test suite; the README gives the
 * command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity shown;
        String screen = System.getProperty("screen");
        if (screen != null && !screen.isEmpty()) {
            // A value that is not a number throws NumberFormatException, and an index past the
            // array's end throws ArrayIndexOutOfBoundsException.
            int row = Integer.parseInt(screen);
            String className = RuntimeEnvironment.getApplication().getResources()
                    .getStringArray(R.array.activity_000_classes)[row];
            shown = new AudioScreens().open(Class.forName(className).asSubclass(Activity.class), row).get();
        } else {
            shown = Robolectric.buildActivity(Home000.class).setup().get();
        }
        // Twenty rounds of 100 ms give roughly two seconds of real time. This lets background
        // threads post their results, and each idle then runs what they posted.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = shown.getWindow().getDecorView();
        System.out.println("== " + shown.getClass().getSimpleName() + " shows:");
        printTexts(root);
        // The root must already be laid out: createBitmap throws IllegalArgumentException when
        // either size is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if target does
        // not exist there.
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/screenshot.png");
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone hides its whole subtree, so the walk stops here.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so only text a user would see is printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
