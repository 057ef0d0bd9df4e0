/*
 * Serves responses from a SQLite table keyed by URL and fills that table from successful replies.
 * Its doInBackground only looks up the cache; a miss or an expired entry yields null, which the
 * base class treats as a failure and hands to the wrapped service. The handler wrapped in execute
 * is the one registered for the request ID, so a success from the wrapped service also reaches it,
 * and fresh replies are stored here before the caller's handler runs.
 */
package com.quasadex.app.httpservice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheHttpService extends AbstractHttpService
{

    private static final boolean DEBUG = true;
    
    private static final String DBName = "cache";
    private static final String TABLE_CACHE = "httpcache";

    private SQLiteDatabase cacheDB;
    private static final String TAG = CacheHttpService.class.getSimpleName();

    public CacheHttpService(Context context, HttpService httpService)
    {
        super(httpService);

        // Opens or creates the app-private database and the table once per instance; K holds the
        // URL, T the write time in milliseconds and V the JSON text as bytes.
        cacheDB = context.openOrCreateDatabase(DBName, Context.MODE_PRIVATE, null);
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_CACHE).append(" (");
        sb.append("K TEXT PRIMARY KEY, "); // key
        sb.append("T LONG, ");// timestamp
        sb.append("V BLOB ");// value
        sb.append(");");
        cacheDB.execSQL(sb.toString());
    }

    @Override
    public long execute(HttpRequest request, HttpResponseHandler handler)
    {
        if(DEBUG)
        {
            Log.d(TAG, "start to execute url=" + request.getUrl());
        }
        
        // The caller's handler is wrapped so that each successful reply goes through the cache
        // write first, on the Handler's thread.
        return super.execute(request, new WrappedHttpResponseHandler(handler)
        {
            
            @Override
            public void onRequestFinish(long id, HttpServiceMsg msg)
            {
                // A cache time of zero disables both storing and lookup; a cache hit is not written
                // back, so it does not renew the entry.
                if (request.getCacheTime() != HttpRequest.CACHE_NEVER && !(msg instanceof CachedMsg))
                {
                    // The URL is looked up only to choose between update and insert, since K is
                    // the primary key.
                    String sql = "SELECT * FROM httpcache WHERE K=?";
                    Cursor c = null;
                    try
                    {
                        c = cacheDB.rawQuery(sql, new String[] { request.getUrl() });

                        ContentValues values = new ContentValues();
                        values.put("K", request.getUrl());
                        values.put("T", System.currentTimeMillis());
                        // The base class calls onRequestFinish only for non-null, non-failed
                        // messages with status 200; the cast expects such a message to be an
                        // HttpServiceSuccessfulMsg.
                        values.put("V", ((HttpServiceSuccessfulMsg) msg).result.toString()
                                .getBytes());
                        
                        if (c.moveToFirst())
                        {
                            cacheDB.update(TABLE_CACHE, values, "K=?", new String[] { request.getUrl()});
                        }
                        else
                        {
                            cacheDB.insert(TABLE_CACHE, null, values);
                        }
                    }
                    finally
                    {
                        if (c != null)
                        {
                            c.close();
                        }
                    }
                }

                // The caller's handler runs after the write, so it already sees the updated cache.
                super.onRequestFinish(id, msg);
            }
        });
    }


    /**
     * A reply read from the cache.
     */
    private static class CachedMsg extends HttpServiceSuccessfulMsg
    {
        /**
         * Marks replies read from the cache so that the write path skips them; they always report
         * status 200.
         */
        CachedMsg(JSONObject result)
        {
            super(200, result);
        }
    }

    /**
     * 仅查询缓存；未命中时返回null，由构造函数中传入的HttpService继续处理
     */
    @Override
    protected HttpServiceMsg doInBackground(HttpRequest request)
    {
        HttpServiceSuccessfulMsg msg = null;
        // When the cache time is CACHE_NEVER, the lookup is skipped and null is returned, so the
        // request goes straight to the wrapped service.
        if (HttpRequest.CACHE_NEVER != request.getCacheTime())
        {            
            if(DEBUG){
                Log.d(TAG, "search result in database for url "
                        + request.getUrl());
            }
            String sql = "SELECT T , V FROM " + TABLE_CACHE + " WHERE K=?";
            Cursor c = null;
            try
            {
                c = cacheDB.rawQuery(sql, new String[] { request.getUrl() });

                if (c.moveToFirst())
                {
                    long time = c.getLong(0);
                    byte[] blob = c.getBlob(1);

                    // The JSON is parsed before the expiry check; stored text that is not JSON
                    // throws, is caught below and counts as a miss.
                    JSONObject json = new JSONObject(new String(blob));

                    // An entry is fresh until its write time plus the cache time has passed;
                    // written at 1000 ms with a cache time of 500, it is served up to 1500 ms and
                    // deleted on the first lookup after that.
                    if (request.getCacheTime() + time < System
                            .currentTimeMillis())
                    {
                        Log.i(TAG, "remove expired cache for url "
                                + request.getUrl());
                        // An expired entry is deleted and msg stays null, so the wrapped service
                        // fetches a fresh copy.
                        cacheDB.delete(TABLE_CACHE, "K=?",
                                new String[] { request.getUrl() });
                    }
                    else
                    {
                        Log.i(TAG, "hit the cache for url=" + request.getUrl() + " !!");
                        msg = new CachedMsg(json);
                                    
                        return msg;
                    }
                }
                else
                {
                    Log.i(TAG, "can't find result in database for url " + request.getUrl());
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }
        // A null result means a miss; with no wrapped service, the caller receives onRequestFailed
        // with a null message.
        return msg;
    }
}
