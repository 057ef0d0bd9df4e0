/*
 * Uploads a queue of local files to one URL strictly one at a time and reports the outcome of the
 * whole batch in a single callback. Callers set the URL and listener, add files, then call
 * startUpload; each finished or failed request records a URL or null and triggers the next file,
 * until the empty queue makes fetchAndUpload report the collected results and reset.
 */
package com.obrilia.util;

import com.obrilia.app.ArtisansApplication;
import com.quasadex.app.httpservice.HttpRequest;
import com.quasadex.app.httpservice.HttpResponseHandler;
import com.quasadex.app.httpservice.HttpServiceMsg;
import com.quasadex.app.httpservice.HttpServiceSuccessfulMsg;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadFileManager implements HttpResponseHandler {

    public interface UploadListener {
        void onUploadStart();
        void onUploadProgress(int progress, int maximum);
        void onUploadFinish(String[] urls);           // 返回上传的url，如果为null，则此处上传失败。
    }

    private UploadListener mUploadListener;
    /**
     * INVALID_REQUESTID means no request is in flight. Callbacks whose id does not match are ignored.
     */
    private long currentRequestId = HttpRequest.INVALID_REQUESTID;
    private String mUrl;
    /**
     * Path of the file currently uploading, or null between batches.
     */
    private String running = null;
    private Queue<String> pendingQueue = new LinkedList<String>();
    /**
     * One entry per processed file, in upload order; null marks a failure.
     */
    private Queue<String> finishedQueue = new LinkedList<String>();

    public UploadFileManager(){

    }

    public UploadFileManager(final String url){
        mUrl = url;
    }

    public void setUrl(final String url){
        mUrl = url;
    }

    public void setUploadListener(final UploadListener listener){
        mUploadListener = listener;
    }

    public void removeUploadListener(){
        mUploadListener = null;
    }

    public void addFile(String filepath){
        pendingQueue.add(filepath);
    }

    public void addFiles(Collection<? extends String> filepaths){
        pendingQueue.addAll(filepaths);
    }

    /**
     * With no files queued, onUploadFinish is called right away with an empty array.
     */
    public void startUpload(){
        if(mUploadListener != null){
            mUploadListener.onUploadStart();
        }
        fetchAndUpload();
    }

    /**
     * Takes the next pending file. When the queue is empty, reports the results collected in
     * finishedQueue for this upload and empties it.
     */
    private void fetchAndUpload(){
        running = pendingQueue.poll();
        if(running != null) {
            // The returned id is kept so the response callbacks can tell this request from any
            // other.
            currentRequestId = ArtisansApplication.getUploadService().uploadFile(mUrl, running, this);
        }else{
            if(mUploadListener != null) {
                mUploadListener.onUploadFinish(finishedQueue.toArray(new String[]{}));
            }
            finishedQueue.clear();
            currentRequestId = HttpRequest.INVALID_REQUESTID;
        }
    }

    public void abortUpload(){

    }

    @Override
    public void onRequestStart(long requestId) {

    }

    @Override
    public void onRequestFinish(long requestId, HttpServiceMsg httpServiceMsg) {
        // Stale or foreign request ids are ignored so they cannot add entries or start another
        // upload.
        if(requestId != currentRequestId){
            return;
        }
        currentRequestId = HttpRequest.INVALID_REQUESTID;
        String url = null;
        // A URL is kept only when the request succeeded, its JSON code is 200 and data.url is
        // present; anything else leaves it null.
        if (httpServiceMsg instanceof HttpServiceSuccessfulMsg) {
            final HttpServiceSuccessfulMsg successfulMsg = (HttpServiceSuccessfulMsg) httpServiceMsg;
            final JSONObject result = successfulMsg.result;
            try {
                final int code = result.getInt("code");
                if (code == 200) {
                    url = result.getJSONObject("data").getString("url");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Null is added too, so for files a, b, c where b fails the listener gets [urlA, null,
        // urlC].
        finishedQueue.add(url);
        fetchAndUpload();
    }

    @Override
    public void onRequestFailed(long requestId, HttpServiceMsg httpServiceMsg) {
        if(requestId != currentRequestId){
            return;
        }
        currentRequestId = HttpRequest.INVALID_REQUESTID;
        finishedQueue.add(null);
        fetchAndUpload();
    }
}
