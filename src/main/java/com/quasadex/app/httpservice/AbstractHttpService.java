/*
 * Runs HTTP requests on a thread pool shared by all instances and reports start, success and
 * failure on the thread that built the service, which must have a Looper for the Handler. execute
 * gives each new request a global ID, registers its handler in a static map and queues a task. The
 * task calls doInBackground, then posts the result through the Handler, which makes the callback
 * and drops the registration. On failure, a wrapped service, if one is set, gets the same request
 * and handler and keeps the ID and registration, so services can be chained, for example a cache
 * in front of the network.
 */
package com.quasadex.app.httpservice;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 该类采用线程池技术来异步执行HTTP请求。 请求失败时，若构造函数中传入了HttpService，
 * 则将该请求转交给它继续执行。
 * 
 * 
 */
public abstract class AbstractHttpService implements HttpService
{

    private static final boolean DEBUG = true;
    
    private static final String TAG = "AbstractHttpService";

    /**
     * Static, so IDs are unique across all chained services; the first ID issued is 1.
     */
    private static AtomicLong REQUEST_ID = new AtomicLong(0);

    /**
     * The core size is 10 and the maximum 15, but with an unbounded queue the pool does not grow
     * past its 10 core threads; further tasks wait in the queue.
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 15, 0, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    /**
     * Holds each request and its caller handler from the first execute until the final success or
     * failure callback, or until abort. The Handler makes callbacks only for IDs still present
     * here.
     */
    private static Map<Long, HttpRequestInfo> RequestInfoList = new ConcurrentHashMap<Long, HttpRequestInfo>();

    /**
     * Next service in the chain, which gets a request after this one fails; may be null.
     */
    private HttpService wrappedHttpService;
    
    /**
     * Tasks that are still running, keyed by ID, so that abort can cancel them.
     */
    private static Map<Long, FutureTask<String>> RunningTasks = new ConcurrentHashMap<Long, FutureTask<String>>();

    private static class HttpRequestInfo
    {
        public final HttpRequest request;
        public final HttpResponseHandler handler;

        public HttpRequestInfo(HttpRequest request, HttpResponseHandler handler)
        {
            this.request = request;
            this.handler = handler;
        }
    }

    /**
     * Created when the service is constructed, so callbacks run on that thread. The request ID
     * arrives in arg1 as an int and is widened back to long for the map lookups.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            int msgID = msg.what;
            int requestID = msg.arg1;
            Object obj = msg.obj;

            switch (msgID)
            {
            case MSG_REQUEST_SUCCEED:
            {
                HttpRequestInfo info = RequestInfoList.get((long)requestID);
                if (info != null)
                {
                    if (info.handler != null)
                    {
                        info.handler.onRequestFinish(requestID, (HttpServiceMsg) obj);
                    }
                    RequestInfoList.remove((long)requestID);
                }
            }
                break;
            case MSG_REQUEST_FAIL:
            {
                HttpRequestInfo info = RequestInfoList.get((long)requestID);
                if (info != null)
                {
                    // The registration is kept, because the wrapped service reuses the same ID and
                    // removes the entry when it finally succeeds or fails.
                    if (wrappedHttpService != null)
                    {
                        wrappedHttpService.execute(info.request, info.handler);
                    }
                    else
                    {
                        if (info.handler != null)
                        {
                            info.handler.onRequestFailed(requestID, (HttpServiceMsg)obj);
                        }
                        RequestInfoList.remove((long)requestID);
                    }
                }
            }
                break;
            case MSG_REQUEST_START:
            {
                HttpRequestInfo info = RequestInfoList.get((long)requestID);
                if (info != null && info.handler != null)
                {
                    info.handler.onRequestStart(requestID);
                }
            }
                break;
            default:
                break;
            }
        };
    };

    private static final int MSG_REQUEST_START = 0;
    private static final int MSG_REQUEST_SUCCEED = 1;
    private static final int MSG_REQUEST_FAIL = 2;

    /**
     * Runs one request on a pool thread and posts its outcome to the Handler; if doInBackground
     * throws, nothing is posted and the caller gets no callback.
     */
    private class HttpTask implements Runnable
    {
        private final long id;
        private final HttpRequest request;

