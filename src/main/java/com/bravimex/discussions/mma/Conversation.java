/*
 * Shows the message history with one partner and lets the user send to them. onCreate reads login
 * and device values from "prefs" and the partner's id from the intent, then load_conversation()
 * starts download_conversation. That task posts the credentials and buffers the reply in the
 * background; its onPostExecute parses the reply on the UI thread into Message rows. Sending goes
 * through send_message, a separate form post. When it succeeds the text box is cleared and
 * load_conversation() runs again, so the whole list is rebuilt from the server rather than the new
 * row being added locally.
 */
package com.bravimex.discussions.mma;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The conversation with one user (extras "id" and "name"), the standalone form of Mail's
 * conversation pane.
 */
public class Conversation extends Activity {
	private String server_address;
	private String userid;
	private String password;
	private String device_id;
	private String mac_address;
	private String partner;

	private LinearLayout conversation_layout;
	private TextView the_message;
	/**
	 * Each load or send creates a new task, because an AsyncTask runs only once; these fields hold
	 * the latest one.
	 */
	private AsyncTask<String, Void, String> conversation_loader;
	private AsyncTask<String, Void, String> message_sender;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
		server_address = app_preferences.getString("server_address", getString(R.string.server_location));
		userid = app_preferences.getString("logged_userid", "0");
		password = app_preferences.getString("logged_password", "0");
		mac_address = app_preferences.getString("mac_address", "n/a");
		device_id = app_preferences.getString("android_id", "n/a");

		Bundle bundle = getIntent().getExtras();
		partner = bundle.getString("id");

		setContentView(R.layout.conversation);

		TextView other_guy = (TextView) findViewById(R.id.conversation_username);
		other_guy.setText(bundle.getString("name"));
		conversation_layout = (LinearLayout) findViewById(R.id.conversation_layout);
		the_message = (TextView) findViewById(R.id.conversation_message);
		Button submitter = (Button) findViewById(R.id.conversation_submit);
		submitter.setOnClickListener(submit_message);

		load_conversation();
	}

	private void load_conversation() {
		conversation_loader = new download_conversation();
		conversation_loader.execute();
	}

	private class download_conversation extends AsyncTask<String, Void, String> {
		/**
		 * Set on the worker thread and read in onPostExecute. FileDownloader.post has already read
		 * the whole reply into memory, so reading lines on the UI thread touches no network.
		 */
		private BufferedReader in;

		protected String doInBackground(String... args) {
			String was_succesful = "fail";
			try {
				in = FileDownloader.post(server_address + "/new_app_resources/fetch_conversation.php", "sub", "2000", "id", userid, "pw", password, "from", partner);
				was_succesful = "pass";
			} catch (Exception e) {
			}
			return was_succesful;
		}

		protected void onPostExecute(String result) {
			// Clearing first makes every reload replace the list, and an error message then stands
			// alone.
			conversation_layout.removeAllViews();
			if (result.contentEquals("fail")) {
				show_error("Unable to connect to server!  Check the server address in Settings.");
				return;
			}
			try {
				String line;
				while ((line = in.readLine()) != null) {
					// Each line of the reply is one JSON array of objects with "message",
					// "mail_from" and "timestamp". A line that fails to parse stops the loop and
					// shows the error, keeping the rows already added.
					JSONArray ja = new JSONArray(line);
					// The newest message comes first, so each row goes to the top.
					for (int i = 0; i < ja.length(); i++) {
						JSONObject jo = (JSONObject) ja.get(i);
						Message me = new Message(Conversation.this);
						me.message_content = jo.getString("message");
						me.message_sender = jo.getString("mail_from");
						me.message_time = jo.getString("timestamp");
						me.setup_post();
						conversation_layout.addView(me, 0);
					}
				}
			} catch (Exception e) {
				show_error("Unable to connect to server!  Check the server address in Settings.");
			}
			final ScrollView scroller = (ScrollView) findViewById(R.id.conversation_scroller);
			// The scroll is posted so that it runs after the new rows are laid out; called
			// directly, fullScroll would use the old content height. Inserting each row at the top
			// leaves the newest at the bottom, so scrolling down brings it into view.
			scroller.post(new Runnable() {
				public void run() {
					scroller.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});
		}
	}

	private void show_error(String message) {
		TextView tvError = new TextView(this);
		tvError.setText(message);
		conversation_layout.addView(tvError);
	}

	private View.OnClickListener submit_message = new View.OnClickListener() {
		public void onClick(View v) {
			String comment = the_message.getText().toString().trim();
			// A blank or whitespace-only message sends nothing, and the trimmed text is what gets
			// sent.
			if (comment.length() == 0) {
				return;
			}
			message_sender = new send_message();
			message_sender.execute(comment);
		}
	};

	private class send_message extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... comment) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(server_address + "/new_app_resources/send_message.php");
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(7);
				nameValuePairs.add(new BasicNameValuePair("comment", comment[0]));
				nameValuePairs.add(new BasicNameValuePair("sub", "2000"));
				nameValuePairs.add(new BasicNameValuePair("id", userid));
				nameValuePairs.add(new BasicNameValuePair("partner", partner));
				nameValuePairs.add(new BasicNameValuePair("pw", password));
				nameValuePairs.add(new BasicNameValuePair("d", device_id));
				nameValuePairs.add(new BasicNameValuePair("m", mac_address));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// Only an exception counts as failure: the reply's status and body are not read,
				// so any answer from the server is treated as "pass".
				httpclient.execute(httppost);
			} catch (Exception e) {
				// The exception text becomes the result, and onPostExecute shows it under the
				// list.
				return e.toString();
			}
			return "pass";
		}

		protected void onPostExecute(String result) {
			if (result.contentEquals("pass")) {
				the_message.setText("");
				load_conversation();
			} else {
				show_error(result);
			}
		}
	}
}
