/*
 * Exercises the HTTP services that ArtisansApplication hands out: the main one, the image one and
 * the upload one, all of which report through HttpResponseHandler. mHandler records each callback
 * as a string in mEvents and keeps the last message in mMsg, and answered polls mEvents until a
 * given request id has finished or failed. upload returns a url the server then serves, which the
 * image tests pass to Picture, a WebImageView whose constructor blocks until its picture has come
 * or failed. Tests compare the whole event list, so an aborted request must produce no callback at
 * all, not even start.
 */
package com.obrilia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import com.obrilia.widget.WebImageView;
import com.quasadex.app.httpservice.HttpRequest;
import com.quasadex.app.httpservice.HttpResponseHandler;
import com.quasadex.app.httpservice.HttpService;
import com.quasadex.app.httpservice.HttpServiceMsg;
import com.quasadex.app.httpservice.HttpServiceSuccessfulMsg;
import com.quasadex.app.httpservice.util.ImageHttpRequestUtil;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Abort, failing over to the wrapped service, uploads, and the image service behind WebImageView. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HttpLayerTest {

    /** What a caller is told: "start id", "finish id", "failed id status". */
    private final List<String> mEvents = new ArrayList<String>();
    /**
     * The message from the latest finish or failed callback; upload reads the returned url from
     * it.
     */
    private HttpServiceMsg mMsg;

    private final HttpResponseHandler mHandler = new HttpResponseHandler() {
        public void onRequestStart(long id) { mEvents.add("start " + id); }
        public void onRequestFinish(long id, HttpServiceMsg msg) { mMsg = msg; mEvents.add("finish " + id); }
        // -1 is recorded when the message is null; the malformed-url test expects this value.
        public void onRequestFailed(long id, HttpServiceMsg msg) { mMsg = msg; mEvents.add("failed " + id + " " + (msg != null ? msg.statusCode : -1)); }
    };

    /**
     * Each request built here uses the hourly cache time, so repeating a path may be answered from
     * the cache rather than the server.
     */
    private static HttpRequest get(String path) {
        return new HttpRequest.Builder().setType(HttpRequest.TYPE_GET).setUrl(Constants.HOST + path)
                .setCacheTime(HttpRequest.CACHE_HOURLY).build();
    }

    private boolean answered(long id) {
        // Failed entries carry a status after the id, so they are searched for within the joined
        // list, while finish entries are matched whole.
        return TestServer.waitFor(() -> mEvents.contains("finish " + id) || mEvents.toString().contains("failed " + id));
    }

    @Test
    public void abortDropsTheCallbackAtAnyStage() throws Exception {
        HttpService http = ArtisansApplication.getHttpService();
        // Aborted right after execute, before any callback has run.
        long aborted = http.execute(get("/basedata/getAppConfig.json"), mHandler);
        http.abort(aborted);
        long handedOn = http.execute(get("/index/getBanners.json"), mHandler);
        // The pause lets the cache lookup miss so that the next abort hits a request waiting to be
        // handed on to the server.
        Thread.sleep(300); // the cache has missed; the hand-on to the server waits on the main looper
        http.abort(handedOn);
        long later = http.execute(get("/index/getIcons.json"), mHandler);

        // The third request still completes, so aborting the first two left the service working.
        assertTrue(answered(later));
        Thread.sleep(300); // time enough for the aborted one to come back too
        // Runs anything still posted to the main looper, so callbacks from the aborted requests
        // would show up in mEvents if any were sent.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the last request appears: neither aborted id got a start or an answer.
        assertEquals("[start " + later + ", finish " + later + "]", mEvents.toString());
    }

    @Test
    public void failedRequestGoesToTheWrappedServiceThenFailsToTheCaller() {
        // the cache misses, the wrapped DefaultHttpService asks the server, which has no such endpoint
        long id = ArtisansApplication.getHttpService().execute(get("/no/such/endpoint.json"), mHandler);

        assertTrue(answered(id));
        // The 404 reaches the caller as the failed message's status code.
        assertEquals("[start " + id + ", failed " + id + " 404]", mEvents.toString());
    }

    @Test
    public void malformedUrlFailsToTheCaller() {
        // The space makes the url malformed; both services fail without an HTTP status, which the
        // handler records as -1.
        long id = ArtisansApplication.getHttpService().execute(get("/index/getIcons.json?a b"), mHandler);
        long image = ArtisansApplication.getImageHttpService().execute(get("/image/showImage/S/a 1.png"), mHandler);

        assertTrue(answered(id) && answered(image));
        assertTrue(mEvents.contains("failed " + id + " -1") && mEvents.contains("failed " + image + " -1"));
    }

    private String upload(String path) throws Exception {
        mEvents.clear();
        long id = ArtisansApplication.getUploadService().uploadFile(Constants.HOST + "/image/uploadPic.json", path, mHandler);
        assertTrue(answered(id));
        // On finish, the url is read from the reply's data object; any failure yields null.
        return mEvents.contains("finish " + id)
                ? ((HttpServiceSuccessfulMsg) mMsg).result.getJSONObject("data").getString("url") : null;
    }

    @Test
    public void uploadSendsTheFileAndAnswersItsUrl() throws Exception {
        // TestServer.picture writes an 8 by 8 red picture to the cache directory and returns the
        // file.
        File file = TestServer.picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png"), 8, 8, Color.RED);
        String url = upload(file.getPath());
        try (InputStream served = new URL(url).openStream()) {
            // The bytes served back from the returned url must equal the uploaded file's bytes
            // exactly.
            assertArrayEquals(java.nio.file.Files.readAllBytes(file.toPath()), served.readAllBytes());
        }
        // a file that is not there fails
        assertNull(upload(new File(file.getParentFile(), "missing.png").getPath()));
        // mEvents was cleared by upload, so its last entry belongs to the missing-file request.
        assertTrue(mEvents.get(mEvents.size() - 1).startsWith("failed"));
    }

    /** WebImageView at a size, telling when its picture has come or failed. */
    private static class Picture extends WebImageView {
        /**
         * Set by the callbacks below and polled by the constructor's wait.
         */
        boolean mDone;

        Picture(Context context, String url, int width, int height) {
            super(context);
            // The size is given before setUrl; the image test shows that the bitmap then comes
            // scaled to it, for example 120 by 80 shown as 60 by 40.
            layout(0, 0, width, height);
            setUrl(url);
            assertTrue(TestServer.waitFor(() -> mDone));
        }

        Bitmap bitmap() {
            // Returns null when no bitmap was set, as after a failed request.
            return getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) getDrawable()).getBitmap() : null;
        }

        @Override
        public void onRequestFinish(long id, HttpServiceMsg msg) {
            super.onRequestFinish(id, msg);
            mDone = true;
        }

        @Override
        public void onRequestFailed(long id, HttpServiceMsg msg) {
            super.onRequestFailed(id, msg);
            mDone = true;
        }
    }

    @Test
    public void imageServiceDecodesScalesAndCachesWhatWebImageViewShows() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String url = upload(TestServer.picture(new File(context.getCacheDir(), "picture.png"), 120, 80, Color.RED).getPath());

        // The 120 by 80 upload is shown at 60 by 40, and its centre pixel stays red.
        Bitmap shown = new Picture(context, url, 60, 40).bitmap();
        assertEquals(60, shown.getWidth());
        assertEquals(40, shown.getHeight());
        assertEquals(Color.RED, shown.getPixel(30, 20));

        // After reset the server no longer has the upload, so the second picture can only come
        // from the image cache.
        TestServer.server.reset(); // the server forgets the upload; the cache still has it at 60x40
        shown = new Picture(context, url, 60, 40).bitmap();
        assertEquals(60, shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(30, 20));
        // another size is another cache key, so the server is asked, and it fails
        assertNull(new Picture(context, url, 30, 20).bitmap());
    }

    @Test
    public void webImageViewKeepsItsCachePolicyWhenAttached() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String url = upload(TestServer.picture(new File(context.getCacheDir(), "picture.png"), 8, 8, Color.RED).getPath());
        int[] answers = new int[1];
        // Counts finishes without calling super, so the test counts replies rather than checking
        // what the view shows.
        WebImageView view = new WebImageView(context) {
            @Override
            public void onRequestFinish(long id, HttpServiceMsg msg) { answers[0]++; }
        };
        view.layout(0, 0, 8, 8);
        // setUrlNonCache asks once while the view is still unattached.
        view.setUrlNonCache(url);
        Robolectric.setupActivity(Activity.class).setContentView(view); // attached, it asks again
        // Two finishes: one from setUrlNonCache and one from attaching the view.
        assertTrue(TestServer.waitFor(() -> answers[0] == 2));
        try (Cursor rows = context.openOrCreateDatabase("cache", Context.MODE_PRIVATE, null).rawQuery("SELECT K FROM imagecache", null)) {
            // No row in imagecache shows that neither reply was stored, so the non-cache policy
            // held on the request made when the view was attached.
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void imageServiceReadsAReplyWithoutLengthRefetchesPastCacheTimeAndFailsOnANonImage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] png = java.nio.file.Files.readAllBytes(TestServer.picture(new File(context.getCacheDir(), "p.png"), 8, 8, Color.RED).toPath());
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A length of 0 in sendResponseHeaders makes the JDK server send a chunked body with no
        // Content-Length.
        chunked.createContext("/", ex -> { ex.sendResponseHeaders(200, 0); ex.getResponseBody().write(png); ex.close(); });
        chunked.start();
        // Port 0 above lets the system choose a free port, which is read back here.
        String url = "http://127.0.0.1:" + chunked.getAddress().getPort() + "/p.png";
        try {
            assertEquals(Color.RED, new Picture(context, url, 4, 4).bitmap().getPixel(2, 2));
        } finally {
            chunked.stop(0);
        }
        // stored over an hour ago, past WebImageView's cache time: asked again of the server, now gone
        context.openOrCreateDatabase("cache", Context.MODE_PRIVATE, null).execSQL("UPDATE imagecache SET T = T - 3600001");
        // The server is stopped, so the refetch fails and no bitmap is shown.
        assertNull(new Picture(context, url, 4, 4).bitmap());

        long id = ArtisansApplication.getImageHttpService().execute(
                new ImageHttpRequestUtil.Builder(get("/basedata/getAppConfig.json")).setWidth(4).setHeight(4).build(), mHandler);
        assertTrue(answered(id));
        // The HTTP status was 200, yet the request fails because the body is not an image.
        assertEquals("[start " + id + ", failed " + id + " 200]", mEvents.toString());
    }
}
