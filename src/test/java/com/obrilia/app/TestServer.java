package com.obrilia.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import com.obrilia.app.service.AccountService;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import stubserver.ArtisansServer;

/**
 * Test support: the stand-in API server (stubs/stubserver) for every Robolectric test. Robolectric
 * calls this plugin (META-INF/services) before it creates ArtisansApplication, so the server is up
 * on a free 127.0.0.1 port and artisans.host points at it before Constants is first read; each test
 * starts from the seed data. One server per Robolectric sandbox (its classes and Constants are
 * per sandbox too).
 */
public class TestServer implements TestEnvironmentLifecyclePlugin {

    public static ArtisansServer server;

    @Override
    public void onSetupApplicationState() {
        start();
        signOut();
    }

    /** AccountService keeps the account in static fields, which outlive a test: each starts signed out. */
    private static void signOut() {
        try {
            for (String name : new String[] { "TOKEN", "UID", "TYPE" }) {
                Field field = AccountService.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, name.equals("TYPE") ? (Object) (-1) : null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void start() {
        if (server != null) {
            server.reset();
            return;
        }
        try {
            server = ArtisansServer.start(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("artisans.host", "http://127.0.0.1:" + server.getPort());
    }

    /**
     * Runs the main looper (where the app's HTTP callbacks land) until cond holds, for up to 30 s
     * of real time; Robolectric's clock stands still meanwhile.
     */
    public static boolean waitFor(BooleanSupplier cond) {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
