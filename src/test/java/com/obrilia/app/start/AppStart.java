/*
 * Finds the launcher activity through the package manager's launch intent, builds it with that
 * intent, and pumps the main looper until the main screen's icon grid has items. It then walks the
 * decor view printing texts and named images, drains the intents the launch started, and draws the
 * decor view to a PNG before and after tapping the menu button. Native graphics mode makes drawing
 * produce real pixels; the qualifiers fix a 360 by 640 dp xxhdpi screen, which at the 3x density
 * is 1080 by 1920 px.
 */
package com.obrilia.app.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrilia.app.R;
import com.obrilia.app.TestServer;

import java.io.File;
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
 * The start (not a test; the test command leaves it out): launches the app in Robolectric as
 * Android would, against the stand-in server that TestServer starts, prints what the main screen
 * shows and what it asked to open, and writes screenshots to target/start/ (main.png, and main-menu.png with the left menu open).
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("server: " + System.getProperty("artisans.host"));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher class comes from the resolved component rather than a fixed class, so the
        // run follows whatever the manifest marks as launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName()
                + ", launcher: " + launcher.getName());
        // Starting through the launch intent mirrors how Android starts the app.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        final GridView icons = (GridView) activity.findViewById(R.id.main_icons);
        // The result is not checked: after 30 s without items the run carries on and prints
        // whatever is there.
        TestServer.waitFor(() -> icons.getAdapter() != null && icons.getAdapter().getCount() > 0);
        View root = activity.getWindow().getDecorView();

        System.out.println("main screen shows:");
        print(root, "  ");
        Intent asked;
        // Each started intent is printed once and removed.
        while ((asked = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("asked to open: " + asked.getDataString());
        }

        screenshot(root, "main.png");
        // the menu button opens the left menu
        activity.findViewById(R.id.left).performClick();
        // Advances the clock one second so the menu finishes opening before the second shot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screenshot(root, "main-menu.png");
    }

    private static void screenshot(View root, String name) throws Exception {
        // The bitmap takes the root's laid-out size.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File out = new File("target/start/" + name);
        // Creates target/start/ when it does not exist yet.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // The hidden marker added to indent reaches every descendant, since children are printed
        // with the same indent.
        if (view.getVisibility() != View.VISIBLE) {
            indent = indent + "(hidden) ";
        }
        String name = "";
        if (view.getId() != View.NO_ID) {
            try {
                // Ids made at run time have no entry name and the lookup throws, so the name stays
                // empty.
                name = view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                // an id made at run time
            }
        }
        // Only text views with text and images with a resource name are printed; other views just
        // pass the walk on to their children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + name + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && !name.isEmpty()) {
            System.out.println(indent + "image " + name);
        }
        // Children are printed at their parent's indent, so the output stays flat.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
