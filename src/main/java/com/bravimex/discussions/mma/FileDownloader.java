/*
 * Network helpers built on URLConnection. downloadFile() hands back a raw stream for binary data
 * such as icons, while read() and post() return text replies fully buffered in memory. post()
 * writes a form body and then reuses read(), so both return a reader whose connection stream is
 * already closed.
 */
package com.bravimex.discussions.mma;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class FileDownloader {

	// Opens the URL and returns its stream. A failure is thrown unchecked, never returned as null.
	public InputStream downloadFile(String url) {
		try {
			return new URL(url).openConnection().getInputStream();
		} catch (IOException e) {
			// Wrapping keeps the signature free of checked exceptions; callers catch Exception.
			throw new RuntimeException(e);
		}
	}

	// Reads the whole reply of the connection and closes its stream, so that it is read in the
	// background and its lines can be taken later on the UI thread.
	public static BufferedReader read(URLConnection conn) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		StringBuilder reply = new StringBuilder();
		try {
			String line;
			while ((line = in.readLine()) != null) reply.append(line).append('\n');
		} finally {
			in.close();
		}
		return new BufferedReader(new StringReader(reply.toString()));
	}

	// Posts the fields (name, value, name, value, ...) to the address as an encoded form, so that a
	// password goes in the request's body and not in its URL, and reads the reply as read() does.
	public static BufferedReader post(String address, String... fields) throws IOException {
		StringBuilder form = new StringBuilder();
		// Fields must come in name and value pairs: with an odd count the last name has no value,
		// and fields[i + 1] throws. Only values are encoded, so names must already be form-safe;
		// for example "id", "5", "pw", "a b" gives "id=5&pw=a+b".
		for (int i = 0; i < fields.length; i += 2) {
			if (i > 0) form.append('&');
			form.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		URLConnection conn = new URL(address).openConnection();
		// setDoOutput(true) makes an HTTP connection send a POST carrying the body written below.
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		try {
			out.write(form.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
		// The reply is read only after the body has been written and closed, the order
		// URLConnection requires.
		return read(conn);
	}
}
