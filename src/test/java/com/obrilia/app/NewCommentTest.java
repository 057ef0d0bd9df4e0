/*
 * Walks a new review from the artisan detail screen. It opens NewCommentActivity from the detail's
 * comment button, sets stars by touch, types text and adds pictures through a simulated picker
 * result. After submitting, the detail's comment list must reload with the new comment first. A
 * second test covers the text length cap and a refused submit that is sent again with its picture
 * counted once.
 */
package com.obrilia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.obrilia.app.activity.NewCommentActivity;
import com.obrilia.app.model.Comment;
import com.obrilia.widget.PowerView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A new comment from the detail screen: stars, text, a picture, submit, the list reloads. */
@RunWith(RobolectricTestRunner.class)
public class NewCommentTest {

    /**
     * Checks the intent carries the artisan id and name, then builds the activity from that exact
     * intent.
     */
    private Activity openNewComment(Activity detail) {
        assertTrue(detail.findViewById(R.id.info_comment).performClick());
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals("artisans://newcomment?aid=4&aname=赵师傅", intent.getDataString());
        return Robolectric.buildActivity(NewCommentActivity.class, intent).setup().get();
    }

    private static void submit(Activity activity) {
        // Submitting is the title bar's right-hand text.
        assertTrue(activity.findViewById(R.id.title_custom_text_righttext).performClick());
    }

    /** Taps the add-picture item and answers the picker with one picture; returns the picture grid. */
    private static GridView addPicture(Activity activity) throws Exception {
        GridView pics = (GridView) activity.findViewById(R.id.newcomment_pics);
        // The add-picture item is the grid's last position.
        pics.performItemClick(null, pics.getAdapter().getCount() - 1, 0);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals("artisans://imagepicker", picker.getDataString());
        File file = TestServer.picture(new File(activity.getCacheDir(), "door.png"), 4, 4, 0);
        // Answers the picker with one file URL under "urls", as if one picture had been chosen.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("urls", new String[] { "file://" + file.getPath() }));
        return pics;
    }

    @Test
    public void submitUploadsPictureThenPostsReviewAndDetailReloads() throws Exception {
        TestServer.signIn("13800000001");
        Activity detail = ArtisanDetailTest.open("4");
        ListView comments = (ListView) detail.findViewById(R.id.comment_list);
        assertTrue(TestServer.waitFor(() -> comments.getAdapter().getCount() == 1));

        Activity activity = openNewComment(detail);
        assertEquals("赵师傅", TestServer.text(activity, R.id.title_custom_text_title));
        PowerView star = (PowerView) activity.findViewById(R.id.newcomment_star);
        // Releases a touch at 3.5 star widths, which selects 4 stars, as the later check of star
        // shows.
        float x = activity.getResources().getDrawable(R.drawable.power_selected).getIntrinsicWidth() * 3.5f;
        star.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
        ((EditText) activity.findViewById(R.id.newcomment_comment)).setText("门锁换得很快");
        // The counter shows the 6 typed characters against the 130 limit.
        assertEquals("6/130", TestServer.text(activity, R.id.newcomment_length));

        // One picture plus the add item makes 2; the second addPicture makes the review carry 2
        // pictures.
        assertEquals(2, addPicture(activity).getAdapter().getCount());
        addPicture(activity);

        submit(activity);
        submit(activity); // a second tap while the first is under way
        assertTrue(TestServer.waitFor(activity::isFinishing));
        assertEquals(activity.getString(R.string.toast_comment_succeed), ShadowToast.getTextOfLatestToast());
        // The list goes from the one existing comment to 2, so the double tap posted only one
        // review.
        assertTrue(TestServer.waitFor(() -> comments.getAdapter().getCount() == 2));
        Comment mine = (Comment) comments.getAdapter().getItem(0);
        assertEquals("门锁换得很快", mine.content);
        assertEquals(4, mine.star);
        assertEquals(2, mine.pics.length);
        // Uploaded pictures come back as server URLs under /image/showImage/U/.
        assertTrue(mine.pics[0].startsWith(Constants.HOST + "/image/showImage/U/"));
    }

    @Test
    public void textStopsAtCounterLimitAndRefusedReviewIsSentAgainWithItsPictureOnce() throws Exception {
        TestServer.signIn("13800000001");
        Activity detail = ArtisanDetailTest.open("4");
        ListView comments = (ListView) detail.findViewById(R.id.comment_list);
        Activity activity = openNewComment(detail);
        EditText text = (EditText) activity.findViewById(R.id.newcomment_comment);
        // Types 140 characters; the field keeps only 130.
        text.setText(new String(new char[140]).replace('\0', '好'));
        assertEquals(130, text.length());
        assertEquals("130/130", TestServer.text(activity, R.id.newcomment_length));

        // Empty text and no stars make the submit be refused with a toast, leaving the activity
        // open.
        text.setText("");
        addPicture(activity);
        submit(activity);
        assertTrue(TestServer.waitFor(() -> "请打分或填写评价".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(activity.isFinishing());

        text.setText("好");
        submit(activity); // uploads the picture again
        assertTrue(TestServer.waitFor(activity::isFinishing));
        assertTrue(TestServer.waitFor(() -> comments.getAdapter().getCount() == 2));
        // The picture is uploaded again on the second submit but appears once on the review.
        assertEquals(1, ((Comment) comments.getAdapter().getItem(0)).pics.length);
    }
}
