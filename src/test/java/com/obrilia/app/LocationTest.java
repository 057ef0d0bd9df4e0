/*
 * Checks how the application's LocationService takes fixes from the Android LocationManager,
 * driven through Robolectric's shadow. On a launch with no stored location it registers for
 * updates, keeps the first fix as latitude, longitude and radius, then unregisters. A later
 * onCreate picks up the newest fix the manager holds without registering again. A second test
 * checks that a receiver gets every digit of the coordinates.
 */
package com.obrilia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.quasadex.app.location.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** The first launch without a known location takes one fix through the Baidu stand-in, then stops. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * Builds a GPS fix with accuracy 25, which the service keeps as its radius.
     */
    private static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(25);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void firstLaunchTakesOneFixThenStops() {
        Context app = RuntimeEnvironment.getApplication();
        // The shadow lets the test count registered listeners and push locations into the manager.
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // launched without a known location: locating has started
        assertNull(ArtisansApplication.getLocationService().getLastLocation());
        assertTrue(lm.getLocationUpdateListeners().size() > 0);

        lm.simulateLocation(fix(31.2304, 121.4737));
        // Fixes reach the service through the main looper, so it is idled before each check.
        shadowOf(Looper.getMainLooper()).idle();
        LocationService.Location kept = ArtisansApplication.getLocationService().getLastLocation();
        assertEquals(31.2304, kept.latitude, 1e-9);
        assertEquals(121.4737, kept.longitude, 1e-9);
        assertEquals(25f, kept.radius, 0f);
        // stopped after that one fix: later fixes change nothing
        assertTrue(lm.getLocationUpdateListeners().isEmpty());
        lm.simulateLocation(fix(32.0603, 118.7969));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(31.2304, ArtisansApplication.getLocationService().getLastLocation().latitude, 1e-9);

        // the next launch knows the location and does not locate again
        ArtisansApplication.INSTANCE.onCreate();
        // The relaunch reads 32.0603, the fix pushed after unregistering, not the 31.2304 the
        // service had kept.
        assertEquals(32.0603, ArtisansApplication.getLocationService().getLastLocation().latitude, 1e-9);
        assertTrue(lm.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void everyReceiverGetsTheFixWithAllItsDigits() {
        ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        LocationService service = ArtisansApplication.getLocationService();
        // An array, so the anonymous receiver can hand its fix back to the test.
        LocationService.Location[] got = new LocationService.Location[1];
        // like the application's own receiver, this one leaves after its first fix
        service.addLocationChangedListener(new LocationService.LocationReceiver() {
            public void onReceiveLocation(LocationService.Location loc) {
                // Removes itself inside the callback, so the service must tolerate a receiver
                // leaving while it is being notified.
                service.removeLocationChangedListener(this);
                got[0] = loc;
            }
        });
        lm.simulateLocation(fix(31.230416, 121.473701));
        shadowOf(Looper.getMainLooper()).idle();
        // The string forms must keep all six decimal places of the pushed fix.
        assertEquals("31.230416", got[0].getLatitudeString());
        assertEquals("121.473701", got[0].getLongitudeString());
    }
}
