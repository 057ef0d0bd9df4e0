package com.obrilia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obrilia.app.service.AccountService;

import org.robolectric.Robolectric;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import stubserver.ArtisansServer;

/**
 * Test support: the stand-in API server (stubs/stubserver) for every Robolectric test. Robolectric
 * calls this plugin (META-INF/services) before it creates ArtisansApplication, so the server is up
 * on a free 127.0.0.1 port and artisans.host points at it before Constants is first read; each test
 * starts from the seed data. One server per Robolectric sandbox (its classes and Constants are
 * per sandbox too). Also the helpers several tests share.
 */
public class TestServer implements TestEnvironmentLifecyclePlugin {

    public static ArtisansServer server;

    @Override
    public void onSetupApplicationState() {
        start();
        signOut();
        // ImageLoader is a static singleton that ignores init once configured: destroyed here, the
        // application's initImageLoader configures it with this test's context.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
    }

    /** AccountService keeps the account in static fields, which outlive a test: each starts signed out. */
    private static void signOut() {
        try {
            for (String name : new String[] { "TOKEN", "UID", "TYPE" }) {
                Field field = AccountService.class.getDeclaredField(name);
                field.setAccessible(true);
                // TYPE gets -1 and the others null; the boxed -1 is unboxed by Field.set.
                field.set(null, name.equals("TYPE") ? (Object) (-1) : null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Synchronized, with the server created once; later tests only reset it to the seed data, on
     * the same port.
     */
    public static synchronized void start() {
        if (server != null) {
            server.reset();
            return;
        }
        try {
            // Port 0 lets the system pick a free port.
            server = ArtisansServer.start(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Set only on first start; later tests reuse this host and port.
        System.setProperty("artisans.host", "http://127.0.0.1:" + server.getPort());
    }

    /**
     * Runs the main looper (where the app's HTTP callbacks land) until cond holds, for up to 30 s
     * of real time; Robolectric's clock stands still meanwhile.
     */
    public static boolean waitFor(BooleanSupplier cond) {
        // 3000 rounds of 10 ms give the 30 s bound. The looper is idled before the check, so a
        // condition that already holds returns without sleeping.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Restores the interrupt flag and reports a timeout.
                return false;
            }
        }
        return false;
    }

    /** Signs in through the app's AccountService and waits until it tells its listeners. */
    static void signIn(String phone) {
        boolean[] in = new boolean[1];
        // A one-element array because the lambda needs an effectively final holder. The listener
        // is never removed.
        ArtisansApplication.getAccountService().addAccountChangedListener(loggedin -> in[0] = loggedin);
        ArtisansApplication.getAccountService().signin(phone, "123456");
        assertTrue(waitFor(() -> in[0]));
    }

    /** The text of a TextView, or null when the activity does not show that view. */
    static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Throws ClassCastException if the id names a view that is not a TextView.
        return view != null ? ((TextView) view).getText().toString() : null;
    }

    /** Starts the activity the manifest resolves the intent to, checking it is c. */
    static <T extends Activity> T open(Class<T> c, Intent intent) {
        // Fails unless the manifest routes the intent to c. A null resolve result throws here.
        assertEquals(c.getName(), ArtisansApplication.INSTANCE.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(c, new Intent(intent)).setup().get();
    }

    /** Writes a width x height PNG of one colour to file. */
    static File picture(File file, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
