package com.quasadex.app.httpservice;

/**
 * 
 * HttpService的接口
 * 
 */
public interface HttpService {
  /**
   * 执行Http请求
   * @param httpRequest Http请求的参数
   * @param httpResponseHandler Http执行结果通知的接口
   * @return requestId 请求id
   */
  public long execute(HttpRequest httpRequest, HttpResponseHandler httpResponseHandler);
  
  /**
   * 取消某个Http请求
   * 
   * @param requestId 请求id
   */
  public void abort(long requestId);
}
