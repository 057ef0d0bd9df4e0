/*
 * Checks that ConfigService.fetchConfigs fills values from the stub server asynchronously, with
 * null or 0 defaults before the reply and for absent keys.
 */
package com.obrilia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obrilia.app.service.ConfigService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server's app config comes back through ConfigService's getters. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void serverConfigComesBackThroughGetters() {
        // A new instance, not the application's, so nothing is cached yet.
        ConfigService config = new ConfigService();
        // The fetch is asynchronous, so the assertions right after it see the state before the
        // reply.
        config.fetchConfigs();
        // nothing is known before the reply
        assertNull(config.getString("servicePhone"));
        assertEquals(0, config.getInt("latestVersion"));

        assertTrue(TestServer.waitFor(() -> config.getString("servicePhone") != null));
        assertEquals("400-820-0000", config.getString("servicePhone"));
        assertEquals("feedback@artisans.example", config.getString("feedbackMail"));
        assertEquals(1, config.getInt("latestVersion"));
        // The stub sends forceUpdate as false.
        assertFalse(config.getBoolean("forceUpdate"));
        // a key the config lacks gives the default
        assertNull(config.getString("noSuchKey"));
        assertEquals(0, config.getInt("noSuchKey"));
    }
}