        public HttpTask(long id,  HttpRequest request)
        {
            this.id = id;
            this.request = request;
        }

        @Override
        public void run()
        {
            Message msg = Message.obtain();
            try
            {
                HttpServiceMsg result = doInBackground(request);

                // The ID is cast to int to fit arg1.
                msg.arg1 = (int) id;
                msg.obj = result;
                
                // Any null result, failed message or non-200 status counts as failure, which is what
                // hands the request to the wrapped service.
                if (result != null && result.statusCode == 200 && !(result instanceof HttpServiceFailedMsg))
                {
                    msg.what = MSG_REQUEST_SUCCEED;
                }
                else
                {
                    msg.what = MSG_REQUEST_FAIL;
                }
            }
            finally
            {
                // Always cleared, even if doInBackground throws, so abort never finds a finished
                // task; cleared before the result is sent, so a request handed on under the same ID
                // keeps its new task.
                RunningTasks.remove(id);
            }
            handler.sendMessage(msg);
        }
    }

    /**
     * 构造函数
     * 
     * @param httpservice
     *            请求失败时转交的HttpService，可为null
     */
    protected AbstractHttpService(HttpService httpservice)
    {
        this.wrappedHttpService = httpservice;
    }

    @Override
    public long execute(HttpRequest request, HttpResponseHandler handler)
    {
        // INVALID_REQUESTID marks a new request; a request forwarded from another service already
        // has an ID and skips registration and the start callback.
        long requestID = request.getRequestID();
        if (request.getRequestID() == HttpRequest.INVALID_REQUESTID)
        {
            requestID = REQUEST_ID.incrementAndGet();
            request.setRequestID(requestID);

            HttpRequestInfo info = new HttpRequestInfo(request, handler);
            RequestInfoList.put(requestID, info);
            Message msg = Message.obtain();
            msg.what = MSG_REQUEST_START;
            msg.arg1 = (int)requestID;
            this.handler.sendMessage(msg);
        }
        
        Log.i(TAG, "execute a http request id=" + request.getRequestID() + " url=" + request.getUrl());
        
        // getTask lets subclasses supply their own Runnable; the FutureTask wrapped around it is
        // what abort cancels.
        FutureTask<String> task = new FutureTask<String>(getTask(requestID, request) , null);
        // A forwarded request is registered again under the same ID; the previous service's task
        // has already removed its own entry before posting.
        RunningTasks.put(requestID, task);
        executor.submit(task);
        return requestID;
    }
    
    protected Runnable getTask(long id, HttpRequest request)
    {
        return new HttpTask(id, request);
    }


