/*
 * Runs the city choice between MainActivity and CityListActivity. The main screen starts the list
 * for result, and the test opens that intent itself, clicks a row, then hands RESULT_OK back to
 * the main screen by hand. The main screen then shows the city and refetches its icon grid, whose
 * count depends on the city. A second test stops the stub server to see the list's failure
 * handling, then restarts it.
 */
package com.obrilia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrilia.app.activity.CityListActivity;
import com.obrilia.app.main.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.ArtisansServer;

/** Choosing a city on the city list, MainActivity shows it and the home reloads its icons. */
@RunWith(RobolectricTestRunner.class)
public class CityListTest {

    /**
     * Builds a fresh, unrecycled row for position, so its views show that city's current state.
     */
    private static View row(CityListActivity list, int position) {
        ListView cities = (ListView) list.findViewById(R.id.city_list);
        return cities.getAdapter().getView(position, null, cities);
    }

    @Test
    public void choosingCityShowsItAndReloadsHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView icons = (GridView) main.findViewById(R.id.main_icons);
        // Eight icons for the default city.
        assertTrue(TestServer.waitFor(() -> icons.getAdapter().getCount() == 8));

        // No city yet: the main screen asks for one.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // TestServer.open launches the activity from the exact intent the main screen started.
        CityListActivity list = TestServer.open(CityListActivity.class, asked.intent);
        ListView cities = (ListView) list.findViewById(R.id.city_list);
        assertTrue(TestServer.waitFor(() -> cities.getAdapter().getCount() == 2));
        assertEquals("南京", ((TextView) row(list, 1).findViewById(R.id.city)).getText().toString());
        // INVISIBLE rather than GONE, so the mark keeps its space in the row.
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.city_selected).getVisibility());

        // Clicks position 1 with id 1, with no row view.
        cities.performItemClick(null, 1, 1);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // Robolectric does not deliver results between activities, so the result goes back by
        // hand. With null data, the main screen must get the chosen city from somewhere other than
        // the intent.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertEquals("南京", TestServer.text(main, R.id.left2));
        // Nanjing has no "二手回收": the icons came from the server again, for the new city.
        assertTrue(TestServer.waitFor(() -> icons.getAdapter().getCount() == 7));

        // The left2 button opens the list again with Nanjing marked; back changes nothing.
        main.findViewById(R.id.left2).performClick();
        // The list is started for result again, from the left2 button.
        CityListActivity again = TestServer.open(CityListActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
        assertTrue(TestServer.waitFor(() -> ((ListView) again.findViewById(R.id.city_list)).getAdapter().getCount() == 2));
        // The previously chosen city is now marked in its row.
        assertEquals(View.VISIBLE, row(again, 1).findViewById(R.id.city_selected).getVisibility());
        again.findViewById(R.id.title_custom_leftbutton1).performClick();
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }

    @Test
    public void failedFetchShowsToastAndEmptyList() throws Exception {
        // The port is kept so the finally block restarts the server where Constants.HOST still
        // points, for later tests.
        int port = TestServer.server.getPort();
        TestServer.server.stop();
        try {
            CityListActivity list = TestServer.open(CityListActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("artisans://citylist")));
            // Waits for any toast, then checks it is the fetch-failure one.
            assertTrue(TestServer.waitFor(() -> ShadowToast.getLatestToast() != null));
            assertEquals(list.getString(R.string.toast_fetchcitylist), ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, list.findViewById(R.id.city_empty).getVisibility());
        } finally {
            TestServer.server = ArtisansServer.start(port);
        }
    }
}
