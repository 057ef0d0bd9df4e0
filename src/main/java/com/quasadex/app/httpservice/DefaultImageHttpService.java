/*
 * Fetches an image with a GET on a fresh Apache HTTP client and reads the whole body into memory.
 * On status 200 it decodes in two passes, first only the bounds and then a full decode with
 * options from getDecodeOptions, and scales the bitmap to the request's width and height. Other
 * statuses and undecodable bodies become failed messages; thrown exceptions are logged and give
 * null.
 */
package com.quasadex.app.httpservice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.quasadex.app.httpservice.util.ImageHttpRequestUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

/**
 * 处理Image的Http请求的Service
 * 
 */
public class DefaultImageHttpService extends AbstractHttpService {

  /**
   * Debug
   */
  private static final boolean DEBUG = true;
  /**
   * Tag for debug
   */
  private static final String TAG = "DefaultImageHttpService";

  public DefaultImageHttpService(HttpService httpService) {
    super(httpService);
  }

  @Override
  protected HttpServiceMsg doInBackground(HttpRequest hr) {
    HttpUriRequest request;
    // Each call builds its own client and shuts it down in finally, so no connection outlives the
    // request.
    DefaultHttpClient client = new DefaultHttpClient();
    HttpResponse response;
    // Stays 0 if the request throws before a status line arrives, and the final log then shows 0.
    int statusCode = 0;
    try {
      request = new HttpGet(hr.getUrl());
      response = client.execute(request);
      statusCode = response.getStatusLine().getStatusCode();
      final HttpEntity entity = response.getEntity();
      long contentLength = entity.getContentLength();
      // A length that is unknown (negative) or too large for an int starts the buffer at 4096
      // bytes, which grows as the body is read.
      contentLength = (contentLength > Integer.MAX_VALUE || contentLength < 0) ?
          4096 : contentLength;
      ByteArrayBuffer bab = new ByteArrayBuffer((int)contentLength);        
      byte[] tmp = new byte[4096];
      int l;
      InputStream ins = entity.getContent();
      // Example: a 10000-byte body may arrive as reads of 4096, 4096 and 1808 bytes, each appended
      // to bab.
      while((l=ins.read(tmp))!=-1){
        bab.append(tmp, 0, l);
      }
      final byte[] buffer = bab.toByteArray(); 
      ins.close();
      /**
       * If response code is 200, then try to decode bytes to bitmap, 
       * it may fail if this is not a valid image. 
       * Otherwise return this response as a failed response.
       */
      if (statusCode == HttpURLConnection.HTTP_OK){
        BitmapFactory.Options ops = new BitmapFactory.Options();
        // The bounds pass allocates no pixels; it fills ops.outWidth and outHeight, which
        // getDecodeOptions then receives.
        ops.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(buffer, 0, buffer.length, ops);
        // Reset before the options are handed on, so the second decode produces pixels.
        ops.inJustDecodeBounds = false;
        ops = getDecodeOptions(hr, ops);
        Bitmap bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, ops);
        int width = ImageHttpRequestUtil.getWidth(hr);
        int height = ImageHttpRequestUtil.getHeight(hr);
        // Scaling runs without filtering; a failed decode leaves finalbmp null.
        Bitmap finalbmp = bmp != null ? Bitmap.createScaledBitmap(bmp, width, height, false) : null;
        // createScaledBitmap may return the source bitmap itself
        if (finalbmp != bmp) {
          bmp.recycle();
        }
        if (finalbmp != null){
          return new ImageHttpServiceSuccessfulMsg(statusCode, finalbmp);
        } else {
          return new HttpServiceFailedMsg(statusCode,  "can't decode to a bitmap");
        }
      } else {
        return new HttpServiceFailedMsg(statusCode, null);
      }
    } catch (ClientProtocolException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      client.getConnectionManager().shutdown();
      if (DEBUG) {
        Log.i(TAG, "finish an image http request request id=" + hr.getRequestID() + " url=" +
            hr.getUrl() + " statusCode=" + statusCode);
      }
    }
    return null;
  }

  /**
   * Overridable hook; by default it delegates to ImageHttpRequestUtil with options that already
   * hold the source bounds.
   */
  protected BitmapFactory.Options getDecodeOptions(HttpRequest hr, BitmapFactory.Options targetOptions) {
    return ImageHttpRequestUtil.getDecodeOptions(hr, targetOptions);
  }

}
