/*
 * Blocking HTTP helpers built on HttpURLConnection. post and postToDown send a UTF-8 form body
 * through postStream, then read the reply as text or copy it to a file. getToDown issues a GET and
 * stores the body through a temporary file. Each call opens a connection through open, with the
 * same timeouts.
 */
package com.fensatec.utils.utils;

import com.fensatec.libs.StreamTool;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Blocking HTTP calls; run them off the main thread.
 */
public class HttpGet {

	/**
	 * Milliseconds, used for both the connect and the read timeout, so a stalled call gives up
	 * after 30 seconds in either phase.
	 */
	private static final int TIME_OUT = 30000;

	/**
	 * A UTF-8 form post; the body as text, "" on any failure.
	 */
	public static String post(String url, Map<String, String> params) {
		try {
			// The status code is not checked here. For an error status HttpURLConnection throws
			// from getInputStream, and that lands in the catch below as "".
			InputStream is = postStream(url, params);
			String res = new String(StreamTool.getInstance().InputStream2Bytes(is), "UTF-8");
			is.close();
			return res;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * The same post, with the body written to path.
	 */
	public static boolean postToDown(String url, Map<String, String> params, String path) {
		try {
			InputStream is = postStream(url, params);
			// Written straight to path with no temporary file, so a failed copy can leave a
			// partial file there.
			boolean ok = FileUtils.writeFile(new File(path), is);
			is.close();
			return ok;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Downloads url to path; false, and no file, unless the server answers 200.
	 */
	public static boolean getToDown(String url, String path) {
		try {
			HttpURLConnection conn = open(url);
			// Checked before any file is made, so a 404 leaves path untouched.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return false;
			}
			InputStream is = conn.getInputStream();
			// For path "a.zip" the body goes to "a.zip.tmp" first. path only appears once the
			// whole body has been written.
			boolean ok = FileUtils.writeFile(new File(path + ".tmp"), is);
			is.close();
			// The move runs only when the write succeeded. moveFile deletes an older file at path
			// before renaming.
			return ok && FileUtils.moveFile(path + ".tmp", path);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Builds the body from the map in its iteration order, for example {a:"1", b:null} gives
	 * "a=1&b=". Both keys and values are URL-encoded.
	 */
	private static InputStream postStream(String url, Map<String, String> params) throws Exception {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			// Separators go only between pairs, so there is no leading or trailing '&'.
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = open(url);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		// The body must be written and closed before getInputStream, which completes the request
		// and waits for the reply.
		OutputStream os = conn.getOutputStream();
		os.write(body.toString().getBytes("UTF-8"));
		os.close();
		return conn.getInputStream();
	}

	/**
	 * The only place timeouts are set; every request here goes through it.
	 */
	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIME_OUT);
		conn.setReadTimeout(TIME_OUT);
		return conn;
	}
}
