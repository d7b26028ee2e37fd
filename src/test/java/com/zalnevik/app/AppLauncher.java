/*
 * Builds the launcher activity named by the package manager's launch intent and advances the
 * paused main looper so a delayed hand-off posted by that first screen can fire. If that screen
 * started another activity, the test builds the next one from the recorded intent; otherwise it
 * inspects the first screen. The text dump and the PNG both read the final activity's decor view.
 */
package com.zalnevik.app;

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

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program: launches the LAUNCHER activity from the manifest, lets the splash delay pass, opens the
 * screen it leads to, prints the texts visible on it and writes target/screen.png. Not matched by surefire's
 * default includes, so run it explicitly: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        // idleFor moves the main looper's clock forward two seconds and runs tasks posted with
        // delays up to then; a longer splash delay leaves no started intent, so the splash itself
        // is dumped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Robolectric only records the started intent without creating the activity, so it is
        // built here from that intent to keep its extras.
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity activity = next == null ? splash
                : Robolectric.buildActivity(activityClass(next), next).setup().get();
        // Runs what the new screen posted during setup before its views are read.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
        dump(root, "");

        // createBitmap throws on a zero width or height, so this relies on setup having laid out
        // the decor view.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/screen.png");
    }

    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // Needs an explicit intent: getComponent is null otherwise, and asSubclass throws if the
        // class is not an Activity.
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    private static void dump(View v, String indent) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees are
        // skipped whole; each level indents two spaces more.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
