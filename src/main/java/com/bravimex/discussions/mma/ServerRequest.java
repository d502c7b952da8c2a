/*
 * A reusable background request whose subclasses supply onPostExecute; doInBackground picks GET or
 * POST from the argument count and hands the work to FileDownloader.
 */
package com.bravimex.discussions.mma;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.net.URL;
import java.util.Arrays;

// Sends one request to the server in the background: execute(address) fetches the address,
// execute(address, name, value, ...) posts those fields to it. onPostExecute, on the UI thread,
// gets the reply's first line ("" for an empty reply), or null when the request failed.
public class ServerRequest extends AsyncTask<String, Void, String> {
	protected String doInBackground(String... args) {
		try {
			BufferedReader in = args.length == 1 ? FileDownloader.read(new URL(args[0]).openConnection())
					: FileDownloader.post(args[0], Arrays.copyOfRange(args, 1, args.length));
			String line = in.readLine();
			return line == null ? "" : line;
		} catch (Exception e) {
			return null;
		}
	}
}
