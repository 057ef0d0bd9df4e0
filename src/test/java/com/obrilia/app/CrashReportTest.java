/*
 * Checks that an uncaught exception is written to files/crashlog, then posted and deleted on the
 * next launch. launch simulates a new process by resetting CrashManager's private statics and
 * rerunning onCreate on the same application object. The JVM default uncaught handler is swapped
 * for a no-op during the test and restored afterwards.
 */
package com.obrilia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obrilia.app.service.CrashManager;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An uncaught exception goes to the crash log; the next launch posts it and deletes it on code 200. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    /** A new process: CrashManager's statics start afresh, then ArtisansApplication.onCreate runs. */
    private static void launch() throws Exception {
        // Through reflection, instance becomes null and reporting becomes false, as in a fresh
        // process.
        for (String name : new String[] { "instance", "reporting" }) {
            Field f = CrashManager.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("reporting") ? false : null);
        }
        // Reruns onCreate on the existing application object, which installs crash handling and
        // sends any saved log.
        ArtisansApplication.INSTANCE.onCreate();
    }

    @Test
    public void crashIsLoggedThenPostedAndDeletedOnNextLaunch() throws Exception {
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        // Restored in finally, so later tests keep the original handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { }); // the system's handler, chained to
        try {
            crashThenRelaunch();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(system);
        }
    }

    private void crashThenRelaunch() throws Exception {
        launch();
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom in the background");
        });
        crashing.start();
        // join makes the handler finish writing the log before it is checked.
        crashing.join();
        File log = new File(ArtisansApplication.INSTANCE.getFilesDir(), "crashlog");
        assertTrue(log.exists());
        // Nothing has been posted yet: the log was written after this launch's report step.
        assertTrue(TestServer.server.getCrashLogs().isEmpty());

        launch();
        // The file is removed only after the server answers 200, so the test polls for that.
        assertTrue(TestServer.waitFor(() -> !log.exists()));
        assertEquals(1, TestServer.server.getCrashLogs().size());
        // The log holds the exception's class and message.
        assertTrue(TestServer.server.getCrashLogs().get(0).contains("IllegalStateException: boom in the background"));
    }
}