    /**
     * 在后台线程中执行请求
     */
    protected HttpServiceMsg doInBackground(HttpRequest request)
    {
        // Returns a successful message holding the parsed JSON only for status 200, a failed
        // message for any other status, and null when the request cannot be built or any error
        // occurs while sending or reading.
        HttpUriRequest httpUrirequest = null;
        try
        {
            httpUrirequest = this.generateHttpUriRequest(request);
        }
        catch (IllegalArgumentException e)
        {
            // A malformed URL leaves no request, so msg stays null and the task reports a failure.
            e.printStackTrace();
        }
        HttpServiceMsg msg = null;
        if (httpUrirequest != null)
        {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            int statusCode = 0;
            byte[] buffer = null;
            try
            {
                HttpResponse httpResponse = httpClient.execute(httpUrirequest);
                statusCode = httpResponse.getStatusLine().getStatusCode();
                HttpEntity entity = httpResponse.getEntity();
                long len = entity.getContentLength();
                // A length that is unknown (negative) or beyond int range becomes -1, which the
                // next check treats as small and sends to EntityUtils.
                if (len > Integer.MAX_VALUE || len < 0L)
                {
                    len = -1L;
                }

                int contentLength = (int) len;
                // Large GET bodies of known length are read in chunks of up to 4096 bytes into a
                // buffer sized in advance; a 10000-byte body, for example, can arrive as reads of
                // 4096, 4096 and 1808 bytes.
                if (request.getType() == HttpRequest.TYPE_GET && contentLength >= 4096)
                {
                    ByteArrayBuffer buf = new ByteArrayBuffer(contentLength);
                    byte[] tmp = new byte[4096];
                    InputStream ins = entity.getContent();
                    int l = -1;
                    while ((l = ins.read(tmp)) != -1)
                    {
                        buf.append(tmp, 0, l);
                    }
                    buffer = buf.toByteArray();

                    ins.close();
                }
                else
                {
                    buffer = EntityUtils.toByteArray(entity);
                }
                
                // Closes any input stream the request carries once the response has been read.
                InputStream is = request.getInputStream();
                if (is != null)
                {
                    is.close();
                }

                if (statusCode == 200)
                {
                    JSONObject result;
                    try
                    {
                        // Bytes are decoded with the platform default charset; a 200 body that is
                        // not a JSON object yields an empty object and still counts as success.
                        result = new JSONObject(new String(buffer));
                    }
                    catch (JSONException e)
                    {
                        result = new JSONObject();
                    }
                    msg = new HttpServiceSuccessfulMsg(statusCode, result);
                }
                else
                {
                    // Non-200 replies carry only the status code, and the task reports them as
                    // failures.
                    msg = new HttpServiceFailedMsg(statusCode, null);
                }
            }
            catch (Exception e)
            {
                // Any error while sending or reading leaves msg null, which the task reports as a
                // failure.
                e.printStackTrace();
            }
            finally
            {
                // Each request uses its own client, which is shut down here to release its
                // connections.
                httpClient.getConnectionManager().shutdown();
                Log.i(TAG, "finish a http request request id=" + request.getRequestID() + " url=" + request.getUrl() + " statusCode=" + statusCode + " response=" + (buffer != null ? new String(buffer) : "null"));
            }
        }
        return msg;
    }

    /**
     * Only GET and POST are built. For any other type, addRequestHeader is called with null and
     * null is returned, so overrides of addRequestHeader must accept null.
     */
    private HttpUriRequest generateHttpUriRequest(HttpRequest request)
    {
        HttpUriRequest httpUrirequest = null;
        
        if (request.getType() == HttpRequest.TYPE_GET)
        {
            httpUrirequest = new HttpGet(request.getUrl());
        }
        else if (request.getType() == HttpRequest.TYPE_POST)
        {
            HttpPost post = new HttpPost(request.getUrl());
            List<NameValuePair> entities = request.getEntity();
            
            InputStream is = request.getInputStream();
            
            // Form parameters are sent, URL-encoded as UTF-8, only when the request has no input
            // stream.
            if (is == null && entities != null && entities.size() > 0)
            {
                try
                {
                    UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(entities, "utf-8");
                    post.setEntity(formEntity);
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
            }
            
            httpUrirequest = post;
        }
        
        addRequestHeader(httpUrirequest);
        
        return httpUrirequest;
    }
    
    /**
     * Hook for subclasses to add headers before sending; it runs on the pool thread.
     */
    protected void addRequestHeader(HttpUriRequest request)
    {
        //empty
    }

    @Override
    public void abort(long requestID)
    {
        // Forgets the request whatever its stage, so no start, success or failure callback is
        // delivered afterwards, nor is it handed on to the wrapped service; a running task is
        // cancelled too.
        RequestInfoList.remove(requestID);
        FutureTask<String> task = RunningTasks.get(requestID);
        if(task != null)
        {
            // cancel(true) interrupts the pool thread; any result posted afterwards finds no
            // registration and is ignored.
            task.cancel(true);
            RunningTasks.remove(requestID);
            Log.d(TAG, "abort the request id=" + requestID);
        }
    }

}
