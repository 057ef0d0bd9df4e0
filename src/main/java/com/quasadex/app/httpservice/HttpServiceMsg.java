package com.quasadex.app.httpservice;

/**
 * 
 * HttpService的执行结果，应该是HttpServiceSuccessfulMsg
 * 或者是HttpServiceFailedMsg
 */
public abstract class HttpServiceMsg {
  /**
   * Http的状态码
   */
  public int statusCode;
}
