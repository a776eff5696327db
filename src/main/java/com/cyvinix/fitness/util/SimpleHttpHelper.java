/*
 * Both requests go through open, which sets up a POST with the given content type and timeouts,
 * then write the body and pass the connection to readReply. Any exception, from opening through
 * reading, is caught and turned into the error text with the exception's own text appended, so
 * callers test the prefix instead of catching.
 */
package com.cyvinix.fitness.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking POSTs for worker threads. Each returns the reply body, or a text starting "Error: "
 * when the request fails.
 */
public class SimpleHttpHelper {
	private static final String BOUNDARY = "----FitnessFormBoundary7MA4YWxk";
	private static final String LINE_END = "\r\n";

	public static String sendImageFile(String url, String filePath, String fileName) {
		try {
			HttpURLConnection conn = open(url, "multipart/form-data; boundary=" + BOUNDARY);
			OutputStream out = conn.getOutputStream();
			// Part header: the boundary line, the disposition with the given file name, the type,
			// and a blank line before the raw file bytes.
			out.write(("--" + BOUNDARY + LINE_END
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"" + LINE_END
					+ "Content-Type: application/octet-stream" + LINE_END + LINE_END).getBytes("UTF-8"));
			copy(new FileInputStream(new File(filePath)), out);
			// The closing boundary carries a trailing -- that ends the form.
			out.write((LINE_END + "--" + BOUNDARY + "--" + LINE_END).getBytes("UTF-8"));
			out.close();
			return readReply(conn);
		} catch (Exception e) {
			return "Error: " + e;
		}
	}

	public static String sendPostMessage(String url, String msg) {
		try {
			HttpURLConnection conn = open(url, "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(msg.getBytes("UTF-8"));
			out.close();
			return readReply(conn);
		} catch (Exception e) {
			return "Error: " + e;
		}
	}

	private static HttpURLConnection open(String url, String contentType) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Times are in milliseconds: 15 s to connect and 30 s per read.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", contentType);
		return conn;
	}

	private static String readReply(HttpURLConnection conn) throws Exception {
		int code = conn.getResponseCode();
		// Any status other than 200, even another 2xx, returns an error text without reading the
		// body.
		if (code != HttpURLConnection.HTTP_OK) {
			return "Error: HTTP " + code;
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		copy(conn.getInputStream(), body);
		conn.disconnect();
		return body.toString("UTF-8");
	}

	private static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
		// Only the input stream is closed here; callers close the output.
		in.close();
	}
}
