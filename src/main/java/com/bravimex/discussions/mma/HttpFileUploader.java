package com.bravimex.discussions.mma;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpFileUploader {
	private static final String BOUNDARY = "*****discussions*****";
	private String url;
	private String fileName;

	public HttpFileUploader(String url, String params, String fileName) {
		this.url = url;
		this.fileName = fileName;
	}

	// Posts the file's bytes as multipart/form-data, the file part named "uploadedfile" with the given name.
	public void doStart(FileInputStream fis, String name) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
		DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
		dos.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"uploadedfile\"; filename=\"" + name + "\"\r\nContent-Type: image/jpeg\r\n\r\n");
		byte[] buffer = new byte[4096];
		int read;
		while ((read = fis.read(buffer)) != -1) {
			dos.write(buffer, 0, read);
		}
		fis.close();
		dos.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
		dos.close();
		int code = conn.getResponseCode();
		conn.disconnect();
		if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
			throw new IOException("Upload of " + fileName + " failed: HTTP " + code);
		}
	}
}
