/*
 * Describes one HTTP call, built through the nested Builder: its type, URL, form pairs, an input
 * stream, a string body and how long its result may be cached. type and cacheTime are fixed at
 * build time, while url and the pair list can change afterwards. The request ID starts invalid and
 * is set from inside the package; equality and hashing rely on it alone.
 */
package com.quasadex.app.httpservice;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Http Request.
 * 
 */
public class HttpRequest {

  public final static int TYPE_GET = 0;
  public final static int TYPE_POST = 1;
  
  public static final long INVALID_REQUESTID = -1;
  
  /**
   * Cache times are in milliseconds, so CACHE_DAILY is 86400000; CACHE_NEVER is the Builder
   * default.
   */
  public static final long CACHE_NEVER = 0;
  public static final long CACHE_PERMANENT = Long.MAX_VALUE;
  public static final long CACHE_MINUTE = 60000;
  public static final long CACHE_HOURLY = 3600000;
  public static final long CACHE_DAILY = CACHE_HOURLY * 24;
  
  private final int type;
  private final long cacheTime;
  private String url;
  private List<NameValuePair> nvps;
  private InputStream is;
  private String data;
  /**
   * if this HttpRequest is not execute yet, then its requestID==-1;
   */
  private long requestID = INVALID_REQUESTID;
  
  private HttpRequest(int type, String url, List<NameValuePair> nvps, InputStream is, String data, long cacheTime) {
    this.type = type;
    this.url = url;
    this.nvps = nvps;
    this.is = is;
    this.data = data;
    this.cacheTime = cacheTime;
  }

  public int getType() {
    return type;
  }

  public String getUrl() {
    return url;
  }

  public List<NameValuePair> getEntity() {
    return nvps;
  }
  
  public InputStream getInputStream() {
    return is;
  }
  
  public String getData() {
    return data;
  }
  
  public void addEntity(NameValuePair nvp) {
    if (nvps == null) {
      nvps = new ArrayList<NameValuePair>();
    }
    // A null pair is ignored, but the list is still created.
    if (nvps != null && nvp != null) {
      nvps.add(nvp);
    }
  }
  
  public long getCacheTime() {
    return cacheTime;
  }
  
  void setRequestID(long requestID) {
    this.requestID = requestID;
  }
  
  public final long getRequestID() {
    return requestID;
  }

  public void setUrl(String url) {
    this.url = url;
  }
  
  @Override
  public int hashCode() {
    // The (int) cast keeps the low 32 bits of the ID; any two requests not yet executed both hold
    // -1 and compare equal.
    return (int)requestID;
  }
  
  @Override
  public boolean equals(Object o) {
    return (o instanceof HttpRequest)
        && ((HttpRequest)o).requestID == requestID;
  }
  
  public static class Builder {
    private int type;
    private String url;
    private List<NameValuePair> nvps;
    private InputStream is;
    private String data;
    private long cacheTime = CACHE_NEVER;
    
    public Builder setType(int type) {
      this.type = type;
      return this;
    }
    public Builder setUrl(String url) {
      this.url = url;
      return this;
    }
    /**
     * Each call replaces the list with a copy of the given one rather than appending; null keeps
     * the previous list.
     */
    public Builder addEntity(List<NameValuePair> nvps) {
      if (nvps != null) {
        this.nvps = new ArrayList<NameValuePair>();
        this.nvps.addAll(nvps);
      }
      return this;
    }
    public Builder setInputStream(InputStream is) {
      this.is = is;
      return this;
    }
    public Builder setCacheTime(long cacheTime) {
      this.cacheTime = cacheTime;
      return this;
    }
    public Builder setData(String data) {
      this.data = data;
      return this;
    }
    public HttpRequest build() {
      // The request holds the builder's own list, so several requests built from one builder share
      // it.
      return new HttpRequest(type, url, nvps, is, data, cacheTime);
    }
  }
}
