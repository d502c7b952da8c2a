package com.bravimex.discussions.mma;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FileDownloader {

	// Opens the URL and returns its stream. A failure is thrown unchecked, never returned as null.
	public InputStream downloadFile(String url) {
		try {
			return new URL(url).openConnection().getInputStream();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
