/*
 * Caches decoded images in a private SQLite table, one row per request key holding insert time and
 * PNG bytes. doInBackground returns a cached bitmap as a 200 message, or null on a miss, and
 * deletes rows older than the request's cache time. execute wraps the caller's handler so each
 * finished result is written to the table before the handler sees it.
 */
package com.quasadex.app.httpservice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.quasadex.app.httpservice.util.ImageHttpRequestUtil;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;

/**
 * Http Service with cache provided.
 * 
 */
public class CacheImageHttpService extends AbstractHttpService {
  
  //Database Info.
  private static final String DBName = "cache";
  private static final String TABLE_CACHE = "imagecache";
  private static final String TAG = "CacheImageHttpService";

  private SQLiteDatabase cacheDB;

  private static final boolean DEBUG = true;

  public CacheImageHttpService(final Context context, HttpService httpService) {
    super(httpService);
    cacheDB = context.openOrCreateDatabase(DBName, Context.MODE_PRIVATE, null);
    StringBuilder createSQL = new StringBuilder();
    createSQL.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_CACHE).append(" (");
    // K is the primary key, so there is at most one row per key; T is the insert time in
    // milliseconds and V holds the PNG bytes.
    createSQL.append("K TEXT PRIMARY KEY, ");
    createSQL.append("T LONG, ");
    createSQL.append("V BLOB ");
    createSQL.append(");");
    cacheDB.execSQL(createSQL.toString());
  }

  @Override
  public long execute(final HttpRequest request, HttpResponseHandler rh) {
    if (DEBUG) {
      Log.d(TAG, "start to execute url=" + request.getUrl());
    }
    return super.execute(request, new WrappedHttpResponseHandler(rh) {
      
      @Override
      public void onRequestFinish(long requestId, HttpServiceMsg msg) {
        // Requests with CACHE_NEVER skip storage; any other cache time stores the result once.
        if (request.getCacheTime() != HttpRequest.CACHE_NEVER) {
          String key = ImageHttpRequestUtil.getKey(request);
          String sql = "SELECT * FROM " + TABLE_CACHE + " WHERE K=?";
          Cursor cursor = null;
          try { 
            cursor = cacheDB.rawQuery(sql, new String[] { key });
            // An existing row is left untouched, so a second fetch neither refreshes T nor
            // replaces the image.
            if (cursor.moveToFirst() == false) {
              ContentValues values = new ContentValues();
              values.put("K", key);
              values.put("T", System.currentTimeMillis());
              // The message is cast to the image type; any other message type throws here and
              // lands in the catch, so nothing is stored but the handler is still called.
              ByteArrayOutputStream os = new ByteArrayOutputStream();
              ((ImageHttpServiceSuccessfulMsg)msg).bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
              values.put("V", os.toByteArray());
              cacheDB.insert(TABLE_CACHE, null, values);
            }
          } catch(Exception e) {
            e.printStackTrace();
          } finally {
            if (cursor != null) {
              cursor.close();
            }
          }
        }
        super.onRequestFinish(requestId, msg);
      }
    });
  }

  @Override
  protected HttpServiceMsg doInBackground(HttpRequest hr) {
    String key = ImageHttpRequestUtil.getKey(hr);
    if (DEBUG) {
      Log.d(TAG, "search result in database for key " + key);
    }
    String sql = "SELECT T , V FROM " + TABLE_CACHE + " WHERE K=?";
    Cursor cursor = null;
    try {
      cursor = cacheDB.rawQuery(sql, new String[] { key });
      if (cursor.moveToFirst()) { //has data, in cache
        // Example for the expiry test below: with CACHE_HOURLY (3600000) and T=1000000, at
        // now=4700000 it gives 1100000 > 1000000, so the row is deleted; with CACHE_NEVER (0)
        // nearly any stored row is expired.
        long t = cursor.getLong(0);
        byte[] data = cursor.getBlob(1);
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        // subtraction avoids overflow for CACHE_PERMANENT
        if (System.currentTimeMillis() - hr.getCacheTime() > t) {
          if (DEBUG) {
            Log.i(TAG, "remove expired cache for url " + hr.getUrl());
          }
          cacheDB.delete(TABLE_CACHE, "K=?", new String[] { key });
          // An expired row is a miss, so the image is fetched afresh.
          return null;
        }
        // Bytes that do not decode give a null bitmap; such a row counts as a miss but stays in
        // the table.
        if (bmp == null) {
          return null;
        } else {
          if (DEBUG) {
            Log.i(TAG, "hit the cache for url=" + hr.getUrl() + " !!");
          }
          return new ImageHttpServiceSuccessfulMsg(HttpURLConnection.HTTP_OK, bmp);
        }
      } else {
        if (DEBUG) {
          Log.i(TAG, "can't find image in database for url " + hr.getUrl());
        }
      }
    } catch (Exception e) {
      // Query or decode errors are logged and end as a miss, returning null.
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return null;
  }

}
