package com.obrilia.app;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.obrilia.app.activity.RegisterActivity;
import com.obrilia.app.activity.RegisterActivity2;
import com.quasadex.app.location.LocationService;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The artisan registration form (uploads, validation, submit) and the registration web page. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * The form under test, set by open(); every helper reads it, so open() must run first.
     */
    private RegisterActivity2 mActivity;

    /** Opens the form as the menu's register link does; the job-type boxes come 300 ms later. */
    private void open() {
        // TestServer.open also asserts that the manifest resolves this intent to
        // RegisterActivity2.
        mActivity = TestServer.open(RegisterActivity2.class, new Intent(Intent.ACTION_VIEW, Uri.parse("artisans://register2")));
        // Advances the main looper 300 ms so the delayed job-type boxes exist before check() looks
        // for them.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /** Picks a picture in the image picker for the photo or the ID and waits for its upload. */
    private void upload(int button, int toast) throws Exception {
        mActivity.findViewById(button).performClick();
        Intent picker = shadowOf(mActivity).getNextStartedActivity();
        // The picker is asked for at most one picture.
        assertEquals("artisans://imagepicker", picker.getDataString());
        assertEquals(1, picker.getIntExtra("max", 0));
        File png = new File(mActivity.getCacheDir(), "picked.png");
        // Copies a drawable from the source tree, a path taken relative to the working directory,
        // into the app's cache so the picker result points at a real file.
        Files.copy(Paths.get("src/main/res/drawable/ic_empty.png"), png.toPath(), REPLACE_EXISTING);
        shadowOf(mActivity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("urls", new String[] { "file://" + png }));
        String text = mActivity.getString(toast);
        // The upload completes through HTTP callbacks on the main looper, so the toast is waited
        // for rather than read at once.
        assertTrue(TestServer.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())));
    }

    private void type(int id, String text) {
        ((EditText) mActivity.findViewById(id)).setText(text);
    }

    /**
     * Finds views under the container whose text matches, then checks the first; no match throws
     * IndexOutOfBoundsException.
     */
    private void check(int id, String text) {
        ArrayList<View> found = new ArrayList<View>();
        mActivity.findViewById(id).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        ((CheckBox) found.get(0)).setChecked(true);
    }

    private void submitShows(int toast) {
        mActivity.findViewById(R.id.register_submit).performClick();
        // Read without waiting, because validation failures toast during the click itself.
        assertEquals(mActivity.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    private static JSONObject get(String path) throws Exception {
        // Constants.HOST points at the server TestServer started, so this reads the same data the
        // app wrote.
        HttpURLConnection c = (HttpURLConnection) new URL(Constants.HOST + path).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void validationToastsComeInOrder() throws Exception {
        open();
        // The required fields are reported one at a time in a fixed order; each step fills only
        // the field just reported, so the next missing one shows.
        submitShows(R.string.toast_empty_photo);
        upload(R.id.register_photo_submit, R.string.toast_upload_photo_success);
        submitShows(R.string.toast_empty_name);
        type(R.id.register_name, "李师傅");
        submitShows(R.string.toast_empty_idcard);
        type(R.id.register_id, "320100198001010022");
        submitShows(R.string.toast_empty_mobile);
        type(R.id.register_mobile, "13900000009");
        submitShows(R.string.toast_empty_workage);
        type(R.id.register_workage, "8");
        submitShows(R.string.toast_empty_worktype);
    }

    @Test
    public void submitSendsTheFormWithPhotosAreasJobTypesAndSex() throws Exception {
        open();
        upload(R.id.register_photo_submit, R.string.toast_upload_photo_success);
        upload(R.id.register_idphoto_submit, R.string.toast_upload_idphoto_success);
        type(R.id.register_name, "李师傅");
        type(R.id.register_id, "320100198001010022");
        type(R.id.register_mobile, "13900000009");
        type(R.id.register_workage, "8");
        ((Spinner) mActivity.findViewById(R.id.register_sex)).setSelection(1);
        // Runs the spinner's selection callback and other pending UI work before the boxes are
        // ticked.
        ShadowLooper.idleMainLooper();
        check(R.id.register_area, "徐汇区");
        check(R.id.register_worktype, "水电工");
        mActivity.findViewById(R.id.register_submit).performClick();
        String done = mActivity.getString(R.string.toast_register_success);
        assertTrue(TestServer.waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast())));

        // The test expects the server to give the new artisan aid 5.
        JSONObject artisan = get("/artisans/getArtisan.json?aid=5").getJSONObject("data").getJSONObject("artisan");
        assertEquals("李师傅", artisan.getString("name"));
        assertEquals(2, artisan.getInt("sex")); // 女
        // The photo view's tag holds the URL the upload returned, which must match the saved pic.
        assertEquals(mActivity.findViewById(R.id.register_photo).getTag(), artisan.getString("pic"));
        assertEquals("水电工", artisan.getJSONArray("jobTypes").getJSONObject(0).getString("name"));
        assertEquals("徐汇区", artisan.getJSONArray("regions").getJSONObject(0).getString("name"));
        String id = (String) mActivity.findViewById(R.id.register_idphoto).getTag();
        // The ID photo's URL must be downloadable from the server.
        assertEquals(200, ((HttpURLConnection) new URL(id).openConnection()).getResponseCode());

        // a second submit with the same ID card: the server's refusal is shown
        mActivity.findViewById(R.id.register_submit).performClick();
        assertTrue(TestServer.waitFor(() -> "该身份证号已登记".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void registerPageOpensWithUidAndLocation() {
        TestServer.signIn("13800000001");
        // The location is set before the activity is built, since the page URL is made when it
        // starts.
        ArtisansApplication.getLocationService().setLastLocation(new LocationService.Location(31.188, 121.437));
        RegisterActivity page = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The container id comes from the library's R class; its first child is the WebView.
        ViewGroup container = page.findViewById(com.quasadex.app.R.id.customtitle_activity_container);
        Uri url = Uri.parse(shadowOf((WebView) container.getChildAt(0)).getLastLoadedUrl());
        // The uid the test expects for the account signed in above.
        assertEquals("1001", url.getQueryParameter("uid"));
        assertEquals("31.188", url.getQueryParameter("lat"));
        assertEquals("121.437", url.getQueryParameter("lng"));
    }
}
