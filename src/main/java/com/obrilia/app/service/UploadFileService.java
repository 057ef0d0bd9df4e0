/*
 * Uploads one local file as a multipart/form-data POST and turns the reply into a success or
 * failure message for the HTTP service framework. uploadFile queues a request whose data field
 * holds the file path. doInBackground later opens an HttpURLConnection, lets subclasses add
 * headers through addRequestHeader, and streams the file between boundary lines in 4096-byte
 * chunks. It parses a 200 reply as JSON. A path that is not a regular file, or any exception,
 * yields null.
 */
package com.obrilia.app.service;

import android.util.Log;

import com.obrilia.app.ArtisansApplication;
import com.quasadex.app.httpservice.AbstractHttpService;
import com.quasadex.app.httpservice.HttpRequest;
import com.quasadex.app.httpservice.HttpResponseHandler;
import com.quasadex.app.httpservice.HttpService;
import com.quasadex.app.httpservice.HttpServiceFailedMsg;
import com.quasadex.app.httpservice.HttpServiceMsg;
import com.quasadex.app.httpservice.HttpServiceSuccessfulMsg;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadFileService extends AbstractHttpService {

	private static final boolean DEBUG = true;
	private final static String TAG = "UploadFileService";

	/**
	 * 换行
	 */
	private static final String LINE_END = "\r\n";
	/**
	 * 前缀
	 */
	private static final String PREFIX = "--";

	public UploadFileService(HttpService httpservice) {
		super(httpservice);
	}

	/**
	 * The request goes through ArtisansApplication.getUploadService(), not through this instance.
	 * The returned id is the one the handler's callbacks receive.
	 */
	public long uploadFile(String url, String filepath,
			HttpResponseHandler handler) {
		HttpRequest request = new HttpRequest.Builder()
				.setType(HttpRequest.TYPE_POST).setUrl(url).setData(filepath)
				.setCacheTime(HttpRequest.CACHE_NEVER).build();
		return ArtisansApplication.getUploadService().execute(request, handler);
	}

	/**
	 * Empty hook. Subclasses set headers here before the method, properties and body are written.
	 */
	protected void addRequestHeader(HttpURLConnection conn) {

	}

	@Override
	protected HttpServiceMsg doInBackground(HttpRequest request) {

		Random r = new Random(System.currentTimeMillis());
		// A new boundary is made for each request: the fixed text followed by a random signed
		// long, seeded from the current time.
		String boundary = "----------ANDRIOD_" + Long.toString(r.nextLong());

		@SuppressWarnings("resource")
		DataOutputStream ds = null;
		boolean dsOpened = false;
		FileInputStream fis = null;
		int statusCode = 0;
		JSONObject result = null;
		HttpServiceSuccessfulMsg msg = null;
		HttpServiceFailedMsg failedMsg = null;

		// The data field carries the file path that uploadFile placed there.
		final String filepath = request.getData();
		final File file = new File(filepath);

		// A missing path or a directory returns null without opening any connection.
		if (file.exists() && file.isFile()) {
			try {
				URL url = new URL(request.getUrl());
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();

				addRequestHeader(conn);

				// 设置输入流
				conn.setDoInput(true);
				// 输出流
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Charset", "UTF-8");
				conn.setRequestProperty("connection", "keep-alive");
				conn.setRequestProperty("contentType", "UTF-8");

				// 设置数据类型为2进制
				String requestContent = "multipart/form-data; boundary="
						+ boundary;
				conn.setRequestProperty("Content-Type", requestContent);// form-data

				// 写上传数据文件
				OutputStream outputStream = conn.getOutputStream();
				DataOutputStream dos = new DataOutputStream(outputStream);
				ds = dos;
				dsOpened = true;

				// The part header is "--" + boundary + CRLF, then a Content-Disposition line with
				// field name "file" and the file's own name, then an empty line that ends the
				// headers.
				StringBuffer sb = new StringBuffer();
				sb.append(PREFIX);
				sb.append(boundary);
				sb.append(LINE_END);
				sb.append("Content-Disposition: form-data; name=\"file\"; filename=\""
						+ file.getName() + "\"" + LINE_END);
				sb.append(LINE_END);

				// 将请求头写入流中
				dos.write(sb.toString().getBytes());
				fis = new FileInputStream(file);
				byte[] bytes = new byte[4096];
				// Copies until read returns -1. Only len bytes are written each time, because the
				// last chunk is usually shorter than the buffer.
				while (true) {
					int len = fis.read(bytes);
					if (len == -1) {
						break;
					}
					dos.write(bytes, 0, len);
				}
				// This CRLF ends the file content. The closing boundary that follows carries a
				// trailing "--".
				dos.write(LINE_END.getBytes());

				// 请求结束标志
				byte[] end_data = (PREFIX + boundary + PREFIX + LINE_END)
						.getBytes();
				dos.write(end_data);
				dos.flush();
				// Sends the request and blocks until the status line arrives.
				statusCode = conn.getResponseCode();
				// Only exactly 200 counts as success; any other status becomes a failed message
				// with no body.
				if (statusCode == HttpURLConnection.HTTP_OK) {
					InputStreamReader is = new InputStreamReader(conn.getInputStream(), "UTF-8");
					StringBuffer b = new StringBuffer();
					// Reads one UTF-8 char at a time until end of stream.
					while (true) {
						int ch = is.read();
						if (ch == -1) {
							break;
						}
						b.append((char) ch);
					}
					is.close();

					try {
						result = new JSONObject(b.toString());
					} catch (JSONException e) {
						// A body that is not JSON still gives a success message, with an empty
						// object, so handlers find no "code" field.
						result = new JSONObject();
					}

					msg = new HttpServiceSuccessfulMsg(statusCode, result);
				} else {
					failedMsg = new HttpServiceFailedMsg(statusCode, null);
				}
				conn.disconnect();
			} catch (Exception e) {
				// After an exception neither message is set, so the method returns null; the
				// logged statusCode may still be 0.
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {

						fis.close();

					} catch (IOException e) {
						e.printStackTrace();
					}

				}

				// ds is assigned only once the output stream exists, so the flag keeps the close
				// from running on null.
				if (dsOpened) {
					try {

						ds.close();

					} catch (IOException e) {
						e.printStackTrace();
					}

				}

				if (DEBUG) {
					Log.i(TAG, "finish a upload request "
							+ new StringBuilder()
									.append("request id=")
									.append(request.getRequestID())
									.append(" url=")
									.append(request.getUrl())
									.append(" statusCode=")
									.append(statusCode)
									.append(" response=")
									.append(result != null ? result.toString()
											: "null"));
				}
			}
		} else {
			return null;
		}
		// The success message wins when set; otherwise the failed message, or null after an
		// exception.
		return msg != null ? msg : failedMsg;
	}

}
