/*
 * Builds an administration screen that themes itself from saved preferences, lets the user search
 * members and, for the right user levels, ban one for 72 hours. The search button starts
 * download_users, which fetches results in the background and keeps the response reader in its
 * field. Then, on the UI thread, it replaces the contents of main_layout with one clickable User
 * view per result. Clicking a result stores it in selected_user and opens a confirmation dialog,
 * and tapping the message sends the ban request with the logged-in credentials. Gestures matched
 * against a raw gesture library move to the previous or next screen.
 */
package com.bravimex.discussions.mma;

import android.app.Activity;
import android.app.Dialog;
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
import android.view.View.OnClickListener;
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
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Administration extends Activity {
	
	/**
	 * Holds the search results; onPostExecute clears and refills it, so it must be assigned in
	 * onCreate before any search can finish.
	 */
	private LinearLayout main_layout;
	/**
	 * Built by launch_banner and dismissed by execute_ban when the warning text is tapped.
	 */
	private Dialog choose_box;
	
	/**
	 * Read once in onCreate; id and password default to "0" and are sent with every ban request.
	 */
	private String userid, password, server_address;
	/**
	 * "M", "A" or "D" shows the admins-only button, but only "A" or "D" can open the ban dialog.
	 */
	String userlevel;
	private String accent_color;
	/**
	 * Each search press replaces this with a new task.
	 */
	private AsyncTask<String, Void, String> user_fetcher;
	/**
	 * Set when a result is clicked and read later by execute_ban, so a ban always targets the last
	 * user whose dialog was opened.
	 */
	private User selected_user;
	
	private GestureLibrary gLib;
	private static final String TAG = "example.sample.android.gesture";
	
	private GestureOverlayView.OnGesturePerformedListener handleGestureListener = new GestureOverlayView.OnGesturePerformedListener() {
		public void onGesturePerformed(GestureOverlayView gestureView, Gesture gesture) {
			// recognize returns predictions best first, so only the first one is examined.
			ArrayList<Prediction> predictions = gLib.recognize(gesture);
			if (predictions.size() > 0) {
				Prediction prediction = predictions.get(0);
				// Matches scoring 1.0 or less are ignored; a name containing "prev" goes to Mail,
				// one containing "next" to Settings, and this screen is finished either way.
				if (prediction.score > 1.0) {
					if (prediction.name.contains("prev"))
					{
						finish();
						Intent myIntent = new Intent(Administration.this, Mail.class);
				        startActivity(myIntent);
					}
					if (prediction.name.contains("next"))
					{
						Intent myIntent = new Intent(Administration.this, Settings.class);
				        startActivity(myIntent);
						finish();
					}
				}
			}
		}
	};
	

    @Override
    public void onCreate(Bundle savedInstanceState) {   	
    	/* Get the preferences */
    	SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
		// Missing preferences fall back to string resources or "0".
		server_address = app_preferences.getString("server_address", getString(R.string.server_location));
		userid = app_preferences.getString("logged_userid", "0");
		password = app_preferences.getString("logged_password", "0");
		userlevel  = app_preferences.getString("logged_userlevel", "0");
		
		/* Theme it up! */
		Integer background_alpha = Integer.parseInt(app_preferences.getString("background_alpha", getString(R.string.background_default_opacity)));
		accent_color = app_preferences.getString("accent_color", getString(R.string.accent_color));
		String theme = app_preferences.getString("theme", getString(R.string.theme_default));
		String use_background = app_preferences.getString("use_background", getString(R.string.background_default));
		// The theme must be set before super.onCreate and setContentView to apply to the inflated
		// layout.
		if (theme.contentEquals("0")) { 
			setTheme(android.R.style.Theme_Light_NoTitleBar); 
		} else { 
			setTheme(android.R.style.Theme_NoTitleBar); 
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.admin_room);

		/* See if we should hide advertisements */
		String show_ads = app_preferences.getString("show_ads", "Y");
		// Ads stay visible unless the preference is exactly "N"; the default is "Y".
		if (show_ads.contentEquals("N"))
		{
			MobFoxView adview = (MobFoxView) findViewById(R.id.mobFoxView);
			adview.setVisibility(View.GONE);
		}
		
		/* Set up the header */
		TextView titlebar = (TextView) findViewById(R.id.tvPageTitle);
		titlebar.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + getString(R.string.font_name)));
		titlebar.setTextColor(Color.parseColor(accent_color));
		
		/* Set up the background image */
		if (use_background.contentEquals("Y"))
		{
			Bitmap bmImg = BitmapFactory.decodeResource(getResources(), R.drawable.background);
			ImageView forum_background = (ImageView) findViewById(R.id.forum_background);
			forum_background.setImageBitmap(bmImg);
			// The opacity preference is parsed as an integer; ImageView.setAlpha(int) expects 0 to
			// 255.
			forum_background.setAlpha(background_alpha);
		}
		
		/*
		 * "Admins Only" button
		 */
		Button admin_room = (Button) findViewById(R.id.admins_admin_only);
		// Users of any other level never see the admins-only button.
		if (userlevel.contentEquals("M") || userlevel.contentEquals("A") || userlevel.contentEquals("D"))
		{
				admin_room.setOnClickListener(launch_admin_room);
		}
		else
		{
			admin_room.setVisibility(View.GONE);
		}
		
		Button search_button = (Button) findViewById(R.id.search_users_submit);
		search_button.setOnClickListener(submit_query);
		
		/* Check for gestures */
		gLib = GestureLibraries.fromRawResource(this, R.raw.gestures);

		// finish only schedules closing, so the rest of this setup still runs.
		if (!gLib.load()) {
			Log.w(TAG, "could not load gesture library");
			finish();
		}

		GestureOverlayView gestures = (GestureOverlayView) findViewById(R.id.gestures);
		gestures.addOnGesturePerformedListener(handleGestureListener);

		// Gestures are still recognised, but their strokes are not drawn.
		gestures.setGestureVisible(false);
		
		// If the screen was launched without extras or without "shownext", the exception is
		// swallowed and the next icon and gestures stay enabled.
		try
		{
			/* See if the "next" button visibility has been manually set */
			Bundle bundle = getIntent().getExtras();
			String show_next = bundle.getString("shownext");
			if (show_next.contentEquals("no")) {
				ImageView nexter = (ImageView) findViewById(R.id.imNextIcon);
				nexter.setVisibility(View.GONE);
				// Disabling the overlay turns off all gesture navigation, including "prev".
				gestures.setEnabled(false);
			}
		} catch (Exception e) { }
		
		main_layout = (LinearLayout)findViewById(R.id.admin_main_layout);
		
    }

	/*
	 * This class downloads the search results from the server
	 */
	private class download_users extends AsyncTask<String, Void, String> 
	{

	    /**
	     * Set in doInBackground and read in onPostExecute, carrying the open response from the
	     * worker thread to the UI thread; it only holds a response when the task returned "pass".
	     */
	    private BufferedReader in;

		protected String doInBackground(String... params) 
		{
			/* Get the search query from the EditText box */
		    EditText the_query = (EditText)findViewById(R.id.admin_search_query);
		    // Spaces become "333" before URL encoding, so "john smith" is sent as "john333smith".
		    String query_text = the_query.getText().toString().trim().replace(" ", "333");
			/* Connect to the server to download the results */
			String s = "fail";
			try 
			{
				URL user_search = new URL(server_address + "/new_app_resources/search_users.php?sub=2000&id=" + URLEncoder.encode(query_text, "UTF-8"));
		        URLConnection conn = user_search.openConnection();
		        in = FileDownloader.read(conn);
				// Only a "pass"/"fail" flag is returned; the body is read later through in.
				s = "pass";
			} 
			catch (Exception e) 
			{
				/* Failed to contact the server */
			}
			return s;
		}

		protected void onPostExecute(String result) 
		{
			// On failure the old results are kept and the error text is appended below them.
			if (result.contentEquals("fail"))
			{
				/* Couldn't connect.  Sorry! */
				  TextView tvError = new TextView(Administration.this);
				  tvError.setText("Unable to connect to server!  Check the server address in Settings.");
				  main_layout.addView(tvError);
			}
			else
			{
				/* Clear out any old results */
				main_layout.removeAllViews();

				/* Run through the results and display them */
				try 
				{
					String line;
					// Each line of the body is parsed as its own JSON array, so a multi-line reply
					// adds the users from every line.
					while ((line = in.readLine()) != null) 
					{
						JSONArray ja = new JSONArray(line);
						// An empty array shows a message instead of results.
						if (ja.length() == 0)
						{
							TextView tvError = new TextView(Administration.this);
							tvError.setText("There were no categories found in this forum :( Try refreshing.");
							main_layout.addView(tvError);
						}
						for (int i = 0; i < ja.length(); i++)
						{
							// Each object needs thumbnail, color, idusers and username; a missing
							// key throws into the catch, which keeps the users already added and
							// appends an error line.
							JSONObject jo = (JSONObject) ja.get(i);
							User us = new User(Administration.this);
							us.user_avatar = jo.getString("thumbnail");
							us.user_color = jo.getString("color");
							us.user_id = jo.getString("idusers");
							us.user_name = jo.getString("username");
							// Called only after all four fields are set.
							us.setup_user();
							// Every result row opens the ban dialog when clicked.
							us.setOnClickListener(launch_banner);
							main_layout.addView(us);
						}
					}
				} catch (Exception e) 
				{ 
					  TextView tvError = new TextView(Administration.this);
					  tvError.setText("Unable to connect to server!  Check the server address in Settings.");
					  main_layout.addView(tvError);
					  e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Opens Threads with fixed extras that select the "Admins Only" category; icon and background
	 * are passed as "n/a".
	 */
	private OnClickListener launch_admin_room = new OnClickListener()
	{
		public void onClick(View v) 
		{
			/* Launch the designated forum */
			Intent myIntent = new Intent(Administration.this, Threads.class);
			Bundle bundle = new Bundle();
			bundle.putString("category_name", "Admins Only");
			bundle.putString("category_id", "960");
			bundle.putString("subforum_id", "999");
			bundle.putString("background", "n/a");
			bundle.putString("icon", "n/a");
			myIntent.putExtras(bundle);
	        startActivity(myIntent);
		}
	};
	
	private OnClickListener submit_query = new OnClickListener()
	{
		public void onClick(View v) 
		{
			// A new task is created on each press because an AsyncTask can run only once.
			user_fetcher = new download_users();
			user_fetcher.execute();
		}
	};
	
	private OnClickListener launch_banner = new OnClickListener()
	{
		public void onClick(View v) 
		{
			/* Save a reference to which user was clicked on */
			if (userlevel.contentEquals("A") || userlevel.contentEquals("D"))
			{
				// The click source is one of the User views added in onPostExecute, so the cast
				// holds.
				selected_user = (User)v;
				/* Open the confirmation dialog */
				choose_box = new Dialog(Administration.this);
				choose_box.setTitle("WARNING!");
				choose_box.show();
				
				/* Set up the outputter */
				TextView outputter = new TextView(Administration.this);
				LinearLayout dialog_layout = new LinearLayout(Administration.this);
				dialog_layout.setPadding(4, 4, 4, 4);
				choose_box.setContentView(dialog_layout);
				dialog_layout.setOrientation(LinearLayout.VERTICAL);
				
				outputter.setText("WARNING!  You are about to ban " + selected_user.user_name + " for a period of 72 hours.  This cannot be undone.  To confirm, tap anywhere on this message.  Otherwise, press 'back' now.");
				outputter.setTextSize(24);
				outputter.setTextColor(Color.RED);
				outputter.setPadding(0, 0, 0, 2);
				// Tapping the text is the confirmation; pressing back closes the dialog without
				// sending anything.
				outputter.setOnClickListener(execute_ban);
				dialog_layout.addView(outputter);
			}
		}
	};
	
	private OnClickListener execute_ban = new OnClickListener()
	{
		public void onClick(View v) 
		{
			// The dialog closes first, whatever the outcome. The request then gets the URL
			// followed by name and value strings: sub, banned with the selected user's id, and id
			// and pw with the logged-in credentials.
			choose_box.dismiss();
			/* Ban the user! YAY!!! */
			/* Connect to the server, in the background */
			new ServerRequest() {
				// Only a null reply counts as failure; any non-null reply, whatever it says, is
				// reported as "BANNED!".
				protected void onPostExecute(String reply) {
					if (reply == null)
					{
						Toast toast = Toast.makeText(Administration.this, "Unable to ban user!", Toast.LENGTH_LONG);
						   toast.show();
						   return;
					}
					Toast toast = Toast.makeText(Administration.this, "BANNED!", Toast.LENGTH_SHORT);
					toast.show();
				}
			}.execute(server_address + "/new_app_resources/ban_user.php", "sub", "2000", "banned", selected_user.user_id, "id", userid, "pw", password);
		}
	};
}
