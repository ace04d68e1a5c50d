/*
 * Builds a URL from a base URL, a relative path and accumulated query parameters, then sends a GET
 * (open) or a POST (post) and returns the response body stream. Only post sends headers added with
 * addHeader. Errors are logged and come back as null, so callers must check for null.
 */
package ch.cec.ircontrol.net;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class HttpRequest {
	String query = "";
	private HashMap<String, String> headers = new HashMap<String, String>();
	URL url;
	String path;

	public HttpRequest(URL url, String path) {
		this.url = url;
		this.path = path;
	}

	public InputStream open()  {
		try {
			URLConnection conn;
			URL webResource = new URL(url, path + (query.length() > 0 ? ("?" + query) : ""));
			Log.log("HTTP " + webResource.toString(), LogCategory.NETWORK);
			conn = webResource.openConnection();
			// A non-HTTP URL fails this cast; the catch logs it and returns null.
			HttpURLConnection httpc = (HttpURLConnection) conn;
			httpc.connect();
			return httpc.getInputStream();
		} catch (Exception e) {
			Log.logThrowable("Error while sending HTTP request "+e.toString(), LogCategory.NETWORK, e);
		}
		return null;
	}
	
	public InputStream post(String data) {
		try {
			URL webResource = new URL(url, path + (query.length() > 0 ? ("?" + query) : ""));
			Log.log("HTTP " + webResource.toString(), LogCategory.NETWORK);
			HttpURLConnection conn = (HttpURLConnection)webResource.openConnection();
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			for (String key : headers.keySet()) {
				conn.setRequestProperty(key, headers.get(key));
			}
			//Send request
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(data);
			wr.flush();
			wr.close();
			conn.connect();
			return conn.getInputStream();
		} catch (Exception e) {
			Log.logThrowable("Error while sending HTTP request "+e.toString(), LogCategory.NETWORK, e);
		}
		return null;
	}
	
	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public void setUrl(URL url) {
		this.url = url;
	}

	public URL getUrl() {
		return url;
	}

	/**
	 * Appended without URL encoding: addParam("a","1") then addParam("b","2") gives a=1&b=2.
	 */
	public void addParam(String param, String value) {
		if (query.length() != 0) {
			query += "&";
		}
		query += (param + "=" + value);
	}
	
	public String getPath() {
		return path;
	}
}
