/*
 * Checks ImagePickerActivity and ImageBrowserActivity against a media store holding four pictures.
 * Media is registered under the MediaStore authority and answers the picker's queries from an
 * in-memory SQLite table, which setUp fills through image with real files in external storage. The
 * file urls of the png and jpeg pictures are kept in a, b and c for comparison. Tests drive the
 * picker's grid, category popup and finish button through their views, read the results from the
 * activity shadows, and in the preview test hand the browser's result back to the picker.
 */
package com.obrilia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quasadex.app.R;
import com.quasadex.app.utils.image.ImageBrowserActivity;
import com.quasadex.app.utils.image.ImagePickerActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The image picker by folder, its category popup, the max, the browser preview, the returned urls. */
@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {

    /** The system's media provider: an in-memory images table that answers the picker's SQL. */
    public static class Media extends ContentProvider {
        /**
         * Created in onCreate; SQLiteDatabase.create(null) gives an in-memory database that lasts
         * only as long as this provider instance.
         */
        private SQLiteDatabase mDb;
        @Override public boolean onCreate() {
            mDb = SQLiteDatabase.create(null);
            mDb.execSQL("create table images (_id integer primary key, _data text, mime_type text, date_modified integer)");
            return true;
        }
        /**
         * Passes projection, selection, arguments and sort order straight to the images table,
         * with no grouping and without looking at the uri.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return mDb.query("images", p, s, a, null, null, o); }
        /**
         * Returns the given uri with the new row id appended, as a media store insert does.
         */
        @Override public Uri insert(Uri u, ContentValues v) { return ContentUris.withAppendedId(u, mDb.insert("images", null, v)); }
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * File urls of the pictures modified at 100 (a, png), 200 (b, jpeg) and 300 (c, png), so c is
     * newest.
     */
    private String a, b, c;

    @Before
    public void setUp() throws Exception {
        // The provider must be registered before image inserts rows through the content resolver.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        a = image("DCIM/Camera/a.png", "image/png", 100);
        b = image("DCIM/Camera/b.jpg", "image/jpeg", 200);
        c = image("Pictures/Screenshots/c.png", "image/png", 300);
        // The gif is listed but not kept, so that the tests can check it is left out.
        image("Download/d.gif", "image/gif", 400);
    }

    /** A real small picture in external storage, listed in the media store. */
    private static String image(String path, String mime, int modified) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        // Every entry copies the same app drawable, so each file is a readable picture;
        // REPLACE_EXISTING lets a rerun overwrite it.
        Files.copy(Paths.get("src/main/res/drawable/ic_empty.png"), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATA, f.getPath());
        v.put(MediaStore.Images.Media.MIME_TYPE, mime);
        v.put(MediaStore.Images.Media.DATE_MODIFIED, modified);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        return "file://" + f.getPath();
    }

    /** Opens the picker the way the app's screens do. */
    static ImagePickerActivity open(int max) {
        // The max extra caps how many pictures can be selected.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("artisans://imagepicker")).putExtra("max", max);
        return TestServer.open(ImagePickerActivity.class, intent);
    }

    private static void click(Activity picker, int position, int id) {
        GridView grid = picker.findViewById(R.id.imagepicker_gridview);
        // Builds a fresh cell view for the position and clicks one child in it, either the select
        // mark or the picture, chosen by id.
        grid.getAdapter().getView(position, null, grid).findViewById(id).performClick();
    }

    @Test
    public void picksUpToMaxFromFoldersAndReturnsUrls() {
        ImagePickerActivity picker = open(2);
        GridView grid = picker.findViewById(R.id.imagepicker_gridview);
        TextView category = picker.findViewById(R.id.imagepicker_category);
        // the camera cell, then jpeg and png pictures newest first; the gif is left out
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals(c, grid.getAdapter().getItem(1));
        assertEquals("全部图片", category.getText().toString());

        // Selects c, b and a in that order; with a max of 2 the third is not added.
        for (int i = 1; i <= 3; i++) {
            click(picker, i, R.id.imagepicker_item_select);
        }
        // The finish label shows the count selected over the max.
        assertEquals("完成(2/2)", TestServer.text(picker, R.id.imagepicker_finish));

        category.performClick();
        category.performClick(); // a second tap closes the popup
        // The second tap must have closed the popup the first tap opened.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        category.performClick();
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(3, list.getAdapter().getCount());
        String[] rows = new String[3];
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows[i] = ((TextView) row.findViewById(R.id.imagepicker_category_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.imagepicker_category_count)).getText();
        }
        // One row for all pictures and one per parent folder with its picture count: Screenshots
        // holds c and Camera holds a and b.
        assertArrayEquals(new String[] { "All 3", "Screenshots 1", "Camera 2" }, rows);
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertEquals("Camera", category.getText().toString());
        // Inside a folder there is no camera cell, only its two pictures.
        assertEquals(2, grid.getAdapter().getCount());
        // The newest picture in Camera, b, comes first.
        assertEquals(b, grid.getAdapter().getItem(0));

        picker.findViewById(R.id.imagepicker_finish).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The selection made before the folder change is kept and returned in the order it was
        // made.
        assertArrayEquals(new String[] { c, b }, shadowOf(picker).getResultIntent().getStringArrayExtra("urls"));
    }

    @Test
    public void recreatedPickerKeepsItsFolderAndMax() {
        ActivityController<ImagePickerActivity> controller = Robolectric.buildActivity(ImagePickerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("artisans://imagepicker")).putExtra("max", 2)).setup();
        controller.get().findViewById(R.id.imagepicker_category).performClick();
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2); // Camera
        // recreate destroys the activity and builds it again from its saved state.
        ImagePickerActivity picker = controller.recreate().get(); // e.g. a rotation
        assertEquals("Camera", TestServer.text(picker, R.id.imagepicker_category));
        // Position 0 is b because the Camera folder is still chosen and has no camera cell.
        assertEquals(b, ((GridView) picker.findViewById(R.id.imagepicker_gridview)).getAdapter().getItem(0));
        click(picker, 0, R.id.imagepicker_item_select);
        // One of 2, so the max survived the recreation.
        assertEquals("完成(1/2)", TestServer.text(picker, R.id.imagepicker_finish));
    }

    @Test
    public void previewSelectsInTheBrowserAndReturnsItsSelection() {
        ImagePickerActivity picker = open(9);
        // Position 1 is c, the newest picture.
        click(picker, 1, R.id.imagepicker_item_select);
        // Tapping the picture rather than its mark opens a preview and does not select it.
        click(picker, 3, R.id.imagepicker_item_image);
        Intent preview = shadowOf(picker).getNextStartedActivity();
        assertEquals(ImageBrowserActivity.class.getName(), preview.getComponent().getClassName());
        // The preview gets every picture of the list, newest first, and the tapped picture a is
        // third.
        assertArrayEquals(new String[] { c, b, a }, preview.getStringArrayExtra("urls"));

        ImageBrowserActivity browser = Robolectric.buildActivity(ImageBrowserActivity.class, preview).setup().get();
        // The browser opens on the tapped picture, third of three.
        assertEquals("3/3", TestServer.text(browser, R.id.imagebrowser_index));
        browser.findViewById(R.id.imagebrowser_selectmark).performClick();
        // Marking a in the browser adds to the selection the picker passed in, giving two of the
        // max of 9.
        assertEquals("完成(2/9)", TestServer.text(browser, R.id.imagebrowser_finish));
        browser.findViewById(R.id.imagebrowser_finish).performClick();
        Intent selected = shadowOf(browser).getResultIntent();
        assertArrayEquals(new String[] { c, a }, selected.getStringArrayExtra("selected"));

        // Delivers the browser's result to the picker, which then finishes with the same selection
        // as its own result.
        shadowOf(picker).receiveResult(preview, Activity.RESULT_OK, selected);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertArrayEquals(new String[] { c, a }, shadowOf(picker).getResultIntent().getStringArrayExtra("urls"));
    }
}
