package com.obrilia.app;

import static com.obrilia.app.TestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obrilia.app.activity.ArtisanDetailActivity;
import com.obrilia.app.model.Comment;
import com.obrilia.app.service.AccountService;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The artisan detail screen (top, info, comments, like, favourite, call, share). */
@RunWith(RobolectricTestRunner.class)
public class ArtisanDetailTest {

    /**
     * The screen under test; each test assigns it before tap or text reads it.
     */
    private Activity mActivity;

    /**
     * Builds the activity through create, start, resume and visible, then polls until getResult is
     * non-null and the phone text is non-empty, so both the stored result and the bound views are
     * ready. A false from waitFor fails the calling test. It is static so other test classes can
     * open a detail screen too.
     */
    static Activity open(String aid) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("artisans://detail?aid=" + aid));
        Activity activity = Robolectric.buildActivity(ArtisanDetailActivity.class, intent).setup().get();
        assertTrue(TestServer.waitFor(() -> ((ArtisanDetailActivity) activity).getResult() != null
                && text(activity, R.id.info_phone).length() > 0));
        return activity;
    }

    private void tap(int id) {
        // performClick returns true only when a click listener ran, so a view that lost its
        // listener fails here rather than silently doing nothing.
        assertTrue(mActivity.findViewById(id).performClick());
    }

    @Test
    public void showsArtisanAndPagesComments() {
        mActivity = open("1");
        // The expected texts are the stub server's data for aid 1.
        assertEquals("张师傅", text(mActivity, R.id.info_name));
        assertEquals("参考价格：80元起", text(mActivity, R.id.info_price));
        assertEquals(2, ((ViewGroup) mActivity.findViewById(R.id.info_tags)).getChildCount());
        assertEquals("2", text(mActivity, R.id.info_like));
        assertEquals("2", text(mActivity, R.id.info_favorite));
        // Each work region is followed by a space, which is why the text ends in one.
        assertEquals("徐汇区 静安区 ", text(mActivity, R.id.info_workregions));
        // Not signed in, the phone shows only its first three digits.
        assertEquals("139********", text(mActivity, R.id.info_phone));

        ListView comments = (ListView) mActivity.findViewById(R.id.comment_list);
        // Four rows at first: the first page of comments plus the loading row at position 3.
        assertTrue(TestServer.waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getCount() == 4));
        comments.getAdapter().getView(3, null, comments); // the loading row scrolled into view
        // After the next page arrives, position 3 holds a Comment instead of the loading row, and
        // the count is still four.
        assertTrue(TestServer.waitFor(() -> comments.getAdapter().getCount() == 4
                && comments.getAdapter().getItem(3) instanceof Comment));
    }

    /** Posts a review of artisan aid as the signed-in user. */
    static void review(String aid, String content) throws Exception {
        // The pra-token header carries AccountService's token, so the caller must sign in first.
        // The star is fixed at 5.
        HttpURLConnection post = (HttpURLConnection) new URL(Constants.HOST + "/review/addReview.json").openConnection();
        post.setRequestProperty("pra-token", AccountService.getToken());
        post.setDoOutput(true);
        // Once content is percent-encoded, the body is plain ASCII for an ASCII aid, so getBytes'
        // default charset does not alter it.
        post.getOutputStream().write(("aid=" + aid + "&star=5&content=" + URLEncoder.encode(content, "UTF-8")).getBytes());
        // getResponseCode sends the request and blocks until the reply, so the review exists when
        // this returns.
        assertEquals(200, post.getResponseCode());
    }

    /**
     * Binds comment row position into row (null: a new row) as a list does, lays it out and runs its
     * pre-draw: only a comment past three lines is collapsed with its toggle shown, and no pre-draw
     * listener is left behind.
     */
    static View bind(ListView list, int position, View row, boolean collapsed) throws Exception {
        // Passing row back in as convertView is how a list recycles it. A null makes the adapter
        // inflate a new row.
        row = list.getAdapter().getView(position, row, list);
        // Width is exactly 300 px, and a height spec of 0 is UNSPECIFIED, so the row grows to fit
        // its text. Laying it out at that height gives the TextView real line counts.
        row.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), 0);
        row.layout(0, 0, 300, row.getMeasuredHeight());
        TextView comment = (TextView) row.findViewById(R.id.comment_comment);
        // Nothing draws in a test, so the pre-draw pass that decides collapsing is dispatched by
        // hand.
        comment.getViewTreeObserver().dispatchOnPreDraw();
        assertEquals(collapsed ? View.VISIBLE : View.GONE, row.findViewById(R.id.comment_morecomment).getVisibility());
        // Integer.MAX_VALUE is TextView's unlimited maxLines, so a short comment bound into a row
        // that was collapsed must have its limit reset.
        assertEquals(collapsed ? 3 : Integer.MAX_VALUE, comment.getMaxLines());
        // Reads ViewTreeObserver's private listener collection by reflection. Zero left means the
        // collapse listener removed itself, so rebinding a recycled row cannot pile up listeners.
        Field listeners = ViewTreeObserver.class.getDeclaredField("mOnPreDrawListeners");
        listeners.setAccessible(true);
        Object left = listeners.get(comment.getViewTreeObserver());
        // size is looked up on the collection's runtime class and made accessible, because that
        // class need not be public.
        Method size = left.getClass().getDeclaredMethod("size");
        size.setAccessible(true);
        assertEquals(0, size.invoke(left));
        return row;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void recycledCommentRowsCollapseOnlyLongComments() throws Exception {
        TestServer.signIn("13800000002");
        // Sixty copies of a seven-character phrase make 420 characters, far more than three lines
        // at 300 px.
        review("2", String.join("", Collections.nCopies(60, "师傅手艺很好，")));
        mActivity = open("2");
        ListView comments = (ListView) mActivity.findViewById(R.id.comment_list);
        // Two rows: position 0 is the long review just posted, and position 1 is a short comment.
        assertTrue(TestServer.waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getCount() == 2));
        // A new row is bound to the long comment and must collapse. It is then recycled for the
        // short one, which must expand and hide the toggle. Finally it is recycled back to the
        // long one, which must collapse again.
        View row = bind(comments, 1, bind(comments, 0, null, true), false);
        bind(comments, 0, row, true);
    }

    @Test
    public void commentUpdateBeforeTheDetailArrivesIsHarmless() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("artisans://detail?aid=1"));
        // Only create and start run, so the detail fetch has not delivered yet, as the next
        // assertion checks.
        ActivityController<ArtisanDetailActivity> controller = Robolectric.buildActivity(ArtisanDetailActivity.class, intent).create().start();
        assertNull(controller.get().getResult());
        // sendBroadcastSync runs the receiver at once, while getResult is still null. The test
        // passes if that does not throw and comments still load after resume.
        LocalBroadcastManager.getInstance(controller.get()).sendBroadcastSync(new Intent("com.obrilia.app.action.comment_update"));
        mActivity = controller.resume().visible().get();
        ListView comments = (ListView) mActivity.findViewById(R.id.comment_list);
        // The same four rows as when opened normally.
        assertTrue(TestServer.waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getCount() == 4));
    }

    @Test
    public void noCommentsYetOffersTheFirstOne() throws Exception {
        // Creates a fresh artisan on the stub server, which the test then opens as aid 5, with no
        // comments yet.
        HttpURLConnection post = (HttpURLConnection) new URL(Constants.HOST + "/artisans/addArtisan.json").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write("name=NEW&idCard=1&phoneNum=13900000005&jobType=101002&workAge=1".getBytes());
        assertEquals(200, post.getResponseCode());
        TestServer.signIn("13800000001");
        mActivity = open("5");
        ListView comments = (ListView) mActivity.findViewById(R.id.comment_list);
        View empty = mActivity.findViewById(R.id.comment_empty);
        // Both conditions are needed: an empty adapter and the empty view actually shown.
        assertTrue(TestServer.waitFor(() -> comments.getAdapter() != null && comments.getAdapter().isEmpty()
                && empty.getVisibility() == View.VISIBLE));
        assertTrue(empty.performClick());
        // The link carries the aid and the artisan's name, NEW, for the new-comment screen.
        assertEquals("artisans://newcomment?aid=5&aname=NEW", shadowOf(mActivity).getNextStartedActivity().getDataString());
    }

    @Test
    public void likeAndFavouriteSignInFirstThenReplayAndCount() {
        mActivity = open("4");
        // Not signed in yet, so the phone is masked.
        assertEquals("139********", text(mActivity, R.id.info_phone));
        ShadowActivity shadow = shadowOf(mActivity);

        tap(R.id.info_like);
        // A like while signed out starts the account screen instead of liking.
        Intent signin = shadow.getNextStartedActivity();
        assertEquals("artisans://account", signin.getData().toString());
        TestServer.signIn("13800000002");
        // The sign-in screen's OK result is fed back by hand, and the app then replays the pending
        // like.
        shadow.receiveResult(signin, Activity.RESULT_OK, null);
        // aid 4 starts with zero likes, so one like shows 1.
        assertTrue(TestServer.waitFor(() -> text(mActivity, R.id.info_like).equals("1")));
        // Signed in, the full number shows.
        assertEquals("13900000004", text(mActivity, R.id.info_phone));

        // Each tap toggles, so like goes 1 to 0 and favourite goes 1 to 2 and back to 1.
        tap(R.id.info_like);
        assertTrue(TestServer.waitFor(() -> text(mActivity, R.id.info_like).equals("0")));
        tap(R.id.info_favorite);
        assertTrue(TestServer.waitFor(() -> text(mActivity, R.id.info_favorite).equals("2")));
        tap(R.id.info_favorite);
        assertTrue(TestServer.waitFor(() -> text(mActivity, R.id.info_favorite).equals("1")));

        // a refusal (the server forgot the session) shows the server's message, the count stays
        TestServer.server.reset();
        // After the reset the server refuses this request.
        tap(R.id.info_favorite);
        // The toast text is whatever message the server sent with its refusal.
        assertTrue(TestServer.waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast())));
        // The count stays 1 after the refused toggle.
        assertEquals("1", text(mActivity, R.id.info_favorite));
    }

    @Test
    public void callDialsAndCountsTheCall() throws Exception {
        mActivity = open("2");
        tap(R.id.info_call);
        // Calling while signed out also routes to the account screen first.
        assertEquals("artisans://account", shadowOf(mActivity).getNextStartedActivity().getData().toString());

        TestServer.signIn("13800000001");
        tap(R.id.info_call);
        Intent dial = shadowOf(mActivity).getNextStartedActivity();
        // ACTION_DIAL only opens the dialler with the number filled in.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent uses the full, unmasked number.
        assertEquals("tel:13900000002", dial.getDataString());
        // The server counts the call asynchronously, so the test polls until the count reaches 1.
        assertTrue(TestServer.waitFor(() -> phoneCalls("2") == 1));
    }

    /**
     * Reads data.artisanStatResult.phoneCalls from getArtisan.json. Any failure is rethrown as an
     * AssertionError, so the waitFor lambda needs no checked exceptions.
     */
    private static int phoneCalls(String aid) {
        try (InputStream in = new URL(Constants.HOST + "/artisans/getArtisan.json?aid=" + aid).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data")
                    .getJSONObject("artisanStatResult").getInt("phoneCalls");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void shareBySms() {
        mActivity = open("1");
        // The title's right button opens the share popup.
        tap(R.id.title_custom_rightbutton1);
        // Robolectric records popups on the application shadow, not on the activity.
        PopupWindow popup = shadowOf(mActivity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.getContentView().findViewById(R.id.share_message).performClick());
        Intent sms = shadowOf(mActivity).getNextStartedActivity();
        // SMS sharing uses the mms-sms MIME type, with the text in the sms_body extra.
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals(mActivity.getString(R.string.share_description), sms.getStringExtra("sms_body"));
    }
}
