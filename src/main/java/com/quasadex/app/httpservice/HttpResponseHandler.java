/*
 * Callbacks through which an HttpService reports a request's start, finish or failure, each keyed
 * by request ID.
 */
package com.quasadex.app.httpservice;

/**
 * 这是一个callback, HttpService在执行Http Request的过程中，会将
 * 执行过程通知到这个callback中对应的方法。
 * 
 */
public interface HttpResponseHandler {
  
  public void onRequestStart(long requestID);
  
  public void onRequestFinish(long requestID, HttpServiceMsg httpServiceMsg);
  
  public void onRequestFailed(long requestID, HttpServiceMsg httpServiceMsg);
  
}
