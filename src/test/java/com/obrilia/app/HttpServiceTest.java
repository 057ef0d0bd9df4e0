/*
 * Runs requests through ArtisansApplication's HTTP service and checks the reply JSON, the thread
 * the callback runs on, and how the httpcache table chooses between a cached answer and the
 * server. run blocks until a callback fills mReply and returns the result as a JSONObject.
 * phoneCalls reads a counter from an artisan reply so that the cache test can tell a stored answer
 * from a fresh one after the counter is bumped on the server.
 */
package com.obrilia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.quasadex.app.httpservice.HttpRequest;
import com.quasadex.app.httpservice.HttpResponseHandler;
import com.quasadex.app.httpservice.HttpServiceMsg;
import com.quasadex.app.httpservice.HttpServiceSuccessfulMsg;

import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's HTTP layer against the stand-in server, and its cache. */
@RunWith(RobolectricTestRunner.class)
public class HttpServiceTest {

    /**
     * Index 0 holds the result JSON, or the string "failed"; index 1 holds the thread that ran
     * onRequestFinish.
     */
    private final Object[] mReply = new Object[2]; // result, callback thread

    private JSONObject run(HttpRequest request) {
        // Cleared so that the wait below covers only this request's answer.
        mReply[0] = null;
        ArtisansApplication.getHttpService().execute(request, new HttpResponseHandler() {
            public void onRequestStart(long id) {}
            public void onRequestFinish(long id, HttpServiceMsg msg) {
                mReply[0] = ((HttpServiceSuccessfulMsg) msg).result;
                mReply[1] = Thread.currentThread();
            }
            public void onRequestFailed(long id, HttpServiceMsg msg) {
                mReply[0] = "failed";
            }
        });
        assertTrue(TestServer.waitFor(() -> mReply[0] != null));
        // A failed request leaves the string "failed" here, so the cast throws and the test fails.
        return (JSONObject) mReply[0];
    }

    private int phoneCalls(long cacheTime) throws Exception {
        JSONObject reply = run(new HttpRequest.Builder().setType(HttpRequest.TYPE_GET)
                .setUrl(Constants.HOST + "/artisans/getArtisan.json?aid=2").setCacheTime(cacheTime).build());
        // The counter sits at data.artisanStatResult.phoneCalls in the reply.
        return reply.getJSONObject("data").getJSONObject("artisanStatResult").getInt("phoneCalls");
    }

    @Test
    public void postRoundTripAnswersOnMainThread() throws Exception {
        NameValuePair[] form = { new BasicNameValuePair("phone", "13800000001"), new BasicNameValuePair("pwd", "123456") };
        JSONObject reply = run(new HttpRequest.Builder().setType(HttpRequest.TYPE_POST)
                .setUrl(Constants.HOST + "/user/login.json").addEntity(Arrays.asList(form)).build());

        // The finish callback ran on the main looper's thread, not on a worker.
        assertSame(Looper.getMainLooper().getThread(), mReply[1]);
        assertEquals(200, reply.getInt("code"));
        assertEquals("1001", reply.getJSONObject("data").getString("uid"));
        assertFalse(reply.getJSONObject("data").getJSONObject("token").getString("token").isEmpty());
    }

    @Test
    public void cacheAnswersWithinCacheTimeOfStoringThenAsksServer() throws Exception {
        // The first request asks the server and stores the reply with a 60 s cache time.
        assertEquals(0, phoneCalls(60000));
        // Bumps the counter on the server; this request sets no cache time.
        run(new HttpRequest.Builder().setType(HttpRequest.TYPE_GET)
                .setUrl(Constants.HOST + "/artisans/updatePhoneCalls.json?aid=2").build());

        SQLiteDatabase cache = ArtisansApplication.INSTANCE.openOrCreateDatabase("cache", Context.MODE_PRIVATE, null);
        // Moves every stored time back 59 s, still inside the 60 s window.
        cache.execSQL("UPDATE httpcache SET T = T - ?", new Object[] { 59000 }); // stored 59 s ago
        assertEquals(0, phoneCalls(60000)); // from the cache
        // Another 2 s makes 61 s, past 60, because the cache hit above did not reset the stored
        // time; the server now answers with the bumped count of 1.
        cache.execSQL("UPDATE httpcache SET T = T - ?", new Object[] { 2000 }); // 61 s ago: the hit renewed nothing
        assertEquals(1, phoneCalls(60000));
    }
}
