/*
 * Adds session and client headers to outgoing requests: the token, the located and selected city
 * ids, the version code, the device and the User-Agent. Each value is read from Environment at the
 * moment the hook runs.
 */
package com.obrilia.app.service;

import com.obrilia.app.Environment;
import com.quasadex.app.httpservice.AbstractHttpService;
import com.quasadex.app.httpservice.HttpService;

import org.apache.http.client.methods.HttpUriRequest;

public class DefaultHttpService extends AbstractHttpService {

	public DefaultHttpService(HttpService httpservice) {
		super(httpservice);
	}

	@Override
	protected void addRequestHeader(HttpUriRequest httpRequest) {
		httpRequest.addHeader("pra-token", Environment.token());
		// Numeric city ids are sent as decimal text through String.valueOf.
		httpRequest.addHeader("pra-l-city",
				String.valueOf(Environment.getLocatedCityid()));
		httpRequest.addHeader("pra-c-city",
				String.valueOf(Environment.getSelectedCityid()));
		httpRequest.addHeader("c-v", String.valueOf(Environment.versionCode()));
		httpRequest.addHeader("c-dv-t", Environment.device());
		httpRequest.addHeader("User-Agent", Environment.useragent());

	}

}
