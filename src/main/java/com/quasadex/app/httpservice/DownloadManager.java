/*
 * Downloads one URL into a local file over HttpURLConnection, streaming through 4 KB buffers.
 * download checks both fields, opens the destination and hands the stream to downloadUrlToStream,
 * which copies the body and reports success as a boolean. Errors are logged, not thrown. The
 * setters can change url and destination between calls.
 */
package com.quasadex.app.httpservice;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Class to download file from internet
 */
public class DownloadManager {
  
  private static final String TAG = "DownloadManager";
  private static final boolean DEBUG = true;
  private final static int IO_BUFFER_SIZE = 4 * 1024;
  
  private String url;
  
  private String destination;
  
  public DownloadManager(String url, String destination) {
    this.url = url;
    this.destination = destination;
  }

  public void setUrl(String url) {
    this.url = url;
  }
  
  public void setDestination(String destination) {
    this.destination = destination;
  }
  
  /**
   * Returns true when the file was downloaded; false when url or destination is null, the file
   * cannot be opened or the download fails.
   */
  public boolean download() {
    if (url == null || destination == null) {
      return false;
    }
    FileOutputStream os = null;
    try {
      if (DEBUG) {
        Log.d(TAG, "start to download file url=" + url + " destination=" + destination);
      }
      // Creates or truncates the file, so a failed download may leave a partial file behind.
      os = new FileOutputStream(destination);
      return downloadUrlToStream(url, os);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } finally {
      if (os != null) {
        try {
          os.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return false;
  }
  
  /**
   * Returns true only when the whole body was read and flushed without an IOException.
   */
  private boolean downloadUrlToStream(String urlString, OutputStream outputStream) {
    HttpURLConnection urlConnection = null;
    BufferedOutputStream out = null;
    BufferedInputStream in = null;
    
    try {
        final URL url = new URL(urlString);
        urlConnection = (HttpURLConnection) url.openConnection();
        in = new BufferedInputStream(urlConnection.getInputStream(), IO_BUFFER_SIZE);
        out = new BufferedOutputStream(outputStream, IO_BUFFER_SIZE);

        int readLength = 0;
        // This is -1 when the server sends no length; it is only logged.
        int totalLength = urlConnection.getContentLength();
        int lastNotifyLength = 0;
        byte[] b = new byte[IO_BUFFER_SIZE];
        int length = 0;
          
        while ((length = in.read(b, 0, IO_BUFFER_SIZE)) != -1) {
          out.write(b, 0, length);
          readLength += length;
          lastNotifyLength += length;
          // Example: with full 4096-byte reads the counter reaches 4096 (not over), then 8192, so
          // a log line appears about every 8 KB.
          if (lastNotifyLength > IO_BUFFER_SIZE) {
            //notify
            lastNotifyLength = 0;
            if (DEBUG) {
              Log.d(TAG, "download notify: readLength=" + readLength + " totalLength=" + totalLength);
            }
          }
        }
        // Flushed here, so a failure to write the tail is a failed download.
        out.flush();
        return true;
    } catch (final IOException e) {
        Log.w(TAG, "Download failed"  + e);
    } finally {
        // Closing out also closes the caller's stream, which download then closes again; close
        // errors here are ignored.
        if (urlConnection != null) {
            urlConnection.disconnect();
        }
        try {
          if (in != null) {
            in.close();
          }
          if (out != null) {
            out.close();
          }
        } catch (final IOException e) {
         
        }
    }
    return false;
  }

}
