/*
 * Uploads one file to a URL as a multipart/form-data POST built by hand. The constructor stores
 * the address, the form fields and a name used in errors. doStart() writes the fields, then the
 * file part, then the closing boundary, and checks the HTTP status. The caller opens the
 * FileInputStream, and doStart() closes it.
 */
package com.bravimex.discussions.mma;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

public class HttpFileUploader {
	/**
	 * Marks where each part starts and ends, so it must not occur inside the file's bytes or a
	 * field value.
	 */
	private static final String BOUNDARY = "*****discussions*****";
	private String url;
	/**
	 * A query string; for example "a=1&b=x%20y&c" sends a as "1" and b as "x y", and skips c.
	 */
	private String params;
	/**
	 * Appears only in the error message; the name sent to the server is the name argument of
	 * doStart().
	 */
	private String fileName;

	public HttpFileUploader(String url, String params, String fileName) {
		this.url = url;
		this.params = params;
		this.fileName = fileName;
	}

	// Posts the file's bytes as multipart/form-data, the file part named "uploadedfile" with the given name,
	// after a field for each "name=value" of params (values URL-encoded, pairs joined by "&"; text
	// without "=" sends no field).
	public void doStart(FileInputStream fis, String name) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
		DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
		for (String pair : params.split("&")) {
			int i = pair.indexOf('=');
			if (i < 0) continue;
			dos.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + pair.substring(0, i) + "\"\r\n\r\n");
			// Values are decoded from URL form and sent as raw UTF-8, since multipart bodies carry
			// text as is.
			dos.write(URLDecoder.decode(pair.substring(i + 1), "UTF-8").getBytes("UTF-8"));
			dos.writeBytes("\r\n");
		}
		// The part is always labelled image/jpeg, whatever the file holds.
		dos.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"uploadedfile\"; filename=\"" + name + "\"\r\nContent-Type: image/jpeg\r\n\r\n");
		byte[] buffer = new byte[4096];
		int read;
		while ((read = fis.read(buffer)) != -1) {
			dos.write(buffer, 0, read);
		}
		fis.close();
		dos.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
		dos.close();
		// getResponseCode() waits for the server's answer after the body is closed; any 4xx or 5xx
		// status becomes an IOException.
		int code = conn.getResponseCode();
		conn.disconnect();
		if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
			throw new IOException("Upload of " + fileName + " failed: HTTP " + code);
		}
	}
}
