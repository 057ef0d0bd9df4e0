/*
 * Opens My favourites and My comments from the signed-in menu and waits for the lists TestServer
 * serves, reading each row through rows(). Also covers a failed load that shows a single retry row
 * and reloads after signing in again. It further checks that Artisan JSON with a null province
 * still parses, and that recycled comment rows collapse only long comments.
 */
package com.obrilia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obrilia.app.main.activity.MainActivity;
import com.obrilia.app.model.Artisan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** My favourites and my comments, paged by the server (3 a page), with the retry row. */
@RunWith(RobolectricTestRunner.class)
public class MyListsTest {

    /**
     * Four names across pages of three, so matching all of them proves a second page was fetched.
     */
    private static final String FAVOURITES = "[赵师傅, 王阿姨, 李师傅, 张师傅]"; // newest first

    /** What the list shows: per row the text of the given view; the retry row as its own text. */
    private static List<String> rows(Activity activity, int listId, int textId) {
        // The list may not exist yet; the loop guard then yields an empty list so waitFor keeps
        // polling.
        ListView list = (ListView) activity.findViewById(listId);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position.
            View row = list.getAdapter().getView(i, null, list);
            // The retry row is a bare TextView, so its own text is taken.
            View text = row instanceof TextView ? row : row.findViewById(textId);
            // null is recorded for a row without the text view.
            rows.add(text != null ? ((TextView) text).getText().toString() : null);
        }
        return rows;
    }

    @Test
    public void favouritesLoadEveryPageAndOpenDetail() {
        MainActivity activity = ProfileTest.signedInMenu("13800000001", "小王");
        activity.findViewById(R.id.my_favorite).performClick();

        assertTrue(TestServer.waitFor(() -> FAVOURITES.equals(rows(activity, R.id.artisan_list, R.id.artisan_name).toString())));

        ListView list = (ListView) activity.findViewById(R.id.artisan_list);
        // Position 1 is the second favourite, whose detail link carries aid=3.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertEquals("artisans://detail?aid=3", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void favouriteWithNullProvinceStillBuilds() throws Exception {
        // A JSON null province must give a null field; the mobile number must still be read.
        Artisan artisan = new Artisan(new JSONObject("{\"name\":\"张师傅\",\"province\":null,\"mobileNum\":\"13900000001\"}"));
        assertNull(artisan.province);
        assertEquals("13900000001", artisan.mobileNum);
    }

    @Test
    public void failedLoadShowsRetryRowAndTapLoadsAgain() {
        MainActivity activity = ProfileTest.signedInMenu("13800000001", "小王");
        TestServer.server.reset(); // a server restart: the session is gone, the favourites load is refused
        activity.findViewById(R.id.my_favorite).performClick();

        String retry = activity.getString(R.string.retry);
        assertTrue(TestServer.waitFor(() -> ("[" + retry + "]").equals(rows(activity, R.id.artisan_list, R.id.artisan_name).toString())));
        // Child 0 on screen is the retry row itself.
        TextView shown = (TextView) ((ListView) activity.findViewById(R.id.artisan_list)).getChildAt(0);
        assertEquals(retry, shown.getText().toString());

        // Signs in again so the retry tap succeeds and loads every page.
        TestServer.signIn("13800000001");
        shown.performClick();
        assertTrue(TestServer.waitFor(() -> FAVOURITES.equals(rows(activity, R.id.artisan_list, R.id.artisan_name).toString())));
    }

    @Test
    public void myCommentsLoadEveryPage() {
        MainActivity activity = ProfileTest.signedInMenu("13800000001", "小王");
        activity.findViewById(R.id.my_comment).performClick();

        String comments = "[第二次请张师傅了，还是很满意。, 保洁很仔细。, 空调修好了，很快。, 墙面刷得很平整，干活干净。]";
        assertTrue(TestServer.waitFor(() -> comments.equals(rows(activity, R.id.comment_list, R.id.comment_comment).toString())));
        assertEquals("[小王, 小王, 小王, 小王]", rows(activity, R.id.comment_list, R.id.comment_username).toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void recycledMyCommentRowsCollapseOnlyLongComments() throws Exception {
        MainActivity activity = ProfileTest.signedInMenu("13800000001", "小王");
        // Adds a review for artisan 2 made of 60 copies of a 7-character phrase, 420 characters,
        // so one comment is long.
        ArtisanDetailTest.review("2", String.join("", Collections.nCopies(60, "师傅手艺很好，")));
        activity.findViewById(R.id.my_comment).performClick();
        assertTrue(TestServer.waitFor(() -> activity.findViewById(R.id.comment_list) != null
                && ((ListView) activity.findViewById(R.id.comment_list)).getAdapter().getCount() > 2));
        ListView list = (ListView) activity.findViewById(R.id.comment_list);
        // Binds position 0, reuses that view for position 1, then reuses the result for position 0
        // again, passing the expected flag each time. This shows a recycled view does not carry
        // the long row's collapsed state into the short one.
        View row = ArtisanDetailTest.bind(list, 1, ArtisanDetailTest.bind(list, 0, null, true), false);
        ArtisanDetailTest.bind(list, 0, row, true);
    }
}
