package com.quasadex.app.httpservice;

import android.graphics.Bitmap;

/**
 * Success message for image requests; bitmap is the decoded Bitmap.
 */
public class ImageHttpServiceSuccessfulMsg extends HttpServiceMsg {
  
  public Bitmap bitmap;
  
  public ImageHttpServiceSuccessfulMsg(int statusCode, Bitmap bitmap) {
    this.statusCode = statusCode;
    this.bitmap = bitmap;
  }
}
