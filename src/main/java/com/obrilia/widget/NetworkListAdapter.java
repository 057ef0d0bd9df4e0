/*
 * Base list adapter that loads its rows with one HTTP request at a time. startRequestData asks the
 * subclass for a request, sends it through the application's HTTP service and keeps the returned
 * id. Only service callbacks carrying that id are acted on. Their JSON is passed to the subclass's
 * parseData, and the result goes to finishRequestData.
 */
package com.obrilia.widget;

import android.content.Context;

import com.obrilia.app.ArtisansApplication;
import com.quasadex.app.httpservice.HttpRequest;
import com.quasadex.app.httpservice.HttpResponseHandler;
import com.quasadex.app.httpservice.HttpServiceMsg;
import com.quasadex.app.httpservice.HttpServiceSuccessfulMsg;
import com.quasadex.app.widget.LoadListAdapter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NetworkListAdapter extends LoadListAdapter implements HttpResponseHandler {

	/**
	 * INVALID_REQUESTID means no request is in flight; responses whose id differs from this are ignored.
	 */
	private long requestID = HttpRequest.INVALID_REQUESTID;
	
	public NetworkListAdapter(Context context) {
		super(context);
	}
	
	@Override
	protected void startRequestData() {
		HttpRequest request = getHttpRequest();
		// A new id replaces any earlier one without aborting it, so callbacks for the earlier
		// request no longer match and are ignored.
		requestID = ArtisansApplication.getHttpService().execute(request, this);
	}

	@Override
	public void abortRequestData() {
		if (requestID != HttpRequest.INVALID_REQUESTID) {
			ArtisansApplication.getHttpService().abort(requestID);
			requestID = HttpRequest.INVALID_REQUESTID;
		}
	}
	
	/**
	 * Override this to return a request for loading data
	 */
	protected abstract HttpRequest getHttpRequest();

	/**
	 * Override this to parse loaded data from JSONObject. If there is no data to load, just return null
	 */
	protected abstract ArrayList<Object> parseData(JSONObject data);
	
	@Override
	public void onRequestStart(long id) {}

	@Override
	public void onRequestFinish(long id, HttpServiceMsg msg) {
		if(id == requestID) {
			// Cleared before parsing, so a parse error still leaves no request marked as pending.
			requestID = HttpRequest.INVALID_REQUESTID;
			HttpServiceSuccessfulMsg sucMsg = (HttpServiceSuccessfulMsg) msg;
			JSONObject result = sucMsg.result;

			ArrayList<Object> newdata = null;
			try{
				// Only a code of 200 counts. Any other code, a missing key or a JSONException
				// leaves newdata null, and so does parseData returning null; finishRequestData
				// then gets false with no rows.
				if(result.getInt("code") == 200) {
					JSONObject data = result.getJSONObject("data");
					if(data != null) newdata = parseData(data);
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
			
			finishRequestData(newdata != null, newdata);
		}
	}

	@Override
	public void onRequestFailed(long id, HttpServiceMsg msg) {
		if(id == requestID) {
			requestID = HttpRequest.INVALID_REQUESTID;
			finishRequestData(false, null);
		}
	}
    
    @Override
    public void reset(){
    	// Aborting first keeps a late response from refilling the list after the base state is
    	// cleared.
    	abortRequestData();
    	super.reset();
    }
}
