/*
 * Front holds the activity built in the latest round, and intent holds the next activity to start.
 * The loop ends when an activity starts nothing or after five rounds, and the screenshot is taken
 * of whichever activity was built last.
 */
package com.brivanix.applock;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): brings the app up in Robolectric as Android does. The Application
 * is created from the manifest, then the MAIN/LAUNCHER activity; the main looper runs past the splash
 * delay and every activity started is brought to the front. It prints each front activity and its
 * texts, and writes the last screen to target/start-screen.png. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app's own launcher activities. If the manifest has
        // none, get(0) throws.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        // setClassName changes launch itself, so intent and launch are the same object from here
        // on.
        Intent intent = launch.setClassName(app, info.activityInfo.name);
        Activity front = null;
        // The limit of five stops a chain of activities that keep starting one another.
        for (int i = 0; intent != null && i < 5; i++) {
            // The class is loaded by the name in the intent's component. asSubclass fails at once
            // if that class is not an Activity, and setup drives the activity through create,
            // start, resume and visible.
            front = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            System.out.println("Front: " + front.getClass().getName());
            printTexts(front.getWindow().getDecorView());
            // Pops the next start request recorded by the application's shadow. A null result ends
            // the loop.
            intent = shadowOf(app).getNextStartedActivity();
        }
        View root = front.getWindow().getDecorView();
        // The qualifiers set a 360 by 640 dp screen, which at xhdpi's factor of 2 gives a 720 by
        // 1280 pixel bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing into the canvas yields real pixels because of the NATIVE graphics mode on the
        // class.
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory. If target does not exist
        // there, FileOutputStream throws.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first in child order. A view that is not VISIBLE is skipped along
     * with its whole subtree, and every TextView with text is printed, which includes subclasses
     * such as buttons.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
