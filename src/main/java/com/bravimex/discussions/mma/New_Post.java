/*
 * Collects the text of a post and submits it. onCreate reads login and device values from "prefs"
 * and the post's context from the intent extras, hides the subject for anything but type 1, and
 * wires up the formatting buttons and submit. data_poster copies the texts on the UI thread in
 * onPreExecute and sends them with the context as a form post. Its onPostExecute toasts the
 * server's reply or a failure message, sets RESULT_OK and finishes.
 */
package com.bravimex.discussions.mma;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Writes a new thread (post_type 1), a reply or quote (2) or an edit (3) and posts it to the
 * server. The caller reloads its list in onActivityResult.
 */
public class New_Post extends Activity {
	private String server_address;
	private String userid;
	private String password;
	private String device_id;
	private String mac_address;

	/**
	 * Context from the caller's extras, sent back unchanged in the form; a missing string extra
	 * becomes null.
	 */
	private String parent;
	private String category;
	private String subforum_id;
	private String picture;
	/**
	 * getInt returns 0 when "post_type" is absent, which also hides the subject.
	 */
	private int post_type;

	private EditText subject;
	private EditText body;
	private Button submit;
	private AsyncTask<String, Void, String> poster;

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
		parent = bundle.getString("parent");
		category = bundle.getString("category");
		subforum_id = bundle.getString("subforum_id");
		picture = bundle.getString("picture");
		post_type = bundle.getInt("post_type");

		setContentView(R.layout.new_post);

		subject = (EditText) findViewById(R.id.new_post_subject);
		body = (EditText) findViewById(R.id.new_post_body);
		// Only a new thread has a subject.
		if (post_type != 1) {
			subject.setVisibility(View.GONE);
			findViewById(R.id.new_post_subject_heading).setVisibility(View.GONE);
		}
		// Quotes and edits arrive with their text here; the cursor is placed at its end so typing
		// continues after it.
		body.setText(bundle.getString("original_text"));
		body.setSelection(body.getText().length());

		findViewById(R.id.new_post_bold).setOnClickListener(tag_adder("b"));
		findViewById(R.id.new_post_italic).setOnClickListener(tag_adder("i"));
		findViewById(R.id.new_post_underline).setOnClickListener(tag_adder("u"));
		submit = (Button) findViewById(R.id.new_post_submit);
		submit.setOnClickListener(submit_post);
	}

	// Puts <tag></tag> around the selection, or at the cursor when nothing is selected.
	private View.OnClickListener tag_adder(final String tag) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				Editable text = body.getText();
				// The selection can run backwards, so min and max put it in order; when nothing is
				// selected, both are the cursor.
				int start = Math.min(body.getSelectionStart(), body.getSelectionEnd());
				int end = Math.max(body.getSelectionStart(), body.getSelectionEnd());
				// The closing tag goes in first so that the start index stays valid. For example,
				// with "hello" selected from 0 to 5 and tag "b", "</b>" goes in at 5 and "<b>" at
				// 0, and the new selection from 3 to 8 covers "hello" again. With a bare cursor,
				// the selection lands between the tags.
				text.insert(end, "</" + tag + ">");
				text.insert(start, "<" + tag + ">");
				body.setSelection(start + tag.length() + 2, end + tag.length() + 2);
			}
		};
	}

	private View.OnClickListener submit_post = new View.OnClickListener() {
		public void onClick(View v) {
			// A body of only whitespace is not sent, but the subject may be empty.
			if (body.getText().toString().trim().length() == 0) {
				return;
			}
			poster = new data_poster();
			poster.execute();
		}
	};

	private class data_poster extends AsyncTask<String, Void, String> {
		private String the_subject;
		private String the_comment;

		@Override
		protected void onPreExecute() {
			submit.setEnabled(false);
			// The texts are read here on the UI thread, where views may be touched, and kept for
			// doInBackground.
			the_subject = subject.getText().toString().trim();
			the_comment = body.getText().toString().trim();
		}

		protected String doInBackground(String... args) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(server_address + "/new_app_resources/new_post.php");
			// This message is returned whenever the request throws, since the catch leaves s
			// unchanged.
			String s = "There was a problem submitting your post.  Please try again later.  Sorry :/";
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(11);
				nameValuePairs.add(new BasicNameValuePair("sub", subforum_id));
				nameValuePairs.add(new BasicNameValuePair("cat", category));
				nameValuePairs.add(new BasicNameValuePair("parent", parent));
				nameValuePairs.add(new BasicNameValuePair("type", Integer.toString(post_type)));
				nameValuePairs.add(new BasicNameValuePair("subject", the_subject));
				nameValuePairs.add(new BasicNameValuePair("comment", the_comment));
				nameValuePairs.add(new BasicNameValuePair("picture", picture));
				nameValuePairs.add(new BasicNameValuePair("id", userid));
				nameValuePairs.add(new BasicNameValuePair("pw", password));
				nameValuePairs.add(new BasicNameValuePair("d", device_id));
				nameValuePairs.add(new BasicNameValuePair("m", mac_address));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				String line = EntityUtils.toString(response.getEntity()).trim();
				// A non-empty reply is shown to the user as is; an empty one counts as success and
				// shows "Posted!".
				s = line.length() > 0 ? line : "Posted!";
			} catch (Exception e) {}
			return s;
		}

		protected void onPostExecute(String result) {
			Toast toast = Toast.makeText(New_Post.this, result, Toast.LENGTH_LONG);
			toast.show();
			// RESULT_OK is set after failures too, so the caller reloads either way and only the
			// toast tells the outcome.
			setResult(RESULT_OK);
			finish();
		}
	}
}
