/*
 * Shows the social feed of status updates. onCreate reads the "prefs" settings, applies the theme,
 * ad visibility, title font and background, and wires up gestures and buttons. It then draws the
 * cached feed at once and starts a download that replaces it. load_statuses runs from both
 * onCreate and onResume, so a first launch starts two downloads. download_statuses fills the
 * follower button and re-renders the list through parse_out_statuses, writing each received JSON
 * line back to the cache. Posting a status goes through a ServerRequest and reloads the feed on
 * success; the other listeners open wall, profile or following screens by intent.
 */
package com.bravimex.discussions.mma;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobfox.sdk.MobFoxView;

import java.io.BufferedReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Social extends Activity {
	/**
	 * Holds the latest download task; each load_statuses replaces it without cancelling the one
	 * already running.
	 */
	private AsyncTask<String, Void, String> status_fetcher;
	private LinearLayout main_layout;
	private EditText new_status;
	private GestureOverlayView gestures;
	private static final String TAG = "com.hascode.android.gesture";

	private String server_address;
	private String userid;
	private String password;
	private String mac_address;
	private String device_id;
	private String accent_color;

	private GestureLibrary gLib;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Mode 0 is MODE_PRIVATE; StatusX reads the same "prefs" file for its display settings.
		SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
		server_address =  app_preferences.getString("server_address", getString(R.string.server_location)); 
		userid = app_preferences.getString("logged_userid", "0");
		password = app_preferences.getString("logged_password", "0");
		mac_address = app_preferences.getString("mac_address", "n/a");
		device_id = app_preferences.getString("android_id", "n/a");
		String cached_social = app_preferences.getString("social_list", "n/a");
		// parseInt throws NumberFormatException if the stored opacity is not an integer, which
		// aborts onCreate.
		Integer background_alpha = Integer.parseInt(app_preferences.getString("background_alpha", getString(R.string.background_default_opacity)));
		accent_color = app_preferences.getString("accent_color",  getString(R.string.accent_color));       
		String theme = app_preferences.getString("theme",  getString(R.string.theme_default));
		String use_background = app_preferences.getString("use_background", getString(R.string.background_default));

		// Only "0" selects the light theme. setTheme must come before super.onCreate and
		// setContentView so the layout inflates with the chosen theme.
		if(theme.contentEquals("0"))
		{
			setTheme(android.R.style.Theme_Light_NoTitleBar);
		}
		else
		{
			setTheme(android.R.style.Theme_NoTitleBar);
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.social);

		String show_ads = app_preferences.getString("show_ads", "Y");

		// Ads are hidden only on an exact "N"; the default "Y" or any other value leaves the ad
		// view shown.
		if(show_ads.contentEquals("N"))
		{
			MobFoxView adview = (MobFoxView) findViewById(R.id.mobFoxView);
			adview.setVisibility(View.GONE);
		}



		TextView titlebar = (TextView) findViewById(R.id.tvPageTitle);
		titlebar.setText("social");
		titlebar.setTypeface(Typeface.createFromAsset(
				getAssets(), "fonts/"+getString(R.string.font_name)));
		titlebar.setTextColor(Color.parseColor(accent_color));

		if(use_background.contentEquals("Y"))
		{
			Bitmap bmImg;
			bmImg = BitmapFactory.decodeResource(getResources(), R.drawable.background);

			ImageView forum_background = (ImageView) findViewById(R.id.forum_background);
			forum_background.setImageBitmap(bmImg);
			// ImageView.setAlpha(int) expects 0–255, so the stored opacity should be in that
			// range.
			forum_background.setAlpha(background_alpha);
		}

		gLib = GestureLibraries.fromRawResource(this, R.raw.gestures);

		// finish() only schedules the close, so the rest of onCreate still runs before the
		// activity goes away.
		if (!gLib.load()) {
			Log.w(TAG, "could not load gesture library");
			finish();
		} 

		main_layout = (LinearLayout) findViewById(R.id.main_status_layout);
		gestures = (GestureOverlayView) findViewById(R.id.gestures);
		gestures.addOnGesturePerformedListener(handleGestureListener);
		// Gestures are still recognised; only the drawn stroke is hidden.
		gestures.setGestureVisible(false);

		try
		{
			// With no extras, bundle is null, and a missing "shownext" yields null; either
			// NullPointerException is swallowed, so the next icon and gestures stay enabled by
			// default.
			Bundle bundle = this.getIntent().getExtras();
			String show_next = bundle.getString("shownext");
			if(show_next.contentEquals("no"))
			{
				ImageView nexter = (ImageView) findViewById(R.id.imNextIcon);
				nexter.setVisibility(View.GONE);
				gestures.setEnabled(false);
			}
		}
		catch(Exception ex)
		{
			//do nothing
		}

		Button update_status_button = (Button) findViewById(R.id.social_submit_status);
		Button mywall = (Button) findViewById(R.id.social_my_wall);
		new_status = (EditText) findViewById(R.id.social_status);

		mywall.setOnClickListener(load_wall);	
		update_status_button.setOnClickListener(update_status);



		// "n/a" marks a feed that was never cached. Otherwise the last saved array is drawn before
		// any network reply, and malformed JSON just leaves the list empty.
		if(!cached_social.contentEquals("n/a"))
		{
			try
			{
				JSONArray ja = new JSONArray(cached_social);
				parse_out_statuses(ja);
			}
			catch(Exception ex)
			{
				//do nothing
			}
		}

		load_statuses();

	}

	@Override  
	protected void onResume() 
	{  
		super.onResume();  
		load_statuses();
	}

	private void load_statuses()
	{
		status_fetcher = new download_statuses();
		status_fetcher.execute();
		// Clears the input on every reload, including the one after a successful post.
		new_status.setText("");
	}

	/**
	 * doInBackground only opens the two readers; all reading and parsing happen in onPostExecute
	 * on the UI thread.
	 */
	private class download_statuses extends AsyncTask<String, Void, String> {

		private BufferedReader in;
		private BufferedReader in2;


		protected String doInBackground(String... params) {
			String status = "fail";

			try
			{
				this.in = FileDownloader.post(server_address+"/new_app_resources/fetch_statuses.php", "sub", "2000", "id", userid, "pw", password);

				URL followercount = new URL(server_address+"/new_app_resources/follower_count.php?sub=2000&id="+userid);

				URLConnection conn2 = followercount.openConnection();       
				this.in2 = FileDownloader.read(conn2);
				
				// Reached only if both connections open without throwing; any exception leaves the
				// result "fail".
				status = "pass";
			}
			catch(Exception ex)
			{
				//ignore
			}


			return status;
		}

		protected void onPostExecute(String status) {
			// On failure the toast appears and whatever is already drawn, such as the cached feed,
			// stays.
			if(status.contentEquals("fail"))
			{
				Toast toast = Toast.makeText(Social.this, "Connection Error!", Toast.LENGTH_LONG);
				toast.show();		
			}
			else
			{
				try
				{
					String follower_status;
					// The follower reply's first line is the count. If it is null, trim throws,
					// and the button keeps its layout text and gets no click listener.
					follower_status = this.in2.readLine();
					follower_status = follower_status.trim();
					Button follower_button = (Button) findViewById(R.id.social_view_following);
					follower_button.setText("Following "+follower_status+" Users");
					follower_button.setOnClickListener(load_following);
				}
				catch(Exception ex)
				{
					//do nothing
				}
				
				String line;

				main_layout.removeAllViews();//clear previous from page

				try
				{
					// Each line is parsed as a whole JSON array and redraws the list, so only the
					// last line stays visible. Each good line overwrites "social_list", so the
					// cache ends up holding the last line. A bad line shows a toast and stops the
					// loop.
					while ((line = this.in.readLine()) != null){

						JSONArray ja = new JSONArray(line);
 
						parse_out_statuses(ja);

						SharedPreferences app_preferences = getSharedPreferences("prefs", 0);

						SharedPreferences.Editor editor = app_preferences.edit();
						editor.putString("social_list", line);

						editor.commit();

					}
				}
				catch(Exception ex)
				{
					Toast toast = Toast.makeText(Social.this, "Connection Error!", Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}
	}

	/**
	 * Clears the list, then shows a message for an empty array or one StatusX row per object. A
	 * missing key or a non-object element throws and ends the loop. The rows already added stay,
	 * followed by the error text; for example, three objects with the second lacking "color" leave
	 * one row plus the message.
	 */
	private void parse_out_statuses(JSONArray ja)
	{
		main_layout.removeAllViews();//clear previous from page

		if(ja.length() == 0)
		{
			TextView tvError = new TextView(this);
			tvError.setText("There were no status updates found :( Try refreshing.");
			main_layout.addView(tvError);
		}
		else
		{
			try
			{
				for(int i = 0; i < ja.length(); i ++)
				{
					JSONObject jo = (JSONObject) ja.get(i);

					StatusX st = new StatusX(this);
					st.status_author = jo.getString("username");
					st.status_author_id = jo.getString("idusers");
					st.status_avatar = jo.getString("thumbnail");
					st.status_body = jo.getString("status");
					st.status_color = jo.getString("color");
					st.status_timestamp = jo.getString("last_mnt_date_time");

					// Must follow the field assignments, because setup_post reads them to fill and
					// colour the row.
					st.setup_post();

					st.setOnClickListener(load_profile);

					main_layout.addView(st);
				}
			}
			catch(Exception ex)
			{
				TextView tvError = new TextView(this);
				tvError.setText("Unable to connect to server!  Check the server address in Settings.");
				main_layout.addView(tvError);
			}
		}
	}

	private GestureOverlayView.OnGesturePerformedListener handleGestureListener = new GestureOverlayView.OnGesturePerformedListener() 
	{
		public void onGesturePerformed(GestureOverlayView gestureView,  
				Gesture gesture) 
		{
			ArrayList<Prediction> predictions = gLib.recognize(gesture);  
			if (predictions.size() > 0) 
			{  
				Prediction prediction = predictions.get(0);  
				// only act on the best prediction when it scores high enough
				if (prediction.score > 1.0) 
				{
					// Names are matched by substring, so a gesture whose name holds both "prev"
					// and "next" would run both branches.
					if(prediction.name.contains("prev"))
					{
						// finish() only marks the activity to close, so the intent below is still
						// built and started.
						finish();
						Intent myIntent = new Intent(Social.this, Favorites.class);
						// a set subforum without a set category goes to that subforum's categories
						if(!getString(R.string.subforum).contentEquals("0") 
								&&
								getString(R.string.category).contentEquals("0"))
						{
							// Replaces the default Favorites target with Categories for the
							// configured subforum.
							myIntent = new Intent(Social.this, Categories.class);
							Bundle bundle = new Bundle();
							bundle.putString("subforum_name", getString(R.string.app_name));
							bundle.putString("subforum_id", getString(R.string.subforum));
							bundle.putString("background","n/a");
							bundle.putString("icon","n/a");
							myIntent.putExtras(bundle);
						}

						startActivity(myIntent); 
					}
					if(prediction.name.contains("next"))
					{
						Intent myIntent = new Intent(Social.this, Mail.class);
						startActivity(myIntent); 	
						finish();

					}
				}
			}
		}
	};

	private View.OnClickListener update_status = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			// Trimmed first, so an input of only whitespace sends nothing.
			String comment = new_status.getText().toString().trim();

			if(comment.length() != 0)
			{
				// Sent in the background; the statuses are reloaded when the server has it
				new ServerRequest()
				{
					protected void onPostExecute(String reply)
					{
						// A null reply counts as failure: the message is appended below the
						// current list and no reload happens.
						if(reply == null)
						{
							TextView tvError = new TextView(Social.this);
							tvError.setText("Unable to post status!");

							main_layout.addView(tvError);
							return;
						}
						// Reloading also clears the input box through load_statuses.
						load_statuses();
					}
				}.execute(server_address+"/new_app_resources/update_status.php", "comment", comment, "sub", "2000", "id", userid, "pw", password, "d", device_id, "m", mac_address);
			}
		}

	};

	private View.OnClickListener load_wall = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			Intent myIntent = new Intent(Social.this, Threads.class);
			Bundle bundle = new Bundle();                

			bundle.putString("category_name", "My Wall");
			// Opens the user's own wall with the same bundle shape load_profile uses for other
			// authors.
			bundle.putString("category_id", userid);
			bundle.putString("subforum_id", "1000");
			bundle.putString("background","n/a");
			bundle.putString("icon","n/a");

			myIntent.putExtras(bundle);

			startActivity(myIntent); 
		}
	};
	
	private View.OnClickListener load_following = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			Intent myIntent = new Intent(Social.this, Following.class);
			startActivity(myIntent); 
		}
	};

	private View.OnClickListener load_profile = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			// The cast holds because parse_out_statuses attaches this listener only to StatusX
			// rows.
			StatusX sender = (StatusX) v;

			Intent myIntent = new Intent(Social.this, Threads.class);
			Bundle bundle = new Bundle();

			bundle.putString("category_name", sender.status_author+"'s Wall");
			bundle.putString("category_id", sender.status_author_id);
			bundle.putString("subforum_id", "1000");
			bundle.putString("background","n/a");
			// Uses the same "u"+id+".jpg" name that StatusX uses for its avatar cache file.
			bundle.putString("icon","u"+sender.status_author_id+".jpg");

			myIntent.putExtras(bundle);

			startActivity(myIntent); 
		}
	};


}
