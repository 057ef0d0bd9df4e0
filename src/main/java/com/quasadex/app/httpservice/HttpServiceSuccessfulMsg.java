/*
 * Successful result holding the HTTP status code and a JSON object; image requests use
 * ImageHttpServiceSuccessfulMsg instead.
 */
package com.quasadex.app.httpservice;

import org.json.JSONObject;

/**
 * 
 * 请求成功的结果，此类中保存HTTP返还的状态码和JSON格式的内容
 * 
 */
public class HttpServiceSuccessfulMsg extends HttpServiceMsg {
  /**
   * JSON对象
   */
  public JSONObject result;
  public HttpServiceSuccessfulMsg(int sc, JSONObject ret) {
    statusCode = sc;
    result = ret;
  }
}
