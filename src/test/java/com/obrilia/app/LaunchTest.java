/*
 * Checks that the Robolectric application is ArtisansApplication with its HTTP, image and city
 * services set, and that a fresh MainActivity shows the app name in its title bar, makes both
 * title buttons visible, holds the left menu and home fragments under their tags, and starts the
 * city list because no city has been chosen.
 */
package com.obrilia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.obrilia.app.main.activity.MainActivity;
import com.obrilia.app.main.fragment.MainFragment;
import com.obrilia.app.main.fragment.MyFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The application wires its services and MainActivity shows its title bar, left menu and home. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchesToMainScreenAndAsksForCityWhenNoneChosen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ArtisansApplication);
        assertNotNull(ArtisansApplication.getHttpService());
        assertNotNull(ArtisansApplication.getImageHttpService());
        assertNotNull(ArtisansApplication.getCityService());

        // setup() runs create, start and resume, so the views and fragments below already exist.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(activity.getString(R.string.app_name), TestServer.text(activity, R.id.title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.left).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.right).getVisibility());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("left") instanceof MyFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("main") instanceof MainFragment);

        // The first intent this activity started is the request for a city.
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals("artisans://citylist", asked.getDataString());
    }
}
