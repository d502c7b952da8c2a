/*
 * A dialog that lists a subforum's categories and moves a thread into the one tapped. The caller
 * sets subforum_id and thread_id, then calls load_settings, which builds and shows the dialog and
 * starts download_categories. Each category becomes a TextView whose view id holds the category
 * number, and thread_mover sends that id with the move request. A failed fetch, a bad reply or an
 * empty list cancels the dialog.
 */
package com.bravimex.discussions.mma;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class Move_Thread extends Dialog {

	public Move_Thread(Context context) {
		super(context);
	}

	private TextView outputter;

	private AsyncTask<String, Void, String> category_fetcher;
	private String server_address;
	/**
	 * Both ids must be set before load_settings, because the background fetch and the move request
	 * read them then.
	 */
	public String subforum_id = "0";
	public String thread_id = "0";

	/**
	 * Reads the server address first, because load_categories builds its URL from it.
	 */
	public void load_settings() {
		// grab the server address from the preferences
		SharedPreferences app_preferences = this.getContext().getSharedPreferences("prefs", 0);
		server_address = app_preferences.getString("server_address", getContext().getString(R.string.server_location));
		
		// build the layout and present it to the screen
		final LinearLayout settings_layout = new LinearLayout(getContext());
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.move_thread, settings_layout);
		setContentView(settings_layout);
		setTitle("Move Thread");
		// The dialog is shown before the fetch starts, so it appears empty until the categories
		// arrive.
		show();

		// populate the list with the categories
		load_categories();

	}
	
	private void load_categories() {
		// Fetch the categories from the web server
		category_fetcher = new download_categories();
		category_fetcher.execute();
	}

	/**
	 * doInBackground only opens the reader; parsing and view creation happen in onPostExecute on
	 * the UI thread, with "pass"/"fail" as the only result.
	 */
	private class download_categories extends AsyncTask<String, Void, String> {
		private BufferedReader in;

		@Override
		protected String doInBackground(String... params) {
			String was_succesful = "fail";

			try {
				// Create the URL for the web page
				URL category_list = new URL(server_address+"/new_app_resources/fetch_categories.php?sub=" + subforum_id);

				// Create a URL connection
				URLConnection conn = category_list.openConnection();
				in = FileDownloader.read(conn);

				was_succesful = "pass";

			} catch (Exception e) {
				// hmm, nothing to do here
			}
			return was_succesful;
		}

		protected void onPostExecute(String result) {
			// Any network error leaves "fail", which closes the dialog with no message.
			if (result.contentEquals("fail")) {
				// must've not been able to get anything, so close the dialog
				Move_Thread.this.cancel();
			} else {

				// show the linear layout for the category list
				final LinearLayout main_mover = (LinearLayout) Move_Thread.this.findViewById(R.id.main_mover);

				try {
					String line;

					while ((line = in.readLine()) != null) {
						// Now we parse out the data that comes in from the
						// external
						// site
						JSONArray ja = new JSONArray(line);

						// if there are no categories, just cancel
						if (ja.length() == 0) {
							// An empty array closes the dialog, and the return skips any later
							// lines.
							Move_Thread.this.cancel();
							return;
						}

						for (int i = 0; i < ja.length(); i++) {
							outputter = new TextView(getContext());
							JSONObject jo = (JSONObject) ja.get(i);
							outputter.setText(jo.getString("category_name"));
							// The category number is stored as the view id so thread_mover can
							// read it back with getId; a non-numeric value throws and the catch
							// closes the dialog. Example: "category":"5" gives id 5, sent as
							// cat=5.
							outputter.setId(Integer.parseInt(jo.getString("category")));
							outputter.setTextSize(26);
							outputter.setOnClickListener(thread_mover);
							main_mover.addView(outputter);
						}

					}

				} catch (Exception e) {
					// nothing to do here, just in case
					Move_Thread.this.cancel();
				}
			}
		}
	};

	/**
	 * Sends the subforum, thread and chosen category in the URL query; the dialog closes once the
	 * server answers, whether or not the move worked.
	 */
	private View.OnClickListener thread_mover = new View.OnClickListener() {
		public void onClick(View v) {
			// Sent in the background; the dialog closes when the server has answered
			new ServerRequest() {
				protected void onPostExecute(String reply) {
					// A null reply counts as failure and shows a toast before the dialog closes.
					if (reply == null) {
						Toast toast = Toast.makeText(getContext(), "Unable to move thread!", Toast.LENGTH_LONG);
						toast.show();
					}
					// simply cancel the dialog
					Move_Thread.this.cancel();
				}
			}.execute(server_address+"/new_app_resources/move_thread.php?sub=" + subforum_id + "&id="
					+ thread_id + "&cat=" + Integer.toString(v.getId()));
		}
	};
}
