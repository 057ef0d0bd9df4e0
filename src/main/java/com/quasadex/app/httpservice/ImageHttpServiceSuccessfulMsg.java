package com.quasadex.app.httpservice;

import android.graphics.Bitmap;

/**
 * Success message for image requests; bitmp is the decoded Bitmap.
 */
public class ImageHttpServiceSuccessfulMsg extends HttpServiceMsg {
  
  public Bitmap bitmp;
  
  public ImageHttpServiceSuccessfulMsg(int statusCode, Bitmap bitmp) {
    this.statusCode = statusCode;
    this.bitmp = bitmp;
  }
}
