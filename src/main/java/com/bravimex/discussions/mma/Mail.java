/*
 * Shows the user's private-mail inbox and, when a row is tapped, the conversation with that
 * partner; sending and deleting are done through background server requests. onCreate reads
 * settings and login values from the "prefs" store, themes the screen, draws any cached inbox
 * string through parse_out_mail, then starts download_mail, and onResume starts it again. Each
 * inbox row's click handler fills partner and partner_name, which download_conversation and
 * submit_message read when they post to the server. The context menu records the pressed row in
 * selected_item so delete_conversation knows which sender to send. In portrait, a loaded
 * conversation replaces the inbox, and in_convo lets the back button return to the inbox instead
 * of closing.
 */
package com.bravimex.discussions.mma;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.GestureOverlayView.OnGesturePerformedListener;
import android.gesture.Prediction;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Mail extends Activity {

	/**
	 * The inbox screen; it is swapped by visibility with conversation_wrapper, and in portrait
	 * only one of the two is shown after a conversation loads.
	 */
	private RelativeLayout inbox_wrapper;
	private LinearLayout conversation_wrapper;

	public void onCreate(Bundle savedInstanceState) {
		// Mode 0 is MODE_PRIVATE; the same "prefs" keys are read again by delete_conversation,
		// Message and Move_Thread.
		SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
		server_address = app_preferences.getString("server_address", getString(R.string.server_location));
		userid = app_preferences.getString("logged_userid", "0");
		password = app_preferences.getString("logged_password", "0");
		// "n/a" marks that no inbox has been cached yet; it is checked before the cached string is
		// parsed.
		String cached_mail = app_preferences.getString("mail_list", "n/a");
		mac_address = app_preferences.getString("mac_address", "n/a");
		device_id = app_preferences.getString("android_id", "n/a");
		// Preferences hold strings, so the opacity is parsed here; a non-numeric value throws
		// NumberFormatException and onCreate fails.
		Integer background_alpha = Integer.parseInt(app_preferences.getString("background_alpha",
				getString(R.string.background_default_opacity)));
		accent_color = app_preferences.getString("accent_color", getString(R.string.accent_color));
		String theme = app_preferences.getString("theme", getString(R.string.theme_default));
		String use_background = app_preferences.getString("use_background", getString(R.string.background_default));

		// setTheme runs before super.onCreate and setContentView so the inflated views pick up the
		// theme; "0" selects the light theme and any other value the dark one.
		if (theme.contentEquals("0")) {
			this.setTheme(android.R.style.Theme_Light_NoTitleBar);
		} else {
			this.setTheme(android.R.style.Theme_NoTitleBar);
		}

		// make full screen
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The fullscreen flag is set before the content view is attached.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inbox);

		Bitmap topimage = BitmapFactory.decodeResource(this.getResources(), R.drawable.mail_pressed);
		ImageView topper = (ImageView) findViewById(R.id.imIcon);
		topper.setImageBitmap(topimage);

		topimage = BitmapFactory.decodeResource(this.getResources(), R.drawable.admin_pressed);
		ImageView nexter = (ImageView) findViewById(R.id.imNextIcon);
		nexter.setImageBitmap(topimage);
		TextView titlebar = (TextView) findViewById(R.id.tvPageTitle);
		titlebar.setText("inbox");
		// set the title bar font
		titlebar.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + getString(R.string.font_name)));
		titlebar.setTextColor(Color.parseColor(accent_color));

		// check if the background image is used
		if (use_background.contentEquals("Y")) {
			Bitmap bmImg = BitmapFactory.decodeResource(this.getResources(), R.drawable.background);
			ImageView forum_background = (ImageView) findViewById(R.id.forum_background);
			forum_background.setImageBitmap(bmImg);
			// ImageView.setAlpha(int) takes 0 (transparent) to 255 (opaque).
			forum_background.setAlpha(background_alpha);
		} else {
			ImageView forum_background = (ImageView) findViewById(R.id.forum_background);
			forum_background.setImageBitmap(null);
		}

		// open the file with all the gestures
		gLib = GestureLibraries.fromRawResource(this, R.raw.gestures);
		// finish() only schedules the close, so the rest of onCreate still runs, including
		// listener setup and load_mail.
		if (!gLib.load()) {
			// make sure we could load it okay
			Log.w(TAG, "could not load gesture library");
			finish();
		}
		// setup the gesture view
		GestureOverlayView gestures = (GestureOverlayView) findViewById(R.id.gestures);
		gestures.addOnGesturePerformedListener(handleGestureListener);

		main_layout = (LinearLayout) findViewById(R.id.inbox_main);
		conversation_layout = (LinearLayout) findViewById(R.id.conversation_layout);
		conversation_wrapper = (LinearLayout) findViewById(R.id.conversation_wrapper);
		inbox_wrapper = (RelativeLayout) findViewById(R.id.inbox_layout);

		// Hides the drawn stroke only; gestures are still recognized.
		gestures.setGestureVisible(false);

		// With no extras, bundle or show_next is null and the NullPointerException is swallowed,
		// so the next icon and gestures stay on; only the exact extra "no" turns them off.
		try {
			// we want to hide the next screen
			Bundle bundle = getIntent().getExtras();
			String show_next = bundle.getString("shownext");
			if (show_next.contentEquals("no")) {
				// actually hide it
				nexter.setVisibility(View.GONE);
				gestures.setEnabled(false);
			}
		} catch (Exception e) {
			// do nothing, show the next button
		}

		// load the cached version first
		if (!cached_mail.contentEquals("n/a")) {
			// parse_out_mail catches its own parse errors and shows a toast, so a bad cached
			// string can raise "Connection Error!" before any network access.
			try {
				parse_out_mail(cached_mail);
			} catch (Exception e) {
				// if there is an exception, do nothing
			}
		}
		// now load the mail data from the internet
		load_mail();
	}

	/**
	 * onResume also follows onCreate on first start, so two download_mail tasks run then; each
	 * clears and rebuilds main_layout when it ends, so the one finishing last decides what is
	 * shown.
	 */
	protected void onResume() {
		super.onResume();
		load_mail();
	}

	/**
	 * Each call stores a new task in mail_fetcher; earlier tasks are not cancelled.
	 */
	private void load_mail() {
		// Fetch the online mail data
		mail_fetcher = new download_mail();
		mail_fetcher.execute();
	}

	/**
	 * doInBackground only opens the response reader; the lines are read in onPostExecute on the UI
	 * thread, where views may be changed, and the String result is just a "pass"/"fail" flag.
	 */
	private class download_mail extends AsyncTask<String, Void, String> {
		private BufferedReader in;

		@Override
		protected String doInBackground(String... params) {
			// Stays "fail" if the post throws, so onPostExecute toasts and never touches the
			// reader.
			String was_succesful = "fail";

			try {
				// Fetch it from the server, the password in the request's body
				in = FileDownloader.post(server_address+"/new_app_resources/fetch_mail.php", "sub", "2000", "id", userid, "pw", password);

				// Reached only when FileDownloader.post returned without throwing.
				was_succesful = "pass";

			} catch (Exception e) {
				// hmm, nothing to do here
			}
			return was_succesful;
		}

		protected void onPostExecute(String result) {
			if (result.contentEquals("fail")) {
				// must've not been able to get anything
				Toast toast = Toast.makeText(Mail.this, "Connection Error!", Toast.LENGTH_LONG);
				toast.show();
			} else {
				// Clearing before reading means a read error leaves an empty inbox plus the error
				// toast.
				main_layout.removeAllViews();
				try {
					String line;

					// Each line is a whole inbox string and parse_out_mail clears main_layout each
					// time, so with several lines only the last is shown and only the last is
					// cached in "mail_list".
					while ((line = in.readLine()) != null) {
						// add the current thread to the list
						parse_out_mail(line);
						// move out the data into shared preferences just in case for next time
						SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
						// commit writes synchronously on the UI thread, once per line read.
						SharedPreferences.Editor editor = app_preferences.edit();
						editor.putString("mail_list", line);
						editor.commit();
					}
				} catch (Exception e) {
					// nothing to do here, just in case
					Toast toast = Toast.makeText(Mail.this, "Connection Error!", Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}
	}

	/**
	 * Conversations are separated by "@@@" and fields by "###": 0 unread flag, 1 sender id, 2
	 * sender name, 3 avatar, 4 sender color. Example "0###17###name###a.png####ff0000" yields one
	 * read row from sender 17. A segment with fewer than five fields throws, ending the loop with
	 * earlier rows kept, and shows the toast; an empty line gives one empty segment, so
	 * post_segs[3] throws.
	 */
	private void parse_out_mail(String line) {
		// clear out the stored list
		main_layout.removeAllViews();

		try {
			// first separate it out into individual conversations
			String[] comments = line.split("@@@");
			for (String comment : comments) {
				// split up the data into it's relevant segments
				String[] post_segs = comment.split("###");
				// and build the new inbox item
				InboxItem ii = new InboxItem(Mail.this);
				ii.inbox_unread = post_segs[0];
				ii.inbox_avatar = post_segs[3];
				ii.inbox_sender = post_segs[2];
				ii.inbox_sender_color = post_segs[4];
				ii.sender_id = post_segs[1]; // this is the sender ID, also used
												// when long pressing
				ii.setOnClickListener(load_conversation);
				ii.setup_inbox_item();

				// add some information to the thread, then add it to the main
				// screen
				registerForContextMenu(ii);
				// Flag "0" (read) appends rows in server order; any other value inserts at the
				// top, so unread rows sit above read ones, with the last unread listed first.
				if (ii.inbox_unread.contentEquals("0")) {
					main_layout.addView(ii);
				} else {
					main_layout.addView(ii, 0);
				}

			}
		} catch (Exception e) {
			Toast toast = Toast.makeText(Mail.this, "Connection Error!", Toast.LENGTH_LONG);
			toast.show();
		}

	}

	// Creating the context menu for the inbox
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only InboxItem rows are registered for the context menu, so the cast holds; the row is
		// kept because onContextItemSelected gets only the MenuItem.
		selected_item = (InboxItem) v;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.delete_mail, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Only mail_delete is handled here; other ids go to the default handling.
		switch (item.getItemId()) {
		case R.id.mail_delete:
			// Delete the conversation
			delete_conversation();
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Credentials are read again from preferences rather than the fields; the URL is followed by
	 * alternating field names and values, with the pressed row's sender_id as "from".
	 */
	private void delete_conversation() {
		// Delete a conversation
		SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
		String the_userid = app_preferences.getString("logged_userid", "0");
		String the_password = app_preferences.getString("logged_password", "0");
		String the_deviceid = app_preferences.getString("android_id", "n/a");
		String the_macaddress = app_preferences.getString("mac_address", "n/a");
		// delete it in the background, then load the mail again
		new ServerRequest() {
			// The reply is ignored, so the inbox reloads whether or not the delete succeeded.
			protected void onPostExecute(String reply) {
				load_mail();
			}
		}.execute(server_address+"/new_app_resources/delete_conversation.php", "sub", "2000", "d", the_deviceid, "m", the_macaddress, "id", the_userid, "pw", the_password, "from", selected_item.sender_id);
	}

	// Loads the conversation with the selected partner
	class download_conversation extends AsyncTask<String, Void, String> {

		/**
		 * Opened in doInBackground and consumed in onPostExecute; it is read only when the result
		 * is "pass".
		 */
		private BufferedReader in;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the request, so the previous conversation disappears
			// while the new one loads.
			conversation_layout.removeAllViews();
		}

		@Override
		protected String doInBackground(String... args) {
			String was_succesful = "fail";

			try {
				// Fetch it from the server, the password in the request's body
				in = FileDownloader.post(server_address+"/new_app_resources/fetch_conversation.php", "sub", "2000", "id", userid, "pw", password, "from", partner);

				was_succesful = "pass";

			} catch (Exception e) {

			}
			return was_succesful;
		}

		/**
		 * On success each line is a JSON array of objects with "message", "mail_from" and
		 * "timestamp"; a parse error adds the error text below whatever messages were already
		 * added.
		 */
		protected void onPostExecute(String result) {
			if (result.contentEquals("fail")) {
				// must've not been able to get anything
				TextView tvError = new TextView(Mail.this);
				tvError.setText("Unable to connect to server!  Check the server address in Settings.");
				conversation_layout.addView(tvError);
			} else {
				conversation_layout.removeAllViews();
				try {
					String line;

					while ((line = in.readLine()) != null) {
						// Now we parse out the data that comes in from the
						// external
						// site
						JSONArray ja = new JSONArray(line);

						// An empty array shows the notice, and the loop below adds nothing.
						if (ja.length() == 0) {
							// show message saying there are no threads
							TextView tvError = new TextView(Mail.this);
							tvError.setText("There were no posts found in this thread :( Try refreshing.");
							conversation_layout.addView(tvError);
						}

						for (int i = 0; i < ja.length(); i++) {
							JSONObject jo = (JSONObject) ja.get(i);

							Message me = new Message(Mail.this);
							me.message_content = jo.getString("message");
							me.message_sender = jo.getString("mail_from");
							me.message_time = jo.getString("timestamp");
							me.setup_post();

							// Each message is inserted at index 0, so the array order is reversed
							// on screen: [a, b, c] displays c, b, a from top to bottom.
							conversation_layout.addView(me, 0);
						}

					}

				} catch (Exception e) {
					TextView tvError = new TextView(Mail.this);
					tvError.setText("Unable to connect to server!  Check the server address in Settings.");
					conversation_layout.addView(tvError);
					// just in case
					e.printStackTrace();
				}

				// make sure we're at the bottom of the record, new post
				// highlighted
				final ScrollView scroller = (ScrollView) findViewById(R.id.conversation_scroller);
				// post defers the scroll until after the pending layout pass, so the scroller
				// measures the newly added messages before jumping to the bottom.
				scroller.post(new Runnable() {
					@Override
					public void run() {
						scroller.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});

				// In landscape the wrappers keep their visibility and in_convo stays false, so
				// back closes the activity instead of returning to the inbox.
				in_convo = false;
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					// actually in a conversation now
					in_convo = true;
					// show the conversation screen
					conversation_wrapper.setVisibility(View.VISIBLE);
					inbox_wrapper.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * partner is set before the task starts because doInBackground reads it; the submit listener
	 * is attached on every tap, and a new loader replaces conversation_loader without cancelling
	 * the old one.
	 */
	private View.OnClickListener load_conversation = new View.OnClickListener() {
		public void onClick(View v) {
			InboxItem sender = (InboxItem) v;
			partner = sender.sender_id;
			partner_name = sender.inbox_sender;
			// put the recipient into a textview
			TextView other_guy = (TextView) findViewById(R.id.conversation_username);
			other_guy.setText(partner_name);
			// attach the click listener to the submit button
			Button submitter = (Button) findViewById(R.id.conversation_submit);
			submitter.setOnClickListener(submit_message);

			conversation_loader = new download_conversation();
			conversation_loader.execute();
		}
	};

	private View.OnClickListener submit_message = new View.OnClickListener() {
		public void onClick(View v) {
			// just grab the text from the page
			final TextView the_message = (TextView) findViewById(R.id.conversation_message);
			String comment = the_message.getText().toString().trim();

			// Input that is empty after trimming sends nothing.
			if (comment.length() == 0) {
				// do nothing
				return;
			}

			// send it in the background, then show the conversation again
			new ServerRequest() {
				protected void onPostExecute(String reply) {
					// A null reply is treated as failure; the typed text stays in the box and an
					// error line is added under the conversation.
					if (reply == null) {
						// add an exception
						TextView tvError = new TextView(Mail.this);
						tvError.setText("Unable to send message!");
						conversation_layout.addView(tvError);
						return;
					}
					// erase the text
					the_message.setText("");

					// After a successful send, the whole conversation is fetched again so the sent
					// message appears from the server's copy.
					conversation_loader = new download_conversation();
					conversation_loader.execute();
				}
			}.execute(server_address+"/new_app_resources/send_message.php", "comment", comment, "sub", "2000", "id", userid, "partner", partner, "pw", password, "d", device_id, "m", mac_address);
		}
	};

	@Override
	public void onBackPressed() {
		// go back to the inbox if a conversation is showing
		try {
			// in_convo is null until a conversation has loaded; unboxing it then throws, and the
			// catch finishes the activity just like the false branch.
			if (in_convo) {
				// actually in a conversation, so lets show the inbox layout
				conversation_wrapper.setVisibility(View.GONE);
				inbox_wrapper.setVisibility(View.VISIBLE);
				// let the system know we're out of the conversation
				in_convo = false;
			} else {
				// we're not in a conversation, so just quit
				this.finish();
			}
		} catch (Exception e) {
			// rather than showing them an error, we'll just quit
			this.finish();
		}

	}

	/**
	 * Only the best prediction is used, and only when its score is above 1.0; names are matched by
	 * substring, so a name containing several keywords triggers each matching action.
	 */
	private OnGesturePerformedListener handleGestureListener = new OnGesturePerformedListener() {
		// gesture logic

		public void onGesturePerformed(GestureOverlayView gestureView, Gesture gesture) {
			ArrayList<Prediction> predictions = gLib.recognize(gesture);

			if (predictions.size() > 0) {
				Prediction prediction = predictions.get(0);
				if (prediction.score > 1.0) {

					if (prediction.name.contains("reload")) {
						load_mail();
					}

					if (prediction.name.contains("prev")) {
						// go to previous menu
						finish();
						Intent myIntent = new Intent(Mail.this, Social.class);
						Mail.this.startActivity(myIntent);
					}

					if (prediction.name.contains("next")) {
						Intent myIntent = new Intent(Mail.this, Administration.class);
						Mail.this.startActivity(myIntent);
						finish();

					}

				}
			}
		}
	};

	// Variable definitions
	private String device_id;
	private String mac_address;
	private String server_address;
	private String userid;
	private String password;
	private InboxItem selected_item;
	private String partner;
	private String partner_name;
	/**
	 * Set only by download_conversation (true in portrait) and cleared by onBackPressed; it is
	 * read only in onBackPressed.
	 */
	private Boolean in_convo;
	private LinearLayout main_layout;
	private LinearLayout conversation_layout;
	/**
	 * Holds the most recent inbox task; each load_mail replaces it.
	 */
	private AsyncTask<String, Void, String> mail_fetcher;
	private AsyncTask<String, Void, String> conversation_loader;
	private GestureLibrary gLib;
	private static final String TAG = "com.hascode.android.gesture";
	private String accent_color;

}
