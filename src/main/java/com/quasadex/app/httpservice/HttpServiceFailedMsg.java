/*
 * Failed result: the HTTP status code plus an untyped result, which may be null or a message
 * string.
 */
package com.quasadex.app.httpservice;

/**
 * 请求失败的结果，此类中保存HTTP返还的状态码和结果内容
 * 
 */
public class HttpServiceFailedMsg extends HttpServiceMsg {
  /**
   * 错误时的返回结果
   */
  public Object result;
  
  public HttpServiceFailedMsg(int sc, Object r) {
    statusCode = sc;
    result = r;
  }
}
