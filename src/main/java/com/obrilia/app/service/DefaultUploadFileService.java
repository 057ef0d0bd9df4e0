/*
 * Fills the empty header hook of UploadFileService with the same token, city, version, device and
 * User-Agent headers as the regular HTTP service. They are set on the raw HttpURLConnection used
 * for file uploads.
 */
package com.obrilia.app.service;

import com.obrilia.app.Environment;
import com.quasadex.app.httpservice.HttpService;

import java.net.HttpURLConnection;

public class DefaultUploadFileService extends UploadFileService {

	public DefaultUploadFileService(HttpService httpservice) {
		super(httpservice);
	}

	@Override
	protected void addRequestHeader(HttpURLConnection conn) {
		// setRequestProperty replaces any earlier value with the same name. doInBackground calls
		// this hook before it opens the output stream, while properties can still be changed.
		conn.setRequestProperty("pra-token", Environment.token());
		conn.setRequestProperty("pra-l-city",
				String.valueOf(Environment.getLocatedCityid()));
		conn.setRequestProperty("pra-c-city",
				String.valueOf(Environment.getSelectedCityid()));
		conn.setRequestProperty("c-v", String.valueOf(Environment.versionCode()));
		conn.setRequestProperty("c-dv-t", Environment.device());
		conn.setRequestProperty("User-Agent", Environment.useragent());

	}

}
