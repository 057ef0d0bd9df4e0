/*
 * Exercises library widgets, base activities, base fragments and utilities under Robolectric with
 * native graphics, so bitmaps really decode and scale. Each part is driven through a small
 * subclass or a direct call written here as its caller. The helpers child, text and bitmapOf reach
 * into view trees and build throwaway views. Image work runs on worker threads, so those tests
 * poll with TestServer.waitFor instead of asserting at once. Where a widget posts work to the main
 * looper, the test idles that looper before checking the result.
 */
package com.obrilia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obrilia.app.main.fragment.AccountDetailFragment;
import com.obrilia.widget.FilterBar;
import com.quasadex.app.activity.CommonTabActivity;
import com.quasadex.app.fragment.CommonTabFragment;
import com.quasadex.app.fragment.CommonTitleFragment;
import com.quasadex.app.guide.CommonGuideActivity;
import com.quasadex.app.httpservice.DownloadManager;
import com.quasadex.app.utils.DateUtil;
import com.quasadex.app.utils.DigitalUtil;
import com.quasadex.app.utils.image.BitmapUtils;
import com.quasadex.app.utils.imageviewloader.ImageViewLoader;
import com.quasadex.app.utils.imageviewloader.ImageViewLoaderOptions;
import com.quasadex.app.widget.FragmentHost;
import com.quasadex.app.widget.LiteImageView;
import com.quasadex.app.widget.LoadListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The library parts no screen uses yet, each for a minimal caller. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryPartsTest {

    /**
     * Casts to ViewGroup, so it only works on containers; a plain View throws ClassCastException.
     */
    private static View child(View group, int index) {
        return ((ViewGroup) group).getChildAt(index);
    }

    private static TextView text(Context context, String s) {
        TextView t = new TextView(context);
        t.setText(s);
        return t;
    }

    /**
     * Casts the current drawable to BitmapDrawable, so it is only meaningful once a bitmap has
     * been set on the view.
     */
    private static Bitmap bitmapOf(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /**
     * Minimal CommonTabActivity with two tabs tagged home and mine, added after super.onCreate has
     * run.
     */
    public static class Tabs extends CommonTabActivity {
        protected View getMainTitle() { return text(this, "title"); }

        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addTabFragment(text(this, "首页"), new CommonTabFragment(), "home");
            addTabFragment(text(this, "我的"), new CommonTabFragment(), "mine");
        }
    }

    @Test
    public void tabActivitySwitchesTabsAndStacksFragmentsOnTheCurrentTab() {
        Tabs tabs = Robolectric.setupActivity(Tabs.class);
        FragmentManager fm = tabs.getSupportFragmentManager();
        assertEquals(1, tabs.getCurrentTabIndex()); // the tab added last
        // Clicking the first child of the tab container selects tab 0.
        child(tabs.findViewById(R.id.common_tabactivity_tab_container), 0).performClick();
        assertEquals(0, tabs.getCurrentTabIndex());
        assertEquals(View.INVISIBLE, tabs.findViewById(2).getVisibility());

        ((CommonTabFragment) fm.findFragmentByTag("home")).addFragment(new Fragment(), "detail", true);
        // The stacking transaction is not run synchronously, so it is executed here; otherwise the
        // lookup below could return null.
        fm.executePendingTransactions();
        // The stacked tag is prefixed with the tab index: tab 0 plus "detail" gives "0detail".
        assertTrue(fm.findFragmentByTag("0detail") != null);
        tabs.onBackPressed(); // pops the stacked fragment
        assertNull(fm.findFragmentByTag("0detail"));
        tabs.onBackPressed(); // nothing stacked on this tab: leaves
        assertTrue(tabs.isFinishing());
    }

    @Test
    public void tabActivityBackLeavesTheHiddenTabsFragments() {
        // Stacks detail on tab 0 and more on tab 1, then returns to tab 0. Back must pop the
        // visible tab's fragment, even though more was stacked later. The second back then
        // finishes the activity although more is still stacked on the hidden tab.
        Tabs tabs = Robolectric.setupActivity(Tabs.class);
        View bar = tabs.findViewById(R.id.common_tabactivity_tab_container);
        Fragment detail = new Fragment(), more = new Fragment();
        child(bar, 0).performClick();
        tabs.addFragment(detail, "detail", true);
        child(bar, 1).performClick();
        tabs.addFragment(more, "more", true);
        child(bar, 0).performClick();
        tabs.getSupportFragmentManager().executePendingTransactions();
        tabs.onBackPressed(); // the visible tab's fragment goes, though the hidden tab stacked later
        tabs.getSupportFragmentManager().executePendingTransactions();
        assertFalse(detail.isAdded());
        assertTrue(more.isAdded());
        tabs.onBackPressed();
        assertTrue(tabs.isFinishing());
    }

    /**
     * Minimal CommonTitleFragment supplying one title view and one content view. The base fragment
     * places them in its title and content holders.
     */
    public static class Titled extends CommonTitleFragment {
        protected View getFragmentContentView(LayoutInflater inflater) { return text(getActivity(), "content"); }

        protected View[] getFragmentTitleViews(LayoutInflater inflater) { return new View[] { text(getActivity(), "title") }; }
    }

    @Test
    public void titleFragmentShowsAndAccountDetailFragmentLogsOut() {
        // Signs in first so the logout row has a session to end.
        TestServer.signIn("13800000001");
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        Titled titled = new Titled();
        AccountDetailFragment account = new AccountDetailFragment();
        // Both fragments go into android.R.id.content in one transaction, run at once by the next
        // line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, titled)
                .add(android.R.id.content, account).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        View root = titled.getView();
        assertEquals("title", ((TextView) child(root.findViewById(R.id.common_titlefragment_title), 0)).getText());
        assertEquals("content", ((TextView) child(root.findViewById(R.id.common_titlefragment_content), 0)).getText());
        titled.showLoading(R.string.loading);
        // Idles the main looper so any work showLoading posts has run before isLoading and the
        // hint text are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(titled.isLoading());
        assertEquals(host.getString(R.string.loading), ((TextView) root.findViewById(R.id.hint)).getText().toString());
        titled.hideLoading();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(titled.isLoading());

        TextView logout = (TextView) account.getView().findViewById(R.id.accountdetail_title);
        assertEquals(host.getString(R.string.logout_current), logout.getText().toString());
        logout.performClick();
        // The logout tap must clear the account service's signed-in state.
        assertFalse(ArtisansApplication.getAccountService().isSignedin());
    }

    public static class Guide extends CommonGuideActivity {
        protected int[] getGuideContentList() { return new int[] { R.layout.fragment_accountdetail_layout, R.layout.activity_aboutus_layout }; }

        protected int[] getGuideNavigatorList() { return new int[] { R.drawable.icon_unselected, R.drawable.icon_selected }; }

        protected String[] getIntents() { return new String[] { "", "artisans://aboutus" }; }

        protected int[] getIntentsLayout() { return new int[] { 0, R.layout.fragment_accountdetail_layout }; }
    }

    /**
     * Returns null intents, to check that overlays are still built but get no click listener.
     */
    public static class GuideWithoutIntents extends Guide {
        protected String[] getIntents() { return null; }
    }

    @Test
    public void guidePagesOnAndItsLastPageOpensItsIntent() {
        Guide guide = Robolectric.setupActivity(Guide.class);
        ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_viewpager);
        ImageView navigator = (ImageView) guide.findViewById(R.id.guide_index);
        View overlay = child(guide.findViewById(R.id.guide_intent_layout), 0); // page 1's; page 0 has none
        assertEquals(2, pager.getAdapter().getCount());
        // Compares by constant state, because each getDrawable call returns its own drawable
        // instance.
        assertEquals(guide.getDrawable(R.drawable.icon_unselected).getConstantState(), navigator.getDrawable().getConstantState());
        assertEquals(View.INVISIBLE, overlay.getVisibility());

        // Moving to the last page must switch the navigator image to the selected icon and show
        // the overlay.
        pager.setCurrentItem(1);
        assertEquals(guide.getDrawable(R.drawable.icon_selected).getConstantState(), navigator.getDrawable().getConstantState());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.performClick();
        // The overlay click starts an activity for its intent's data string and finishes the
        // guide.
        assertEquals("artisans://aboutus", shadowOf(guide).getNextStartedActivity().getDataString());
        assertTrue(guide.isFinishing());
        // overlays without intents: shown, not clickable
        assertFalse(child(Robolectric.setupActivity(GuideWithoutIntents.class).findViewById(R.id.guide_intent_layout), 0).hasOnClickListeners());
    }

    @Test
    public void liteImageViewAndImageViewLoaderShowPicturesAtTheViewsSize() throws Exception {
        Activity host = Robolectric.setupActivity(Activity.class);
        // A 200x120 source is written as PNG to the cache so LiteImageView can load it by path.
        Bitmap source = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        File file = new File(host.getCacheDir(), "lite.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        LiteImageView lite = new LiteImageView(host);
        host.setContentView(lite, new ViewGroup.LayoutParams(50, 30));
        lite.setImageFilepath(file.getPath());
        // Gives the view its 50x30 size. Scaled to fit the view, the 200x120 picture shrinks by
        // 0.25 to 50x30, hence the expected height of 30.
        lite.layout(0, 0, 50, 30);
        // Decoding runs off the main thread, so the test polls until a bitmap arrives.
        assertTrue(TestServer.waitFor(() -> bitmapOf(lite) != null));
        assertEquals(30, bitmapOf(lite).getHeight());

        ImageView target = new ImageView(host);
        host.addContentView(target, new ViewGroup.LayoutParams(50, 30));
        shadowOf(Looper.getMainLooper()).idle(); // laid out on screen
        ImageViewLoaderOptions.Builder options = new ImageViewLoaderOptions.Builder();
        options.setLoadingDrawableRes(R.drawable.ic_launcher);
        // A loading drawable is set, so the view has a drawable before the load ends. That is why
        // the wait checks for height 30 and not merely a non-null drawable.
        ImageViewLoader.getInstance().loadImageFromBitmap(target, source, options.build());
        // shrunk to the view
        assertTrue(TestServer.waitFor(() -> target.getDrawable() != null && bitmapOf(target).getHeight() == 30));
    }

    @Test
    public void liteImageViewShowsAFileSetAfterLayoutAndBearsAMissingOne() throws Exception {
        Activity host = Robolectric.setupActivity(Activity.class);
        // Counts setImageBitmap calls; it is kept in an array so the anonymous subclass can update
        // it.
        int[] sets = new int[1];
        LiteImageView lite = new LiteImageView(host) {
            public void setImageBitmap(Bitmap bm) { sets[0]++; super.setImageBitmap(bm); }
        };
        host.setContentView(lite, new ViewGroup.LayoutParams(50, 30));
        shadowOf(Looper.getMainLooper()).idle(); // laid out at its final size
        // The file is set only after layout, so the load must still find the view's size and show
        // the picture.
        lite.setImageFilepath(TestServer.picture(new File(host.getCacheDir(), "late.png"), 100, 60, Color.RED).getPath());
        assertTrue(TestServer.waitFor(() -> bitmapOf(lite) != null));

        Throwable[] crash = new Throwable[1];
        // Records uncaught exceptions from loader threads. The system handler is restored in
        // finally so later tests are unaffected.
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            int before = sets[0];
            lite.setImageFilepath(new File(host.getCacheDir(), "none.png").getPath());
            // A missing file must end in two more setImageBitmap calls and no crash. The wait also
            // stops early on a recorded crash, so assertNull reports it.
            assertTrue(TestServer.waitFor(() -> sets[0] == before + 2 || crash[0] != null));
            assertNull(crash[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(system);
        }
    }

    @Test
    public void imageViewLoaderKeepsTheNewestLoadOfAView() throws Exception {
        Activity host = Robolectric.setupActivity(Activity.class);
        // held signals that the first load has reached the worker; release lets it continue.
        CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
        ImageView target = new ImageView(host) {
            public ScaleType getScaleType() { // the worker reads it before it shrinks: the first load waits
                // Only worker threads block, and only the first time, so main-thread reads and the
                // second load pass straight through.
                if (Looper.myLooper() != Looper.getMainLooper() && held.getCount() > 0) {
                    held.countDown();
                    try { release.await(); } catch (InterruptedException e) { }
                }
                return super.getScaleType();
            }
        };
        host.setContentView(target, new ViewGroup.LayoutParams(50, 30));
        // Reads the loader's private static executor by reflection. done is the current completed
        // count plus the two loads started below.
        Field field = ImageViewLoader.class.getDeclaredField("executor");
        field.setAccessible(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(null);
        long done = pool.getCompletedTaskCount() + 2;
        Bitmap older = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888), newer = older.copy(older.getConfig(), true);
        older.eraseColor(Color.BLUE);
        newer.eraseColor(Color.RED);
        // The older load blocks inside getScaleType on the worker. Awaiting held ensures it is in
        // flight before the newer load is queued.
        ImageViewLoader.getInstance().loadImageFromBitmap(target, older, null);
        held.await();
        ImageViewLoader.getInstance().loadImageFromBitmap(target, newer, null);
        assertTrue(TestServer.waitFor(() -> target.getDrawable() != null));
        release.countDown(); // the older load finishes last
        // Waits for both tasks, then idles the main looper so anything they posted reaches the
        // view. The pixel must still be red from the newer load.
        assertTrue(TestServer.waitFor(() -> pool.getCompletedTaskCount() == done));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.RED, bitmapOf(target).getPixel(0, 0));
    }

    @Test
    public void bitmapUtilsShrinksAVeryWidePicture() throws Exception {
        File wide = TestServer.picture(new File(ArtisansApplication.INSTANCE.getCacheDir(), "wide.png"), 6400, 100, Color.RED);
        // A 6400x100 picture must come back 700 pixels wide; only the width is checked.
        assertEquals(700, BitmapUtils.getShrinkedBitmapFromFile(wide.getPath()).getWidth());
    }

    @Test
    public void loadListAdapterResetAbortsTheRunningRequest() {
        List<String> calls = new ArrayList<String>();
        // Records start and abort calls instead of making requests; rows are passed through
        // unchanged.
        LoadListAdapter adapter = new LoadListAdapter(Robolectric.setupActivity(Activity.class)) {
            protected void startRequestData() { calls.add("start"); }
            protected void abortRequestData() { calls.add("abort"); }
            protected View getItemView(View convertView, Object data) { return convertView; }
        };
        adapter.getView(0, null, null); // the loading row starts a page request
        // reset must abort the request the loading row started; the recorded order shows start
        // came first.
        adapter.reset();
        assertEquals("[start, abort]", calls.toString());
    }

    @Test
    public void downloadManagerSavesThePictureAndTellsAFailure() {
        File dest = new File(ArtisansApplication.INSTANCE.getCacheDir(), "a1.png");
        // Downloads from the test server at Constants.HOST and returns true on success. The file
        // is then read for bounds only, checking its 40-pixel width without decoding pixels.
        assertTrue(new DownloadManager(Constants.HOST + "/image/showImage/S/a1.png", dest.getPath()).download());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(dest.getPath(), bounds);
        assertEquals(40, bounds.outWidth);
        // download returns false for a null URL, for a file the server lacks and for a destination
        // that is a directory.
        assertFalse(new DownloadManager(null, dest.getPath()).download());
        assertFalse(new DownloadManager(Constants.HOST + "/image/showImage/S/none.png", dest.getPath()).download());
        assertFalse(new DownloadManager(Constants.HOST + "/image/showImage/S/a1.png", dest.getParent()).download());
    }

    private static FilterBar.FilterBarItem item(String name, int id) {
        FilterBar.FilterBarItem item = new FilterBar.FilterBarItem();
        item.name = name;
        item.id = id;
        return item;
    }

    @Test
    public void filterBarPicksFromItsDropDown() {
        Activity host = Robolectric.setupActivity(Activity.class);
        // Built from an attribute set because the bar reads its fold and unfold arrows and its
        // total count from attributes.
        FilterBar bar = new FilterBar(host, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.foldDrawable, "@drawable/icon_home_down_arrow")
                .addAttribute(R.attr.unfoldDrawable, "@drawable/icon_expanded_arrow")
                .addAttribute(R.attr.totalCount, "2").build());
        host.setContentView(bar);
        List<String> chosen = new ArrayList<String>();
        bar.setListener((index, item) -> chosen.add(index + " " + item.name));
        // The third argument selects item 0 straight away, so the listener fires once before any
        // tap.
        bar.addFilter(0, new FilterBar.FilterBarItem[] { item("全部", 0), item("水电工", 1), item("油漆工", 2) }, 0);
        assertEquals("[0 全部]", chosen.toString());

        // The first tab is the first child of the bar's first child.
        View tab = child(bar.getChildAt(0), 0);
        tab.performClick();
        PopupWindow dropDown = shadowOf(host.getApplication()).getLatestPopupWindow();
        assertTrue(dropDown.isShowing());
        ((ListView) child(dropDown.getContentView(), 0)).performItemClick(null, 2, 2);
        // Clicking position 2 reports filter index 0 with that item's name, closes the drop-down
        // and shows the name on the tab.
        assertEquals("[0 全部, 0 油漆工]", chosen.toString());
        assertFalse(dropDown.isShowing());
        assertEquals("油漆工", ((TextView) child(child(tab, 0), 0)).getText());
        assertEquals(2, bar.getSelectedByIndex(0).id);

        bar.addFilter(2, new FilterBar.FilterBarItem[] { item("上海", 5) }); // before tab 1
        bar.addFilter(1, new FilterBar.FilterBarItem[] { item("价格", 7) });
        // Replacing tab 0 without a selection argument leaves nothing selected for it.
        bar.addFilter(0, new FilterBar.FilterBarItem[] { item("全部", 0), item("木瓦工", 3) }); // replaces tab 0
        assertNull(bar.getSelectedByIndex(0));
        String titles = "";
        // Each label sits three levels under the bar. The expected order shows tabs are ordered by
        // index, not by the order they were added.
        for (int i = 0; i < 3; i++) {
            titles += ((TextView) child(child(child(bar.getChildAt(0), i), 0), 0)).getText() + " ";
        }
        assertEquals("全部 价格 上海 ", titles);
    }

    @Test
    public void fragmentHostDateUtilAndDigitalUtil() {
        // A null bundle starts an empty host.
        FragmentHost host = new FragmentHost(null);
        // Pushes "detail" twice; the restored list holds it once.
        for (String tag : new String[] { "list", "detail", "detail" }) {
            host.pushFragment(1, tag);
        }
        host.setFocused(1);
        Bundle saved = new Bundle();
        // A round trip through a Bundle must keep the focused index and each group's tags.
        host.onSaveInstanceState(saved);
        FragmentHost restored = new FragmentHost(saved);
        assertEquals(1, restored.getFocused());
        assertEquals("[list, detail]", restored.getFragmentTagsByIndex(1).toString());
        restored.popFragment(1);
        restored.popFragment(0); // an empty group: nothing happens
        assertEquals("[list]", restored.getFragmentTagsByIndex(1).toString());

        // Relative times are measured from now: 30 seconds, 5 minutes and 3 hours ago.
        long now = System.currentTimeMillis();
        assertEquals("刚刚", DateUtil.getUpdateTimeString(now - 30000));
        assertEquals("5分钟之前", DateUtil.getUpdateTimeString(now - 5 * 60000));
        assertEquals("3小时之前", DateUtil.getUpdateTimeString(now - 3 * 3600000));
        assertEquals("2015-03-02", DateUtil.getUpdateTimeString(DateUtil.getTimeByString("2015-03-02")));
        assertEquals("2015-03-02 08:30:00", DateUtil.getTimeString2(DateUtil.getTimeByString2("2015-03-02 08:30:00")));
        // 1505 minutes is 1440 (one day) plus 60 (one hour) plus 5, giving "1d1h5m".
        assertEquals("1d1h5m", DateUtil.getPlainStringByMins("1505"));

        assertEquals("012cff", DigitalUtil.bytesToHexString(DigitalUtil.hexStringToBytes("012cff")));
        // "300.7" keeps only the whole part: 300 is 0x012C, so the bytes are 0x01, 0x2c. The next
        // line turns them back into 300.
        assertArrayEquals(new byte[] { 0x01, 0x2c }, DigitalUtil.stringToHexBytes("300.7"));
        assertEquals(300, DigitalUtil.bytesToLong(new byte[] { 0x01, 0x2c }));
        assertFalse(DigitalUtil.isTwoByteArrayEqual(new byte[] { 1 }, new byte[] { 2 }));
    }
}
