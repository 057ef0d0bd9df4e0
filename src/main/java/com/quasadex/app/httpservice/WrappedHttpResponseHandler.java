/*
 * Forwards each of the three callbacks to the wrapped handler. A subclass can override one
 * callback and call super to keep passing it on, as CacheImageHttpService does with
 * onRequestFinish.
 */
package com.quasadex.app.httpservice;

public class WrappedHttpResponseHandler implements HttpResponseHandler {
  
  private HttpResponseHandler wrappedHttpResponseHandler;
  
  /**
   * A null handler is allowed; every callback then does nothing.
   */
  public WrappedHttpResponseHandler(HttpResponseHandler httpResponseHandler) {
    this.wrappedHttpResponseHandler = httpResponseHandler;
  }

  @Override
  public void onRequestStart(long requestId) {
    if (wrappedHttpResponseHandler != null) {
      wrappedHttpResponseHandler.onRequestStart(requestId);
    }
  }

  @Override
  public void onRequestFinish(long requestId, HttpServiceMsg httpServiceMsg) {
    if (wrappedHttpResponseHandler != null) {
      wrappedHttpResponseHandler.onRequestFinish(requestId, httpServiceMsg);
    }
  }

  @Override
  public void onRequestFailed(long requestId, HttpServiceMsg httpServiceMsg) {
    if (wrappedHttpResponseHandler != null) {
      wrappedHttpResponseHandler.onRequestFailed(requestId, httpServiceMsg);
    }
  }

}
