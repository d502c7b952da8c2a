/*
 * Shows one page of a forum category's threads, first from a per-page JSON cache in the "prefs"
 * SharedPreferences and then from the server, and lets the user page through, open, start and
 * moderate threads. onCreate reads preferences and the launching Intent's extras, then starts
 * background tasks for the backdrop image, the subforum icon, an optional wall profile card and
 * the page count before calling load_threads. load_threads shows any cached array through
 * parse_out_threads, then starts download_threads, which rewrites the cache and the list when the
 * server line differs. The fields page_number and total_pages are shared by these tasks, the
 * navigation buttons, gestures and menus, so a page change must set page_number before
 * load_threads and handle_nav read it. Moderator actions go through thread_moderator, which
 * reloads the list once its request finishes.
 */
package com.bravimex.discussions.mma;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

// This class creates the thread list of each subforum and handles the thread related actions.

public class Threads extends Activity {
	
	/**
	 * Base address put in front of every server path: the stored preference, or the string
	 * resource when none is stored.
	 */
	private String server_address;
	private String category_id;
	private String subforum_id;
	/**
	 * Subforum id the logged-in user moderates; when it equals subforum_id, userlevel is raised to
	 * "A".
	 */
	private String modcode;
	private String userlevel;
	private String theme;
	/**
	 * Backdrop image name from the Intent; "n/a" selects the bundled drawable, and any other name
	 * is both the server path suffix and part of the cache file name "bg" + name.
	 */
	private String background;
	/**
	 * Icon name from the Intent; "n/a" skips the icon fetch, and any other value is used both as
	 * the server path suffix and as the cache file name.
	 */
	private String subforum_icon;
	/**
	 * Filled by download_profile and shown by the show_about dialog; both stay empty until a
	 * profile has loaded.
	 */
	private String wall_user = "";
	private String about_user = "";
	private String post_avatar;
	/**
	 * One-based current page; it keys the thread cache and sets the server offset in
	 * download_threads.
	 */
	private Integer page_number;
	/**
	 * Stays 1 until download_post_pagecount parses a reply, so before that the last page equals
	 * the first and next/last are disabled.
	 */
	private Integer total_pages;
	/**
	 * Counts every row parse_out_threads has added during this activity's life, cached or live; it
	 * is not reset, so the retry in download_threads fires only while nothing has ever been shown.
	 */
	private int loaded_post_count = 0;
	/**
	 * Limits the automatic refreshes in download_threads: the count is raised before the test, so
	 * values 1 and 2 retry and 3 stops.
	 */
	private int retry_count = 0;
	private String accent_color;
	/**
	 * Thread row last long-pressed, set in onCreateContextMenu and read by the moderation actions
	 * that follow a menu choice.
	 */
	private ThreadX selected_thread;
	private AsyncTask<String, Void, String> thread_fetcher;
	private AsyncTask<String, Void, String> background_downloader;
	private AsyncTask<String, Void, String> avatar_loader;
	private AsyncTask<String, Void, String> profile_loader;
	private AsyncTask<String, Void, String> pagecount_loader;
	private AsyncTask<String, Void, String> icon_fetcher;
	private ImageView ivFirst;
	private ImageView ivLast;
	private ImageView ivNext;
	private ImageView ivPrevious;
	/**
	 * Parsed from a string preference and passed to ImageView.setAlpha(int), which takes 0
	 * (invisible) to 255 (opaque).
	 */
	private Integer background_alpha;
	private LinearLayout main_layout;
	/**
	 * Gestures loaded from a raw resource; recognition in handleGestureListener matches against
	 * this library.
	 */
	private GestureLibrary gLib;
	/**
	 * Log tag used for the warning written when the gesture library fails to load.
	 */
	private static final String TAG = "com.hascode.android.gesture";
	/**
	 * Request code for New_Post; onActivityResult matches it to reload page 1 after posting.
	 */
	static final int POST_RESPONSE = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Reload preferences and settings
		final SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
		// Preferences are read before setTheme and super.onCreate because the chosen theme has to
		// be applied before the layout is inflated.
		server_address = app_preferences.getString("server_address",  getString(R.string.server_location));
		String use_gestures = app_preferences.getString("gestures",  "N");
		userlevel = app_preferences.getString("logged_userlevel",  "0");
		modcode = app_preferences.getString("logged_modpower",  "0");
		theme = app_preferences.getString("theme",  getString(R.string.theme_default));
		String use_background = app_preferences.getString("use_background",  getString(R.string.background_default));
		// The stored opacity is kept as a string; a value that is not an integer throws
		// NumberFormatException here and ends onCreate.
		background_alpha = Integer.parseInt(app_preferences.getString("background_alpha",  getString(R.string.background_default_opacity)));
		accent_color = app_preferences.getString("accent_color",  getString(R.string.accent_color));
		
		// The EULA, update check and subscription check run only when the category string resource
		// is not "0".
		if (!getString(R.string.category).contentEquals("0"))
		{
			// Launch the disclaimer Activity for EULA
	        Eula.showEula(this);
	        
	        // Check for app updates
	        ApeMarketUpdater updater = new ApeMarketUpdater();
	        updater.app_activity = this;
	        updater.game_id = getString(R.string.ape_market_id);
	        updater.game_version = getString(R.string.version);
	        updater.check_for_updates();
	        
	        // Check if user is subscribed to premium version
	        SubscriptionChecker checker = new SubscriptionChecker();
	        checker.app_preferences = app_preferences;
	        checker.server_address = server_address;
	        checker.check_for_noads();
		}
		

		// Set the theme
		if (theme.contentEquals("0"))
		{
			// Theme "0" gives the light theme; the same value later picks the black navigation
			// icons in handle_nav so they stay visible on a light background.
			setTheme(android.R.style.Theme_Light_NoTitleBar);
		}
		else
		{
			setTheme(android.R.style.Theme_NoTitleBar);
		}
		
		// Set the Activity to be fullscreen (remove the status bar)
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forums);
		
		// Check if we need to hide ads
		String show_ads = app_preferences.getString("show_ads",  "Y");
		// Ads are hidden only for the exact value "N"; a missing or any other value keeps the ad
		// view.
		if (show_ads.contentEquals("N"))
		{
			AdView adview = (AdView)findViewById(R.id.adView);
			adview.setVisibility(View.GONE);
		}
		
		// Load variables from the received Bundle
		Bundle bundle = this.getIntent().getExtras();
		// The launching Intent must carry these extras; subforum_icon and background are compared
		// with contentEquals later, so each has to be non-null.
		subforum_id = bundle.getString("subforum_id");
		category_id = bundle.getString("category_id");
		background = bundle.getString("background");
		subforum_icon = bundle.getString("icon");
		String category_name = bundle.getString("category_name");
		
		// Setup the forum title bar
		TextView titlebar = (TextView)findViewById(R.id.tvPageTitle);
		titlebar.setText(category_name);
		
		// Do admin checks
		if (modcode.contentEquals(subforum_id))
		{
			userlevel = "A";
		}
		if (userlevel.contentEquals("D"))
		{
			userlevel = "A";
		}
		
		// Check if we need to use a background
		if (use_background.contentEquals("Y"))
		{
			// The backdrop is fetched only when the use_background preference is "Y"; otherwise
			// forum_background keeps its layout default.
			background_downloader = new download_background();
			background_downloader.execute();
		}
		
		// Fetch the subforum icon from cache or live server
		if (!subforum_icon.contentEquals("n/a"))
		{
			icon_fetcher = new fetch_subforum_icon_main();
			icon_fetcher.execute();
		}
		
		// Setup initial variables
		page_number = 1;
		total_pages = 1;
		
		// Setup gesture listeners
		gLib = GestureLibraries.fromRawResource(this, R.raw.gestures);
			
		// finish() only schedules closing, so the rest of onCreate still runs even when the
		// library fails to load.
		if (!gLib.load())
		{
			Log.w(TAG, "could not load gesture library");
			this.finish();
		}
		
		main_layout = (LinearLayout)findViewById(R.id.layoutMain);
		GestureOverlayView gestures = (GestureOverlayView)findViewById(R.id.gestures);
		// The listener is attached in every case; when gestures are off, disabling the overlay
		// stops it from receiving strokes.
		gestures.addOnGesturePerformedListener(handleGestureListener);
		
		// Check if we need to disable gestures
		if (use_gestures.contentEquals("N"))
		{
			gestures.setEnabled(false);
		}
		
		// Check if we need to load a user wall profile card
		try
		{
			// Category ids above 5000 are treated as a user's wall: the id is sent as the user id
			// to fetch_profile and compared with logged_userid in onCreateContextMenu. For example
			// "5123" loads a card, "12" does not, and a non-numeric id throws and is caught below.
			if (Integer.parseInt(category_id) > 5000)
			{
				profile_loader = new download_profile();
				profile_loader.execute();
			}
		}
		catch (Exception e)
		{
			// Category id is not numeric, so no profile card is shown
		}

		// Assign First, Previous, Next and Last PageTitleBar image buttons to their corresponding controls
		ivFirst = (ImageView)findViewById(R.id.imFirst);
		ivPrevious = (ImageView)findViewById(R.id.imPrevious);
		ivNext = (ImageView)findViewById(R.id.imNext);
		ivLast = (ImageView)findViewById(R.id.imLast);
				
		// Setup the click listeners for the page navigation buttons
		ivFirst.setOnClickListener(load_first_page);
		ivPrevious.setOnClickListener(load_previous_page);
		ivNext.setOnClickListener(load_next_page);
		ivLast.setOnClickListener(load_last_page);
		
		ImageView topper = (ImageView)findViewById(R.id.imNextIcon);
		topper.setVisibility(View.GONE);
		
		// Apply custom font and accent color to the titlebar text
		TextView main_title = (TextView)findViewById(R.id.tvPageTitle);
		main_title.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + getString(R.string.font_name)));
		main_title.setTextColor(Color.parseColor(accent_color));
		
		// Handle the page navigation
        LinearLayout nav_layout = (LinearLayout)findViewById(R.id.llNavLayout);
        // The bar stays hidden until download_post_pagecount sees more than one page and calls
        // handle_nav.
        nav_layout.setVisibility(View.GONE);
				
		// Load the threads and page count
		load_threads();
		load_pagecount();
	}
	
	private void load_threads()
	{
		// Load any saved threads from last time to populate list before server loads

		final SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
		// The cache key is page number + "thr_list" + category id, so page 2 of category 7 is
		// "2thr_list7"; subforum_id is not part of the key.
		String cached_threads = app_preferences.getString(page_number.toString() + "thr_list" + category_id, "n/a");
		
		// If a cached result exists, parse it out and populate the main groups list
		if (!cached_threads.contentEquals("n/a"))
		{
			JSONArray ja;
			
			try
			{
				ja = new JSONArray(cached_threads);
				// The cached list is shown right away so the screen is filled while the live
				// request is outstanding.
				parse_out_threads(ja);
			}
			catch (Exception e)
			{
				// Ignore a bad cache and continue
			}
		}
		
		// Finally  do a live update of the thread list
		thread_fetcher = new download_threads();
		thread_fetcher.execute();
		
	}
	private void load_pagecount()
	{
		// Do a live update of the page count
		pagecount_loader = new download_post_pagecount();
		pagecount_loader.execute();
		
	}
	
	/**
	 * Shows the bar, re-enables all four buttons with theme icons, then disables first/previous on
	 * page 1 and next/last on the last page; with a single page all four end up disabled.
	 */
	private void handle_nav()
	{
        LinearLayout nav_layout = (LinearLayout)findViewById(R.id.llNavLayout);
        nav_layout.setVisibility(View.VISIBLE);
		ivFirst.setEnabled(true);
		ivPrevious.setEnabled(true);
		ivNext.setEnabled(true);
		ivLast.setEnabled(true);
		
		// Check if we need to load dark navigation buttons
		if (theme.contentEquals("0"))
		{
			ivFirst.setImageResource(R.drawable.firstpageblk);
			ivPrevious.setImageResource(R.drawable.prevpageblk);
			ivNext.setImageResource(R.drawable.nextpageblk);
			ivLast.setImageResource(R.drawable.lastpageblk);
		}
		else
		{
			ivFirst.setImageResource(R.drawable.firstpage);
			ivPrevious.setImageResource(R.drawable.prevpage);
			ivNext.setImageResource(R.drawable.nextpage);
			ivLast.setImageResource(R.drawable.lastpage);
		}
		
		if (page_number == 1)
		{
			ivFirst.setImageResource(R.drawable.firstpagedis);
			ivPrevious.setImageResource(R.drawable.prevpagedis);
			ivFirst.setEnabled(false);
			ivPrevious.setEnabled(false);
		}
		// intValue() compares values; comparing two Integer objects with == would compare
		// references and can fail for pages above 127.
		if (page_number.intValue() == total_pages.intValue())
		{
			ivNext.setImageResource(R.drawable.nextpagedis);
			ivLast.setImageResource(R.drawable.lastpagedis);
			ivNext.setEnabled(false);
			ivLast.setEnabled(false);
		}
	}
	/**
	 * Rebuilds the list from a JSON array of thread objects, replacing whatever was shown,
	 * including the cached list or a loading message.
	 */
	private void parse_out_threads(JSONArray ja)
	{
		// Erase anything in the main group list first
		main_layout.removeAllViews();
				
		// An empty array shows a message instead of rows and adds nothing to loaded_post_count.
		if (ja.length() == 0)
		{
			TextView tvError = new TextView(this);
        	tvError.setText("There were no threads found in this category :(");		
        	main_layout.addView(tvError);
		}
		else
		{
			int i;
			
			JSONObject jo;
			try
			{
				for (i=0; i<ja.length(); i++)
				{
					// Each object must have every key read below; a missing key throws
					// JSONException, the rows built so far stay, and the error text is appended
					// after them.
					jo = (JSONObject) ja.get(i);
					ThreadX th = new ThreadX(this);
					
					th.thread_subject = jo.getString("subject");
					th.category_id = category_id;
					th.subforum_id = subforum_id;
					th.thread_lastupdate = jo.getString("last_maint_date_time");
					th.thread_author = jo.getString("username");
					th.thread_author_id = jo.getString("submitter_id");
					th.author_color = jo.getString("color");
					th.thread_id = jo.getString("idposts");
					th.thread_locked = jo.getString("locked");
					th.thread_sticky = jo.getString("sticky");
					th.thread_replies = jo.getString("replies");
					
					th.setup_thread();
					th.setOnClickListener(load_thread);
					
					// Registering makes a long press call onCreateContextMenu with this ThreadX as
					// the view.
					this.registerForContextMenu(th);
					
					main_layout.addView(th);
					
					loaded_post_count += 1;
				}
			}
			catch (Exception e)
			{
				TextView tvError = new TextView(this);
        	
	        	tvError.setText("Unable to connect to server!  Check the server address in Settings.");		
	        	main_layout.addView(tvError);
			}
		}
	}

/**
 * Fetches the number of pages for this subforum and category, and turns on the navigation bar when
 * there is more than one.
 */
private class download_post_pagecount extends AsyncTask<String, Void, String>
{

	private BufferedReader in;

	@Override
	protected String doInBackground(String... params) {
		String result = "fail";
		
		try {
			URL thread_pagecount = new URL(server_address + "/new_app_resources/fetch_thread_pagecount.php?sub=" + subforum_id + "&cat=" + category_id);
    			
			URLConnection conn = thread_pagecount.openConnection();
			in = FileDownloader.read(conn);

    		result = "pass";
		} catch (Exception e) {
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) 
	{
		if (!result.contentEquals("fail"))
		{
			try {
				// The first line must be a whole number; otherwise the exception is printed and
				// total_pages keeps its old value.
				total_pages = Integer.parseInt(in.readLine());
			} catch (NumberFormatException e1) {
				e1.printStackTrace();
				return;
			} catch (IOException e1) {
				e1.printStackTrace();
				return;
			}
			// A single page shows no toast and leaves the bar hidden; for example a reply of "3"
			// on page 1 shows "Page 1 of 3" and enables next/last.
			if (total_pages > 1)
			{
				Toast toast = Toast.makeText(Threads.this, "Page " + Integer.toString(page_number) + " of " + Integer.toString(total_pages), Toast.LENGTH_SHORT);
				toast.show();
				handle_nav();
			}
		}
	}
}
/**
 * Fetches one page of the thread list, stores it in the page cache and redraws the list when it
 * differs from what is cached.
 */
private class download_threads extends AsyncTask<String, Void, String>
{

	private BufferedReader in;
	// The page asked for; the user may move to another one before the answer is back
	private Integer page = page_number;

	@Override
	protected String doInBackground(String... params) {
		String result = "fail";
		
		try {
			// The offset is (page - 1) * 20, so page 3 asks for pg=40; this assumes the server
			// returns pages of 20 threads.
			URL thread_list = new URL(server_address + "/new_app_resources/fetch_threads.php?sub=" + subforum_id + "&cat=" + category_id + "&pg=" + Integer.toString((page-1)*20));
    			
			URLConnection conn = thread_list.openConnection();
			in = FileDownloader.read(conn);

    		result = "pass";
		} catch (Exception e) {
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) 
	{
		if (!page.equals(page_number))
		{
			return; // an answer for a page that the user has left
		}
		if (result.contentEquals("fail"))
		{
			Toast toast = Toast.makeText(Threads.this, "Connection Error!", Toast.LENGTH_LONG);
  		  	toast.show();
		}
		else
		{
			String line;
			try {
				// Each line is handled as a complete JSON array; page_number equals page here
				// because stale answers returned above.
				while ((line = in.readLine()) != null)
				{
					final SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
					
				    	String cached_threads = app_preferences.getString(page_number.toString() + "thr_list" + category_id, "n/a");
				    	// Nothing new or no thread list: keep what is shown (an empty list "[]" is shown)
				    	if (cached_threads.contentEquals(line) || !line.startsWith("["))
				    	{
				    		return;
				    	}
				    	else
				    	{
					    	SharedPreferences.Editor editor = app_preferences.edit();
							// The new line is committed to the cache before parsing, so even a
							// line that later fails to parse stays cached.
							editor.putString(page_number.toString() + "thr_list" + category_id, line);
							editor.commit();
							
							JSONArray ja = new JSONArray(line);
							parse_out_threads(ja);
				    	}
				}
				if (total_pages > 1)
				{
					Toast toast = Toast.makeText(Threads.this, "Page " + Integer.toString(page_number) + " of " + Integer.toString(total_pages), Toast.LENGTH_SHORT);
					toast.show();
				}
				// Reached only when the reply replaced the list; an empty array "[]" adds no rows,
				// so refresh() is tried again until retry_count reaches 3.
				if (loaded_post_count == 0)
				{
					retry_count += 1;
					if (retry_count < 3)
					{
						refresh();
					}
				}

			} catch (Exception e) {
				Toast toast = Toast.makeText(Threads.this, "Connection Error!", Toast.LENGTH_LONG);
	  		  	toast.show();
				return;
			}
		}
	}
}
	/**
	 * Opens the tapped thread in Posts; v is a ThreadX because this listener is set only on thread
	 * rows in parse_out_threads.
	 */
	private View.OnClickListener load_thread = new View.OnClickListener() {
		public void onClick(View v)
		{
			ThreadX sender = (ThreadX)v;

			Intent myIntent = new Intent(Threads.this, Posts.class);

        	Bundle bundle = new Bundle();
        	
        	bundle.putString("subject", sender.thread_subject);
        	bundle.putString("category_id", sender.category_id);
        	bundle.putString("subforum_id", sender.subforum_id);
        	bundle.putString("thread_id", sender.thread_id);
        	bundle.putString("lock", sender.thread_locked);
        	bundle.putString("sticky", sender.thread_sticky);
        	// The backdrop and icon names are passed on so Posts can load the same images.
        	bundle.putString("background", background);
        	bundle.putString("icon", subforum_icon);
  	
        	myIntent.putExtras(bundle);
        	Threads.this.startActivity(myIntent);
		}
	};
/**
 * Loads the wall owner's profile and follower count; both requests must succeed for the result to
 * be "pass".
 */
private class download_profile extends AsyncTask<String, Void, String>
{

	private BufferedReader in;
	private BufferedReader in2;

	@Override
	protected String doInBackground(String... params) {
		String result = "fail";
		
		try {
			// Both requests use the fixed value 2000 for sub and the category id as the user id.
			URL profile = new URL(server_address + "/new_app_resources/fetch_profile.php?sub=2000&id=" + category_id);
    			
			URLConnection conn = profile.openConnection();
			in = FileDownloader.read(conn);
			
			URL followercount = new URL(server_address + "/new_app_resources/followers_count.php?sub=2000&id=" + category_id);
			    			
			URLConnection conn2 = followercount.openConnection();
			in2 = FileDownloader.read(conn2);

    		result = "pass";
		} catch (Exception e) {
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) 
	{
		// The card is shown and clickable before the result is checked, so a failed fetch leaves a
		// visible card with its layout default texts.
		LinearLayout profile_card = (LinearLayout)findViewById(R.id.wall_profile_area);
		profile_card.setVisibility(View.VISIBLE);
		profile_card.setOnClickListener(show_about);
		
		if (!result.contentEquals("fail"))
		{
			String line;
			try {
				while ((line = in.readLine()) != null)
				{
					JSONArray ja = new JSONArray(line);
					
					JSONObject jo;
					// finish() only schedules closing, so the rest of this handler still runs and
					// the follower line is still set.
					if (ja.length() == 0)
					{
						// No profile was returned, so close this wall
						Threads.this.finish();
					}
					
		        	TextView wall_birthday = (TextView)findViewById(R.id.wall_birthday);
		        	TextView wall_gender = (TextView)findViewById(R.id.wall_gender);
		        	TextView wall_postcount = (TextView)findViewById(R.id.wall_postcount);
		        	
					// Parse out the profile response
					for (int i=0; i<ja.length(); i++)
					{
						jo = (JSONObject) ja.get(i);
						
						wall_user = jo.getString("username");
						wall_birthday.setText("Birthday: " + jo.getString("birthday"));
						wall_gender.setText("Gender: " + jo.getString("gender"));
						wall_postcount.setText("Post Count: " + jo.getString("post_count"));
						post_avatar = jo.getString(("thumbnail"));
						about_user = jo.getString("about");
					}
				}
				
				TextView wall_followers = (TextView)findViewById(R.id.wall_followers);
				// The first line of the follower reply is shown as-is; any failure while reading
				// hides the whole card.
				wall_followers.setText("Followers: " + in2.readLine());
		  	} catch (Exception e) {
		  		profile_card.setVisibility(View.GONE);
		  	}
		}
	}
}
/**
 * Sets the forum backdrop from the bundled drawable, the cache directory or the server, and caches
 * downloaded images.
 */
private class download_background extends AsyncTask<String, Void, String>
{

		private Bitmap bmImg;
		private InputStream is;
		private BufferedInputStream buf;

		@Override
        protected String doInBackground(String... params)
		{
			String result = "n/a";
			
			// "n/a" means no custom backdrop, so the bundled drawable is used and nothing is
			// cached.
			if (background.contentEquals("n/a"))
			{
				bmImg = BitmapFactory.decodeResource(getResources(), R.drawable.background);
				result = "file";
			}
			else
			{						
				// First attempt to load the image from local cache
				try
				{
					// Setup the cached background image
					File file = new File(Threads.this.getCacheDir(), "bg" + background);
	
		        	// A missing cache file throws FileNotFoundException here, which leads to the
		        	// download below.
		        	FileInputStream fis = new FileInputStream(file);
		         
		        	buf = new BufferedInputStream(fis);
	                        
		        	// Load cached image as background
		        	bmImg = BitmapFactory.decodeStream(buf);
		        	result = "file";
				}
				catch(Exception ce)
				{
					// Image wasn't in cache, so download from the server
		    		try
		    		{
		    			FileDownloader filedownloader = new FileDownloader();
		    			is = filedownloader.downloadFile(server_address + "/images/app_backgrounds/" + background);
	    		
		    			result = "web";
		    			bmImg = BitmapFactory.decodeStream(is);
		    		}
		    		catch(Exception e)
		    		{
		    			// If the download fails the bundled drawable is shown instead, and the
		    			// "fail" result keeps it out of the cache.
		    			bmImg = BitmapFactory.decodeResource(getResources(), R.drawable.background);
		    			result = "fail";
		    		}
				}
			}
	    	return result;
		}
	
		@Override
		protected void onPostExecute(String result)
		{
		    	ImageView forum_background = (ImageView)findViewById(R.id.forum_background);
		    	
		    	forum_background.setImageBitmap(bmImg);
		    	// The opacity from preferences is applied whichever source the bitmap came from.
		    	forum_background.setAlpha(background_alpha);
		    	// Only a "web" result is written to the cache, re-encoded as JPEG at quality 60,
		    	// so later loads use that smaller copy.
		    	if (!result.contentEquals("fail") && !result.contentEquals("file"))
		    	{
		    		try
		    		{
		    			File file = new File(Threads.this.getCacheDir(), "bg" + background);
		    			OutputStream os = new FileOutputStream(file);
		    			bmImg.compress(Bitmap.CompressFormat.JPEG, 60, os);
		    			os.close();
		    		} catch (Exception e) {
		    			e.printStackTrace();
		    		}
		    	}
		}
}
/**
 * Sets the subforum icon from the cache directory or the server, and caches downloaded icons.
 */
private class fetch_subforum_icon_main extends AsyncTask<String, Void, String>
{
	private Bitmap bmImg;
	private InputStream is;
	private BufferedInputStream buf;
		
	@Override
	protected String doInBackground(String... params) 
	{
		String result = "n/a";
		
		// First attempt to load the image from local cache
		try
		{
			// Setup the cached icon image
			File file = new File(Threads.this.getCacheDir(), subforum_icon);

        	FileInputStream fis = new FileInputStream(file);
         
        	buf = new BufferedInputStream(fis);
                        
        	// Load cached icon as our icon image
        	bmImg = BitmapFactory.decodeStream(buf);
        	result = "file";
		}
		catch(Exception ce)
		{
			// Image wasn't in cache, so download from the server
    		try
    		{
				FileDownloader filedownloader = new FileDownloader();
				is = filedownloader.downloadFile(server_address + "/images/icons/" + subforum_icon);
    		
    			result = "web";
    			bmImg = BitmapFactory.decodeStream(is);
    		}
    		catch(Exception e)
    		{
    			// On failure the icon view is left unchanged.
    			result = "fail";
    		}
		}
    	return result;
	}
	
	@Override
    protected void onPostExecute(String result)
	{
		if (!result.contentEquals("fail"))
		{

	    	// Apply the newly downloaded and/or cached .png as the logo image
	    	ImageView ivSubforumIcon = (ImageView)findViewById(R.id.imIcon);
	    	ivSubforumIcon.setImageBitmap(bmImg);

	    	// If the image wasn't cached, save it in our subforum icon cache for future use
	    	if (!result.contentEquals("file"))
	    	{
	    		try
	    		{
	    			File file = new File(Threads.this.getCacheDir(), subforum_icon);
	    			OutputStream os = new FileOutputStream(file);
	    			// Saved as PNG; the quality value has no effect because PNG is lossless.
	    			bmImg.compress(Bitmap.CompressFormat.PNG, 100, os);
	    			os.close();
	    		}
				catch (Exception e)
	    		{
					e.printStackTrace();
				}
	        }
		}
	}
}
	/**
	 * The four buttons delegate to the same page methods used by gestures.
	 */
	private View.OnClickListener load_first_page = new View.OnClickListener() {
		public void onClick(View v) {
			first_page();
		}
	};
	private View.OnClickListener load_previous_page = new View.OnClickListener() {
		public void onClick(View v) {
			prev_page();
		}
	};
	private View.OnClickListener load_next_page = new View.OnClickListener() {
		public void onClick(View v) {
			next_page();
		}
	};
	private View.OnClickListener load_last_page = new View.OnClickListener() {
		public void onClick(View v) {
			last_page();
		}
	};
	/**
	 * Acts on the best prediction only, and only when its score is above 1.0; weaker matches are
	 * ignored.
	 */
	private GestureOverlayView.OnGesturePerformedListener handleGestureListener = new GestureOverlayView.OnGesturePerformedListener() {

		@Override
		public void onGesturePerformed(GestureOverlayView gestureView, Gesture gesture) {
			final ArrayList<Prediction> prediction = gLib.recognize(gesture);
 
			if ( prediction.size() > 0) 
			{
				final Prediction pred = prediction.get(0);
 
				if ( pred.score > 1.0) 
				{
					// The checks are independent, so a gesture name containing several of these
					// words runs each matching action in turn.
					if (pred.name.contains("reload"))
					{
						refresh();
					}
					if (pred.name.contains("new"))
					{
						start_post();
					}
					if (pred.name.contains("logout"))
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(Threads.this);
						builder.setTitle("Logout");
						builder.setCancelable(true);
						builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Log the user out then reload the Activity

								SharedPreferences preferences = getSharedPreferences("prefs", 0);
								SharedPreferences.Editor editor = preferences.edit();
								editor.putString("logged_userid",  "0");
																				
								editor.putString("logged_password", "0");
																				
								editor.putString("logged_userlevel", "0");
																				
								editor.putString("logged_modpower", "0");
								editor.commit();
																				
								// Relaunching with getIntent() keeps the same extras, so this
								// category reopens in the logged-out state.
								finish();
								startActivity(getIntent());
							}
						});
						builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Do nothing
							}
						});
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						    public void onCancel(DialogInterface dialog) {
						    	// Do nothing
						    }
						});
		
						builder.setMessage("Are you sure you want to log out?");
						builder.create().show();
					}
					if (pred.name.contains("next"))
					{
						next_page();
					}
					if (pred.name.contains("prev"))
					{
						prev_page();
					}
				}
			}
		}
	};

	/**
	 * Opens New_Post for a new thread in this category when someone is logged in; logged_userid
	 * "0" means logged out.
	 */
	private void start_post()
	{
		SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
		String userid = app_preferences.getString("logged_userid", "0");
		
		if (userid.contentEquals("0"))
		{
			Toast toast = Toast.makeText(this, "You must be logged in to post!", Toast.LENGTH_LONG);
			toast.show();
		}
		else
		{
			Intent myIntent = new Intent(this, New_Post.class);

        	Bundle bundle = new Bundle();
        	bundle.putString("parent", "0");
        	bundle.putString("category", category_id);
        	bundle.putString("subforum_id", subforum_id);
        	bundle.putString("original_text", "");
        	bundle.putString("picture", "n/a");
        	bundle.putInt("post_type", 1);
  	
        	myIntent.putExtras(bundle);
			// Started for a result with POST_RESPONSE, so returning from New_Post reloads page 1.
			startActivityForResult(myIntent, POST_RESPONSE);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Any result code, including a cancel, resets to page 1 and reloads.
		if (requestCode == POST_RESPONSE)
		{
			page_number = 1;
			load_threads();
		}
	}
	// Sends a moderator's change of a thread in the background, then reloads the list
	private class thread_moderator extends ServerRequest
	{
		@Override
		protected void onPostExecute(String reply)
		{
			// The reply is not inspected; the current page is reloaded whatever the outcome.
			load_threads();
		}
	}
	/**
	 * Credentials and device details are read from preferences on each call; selected_thread must
	 * already have been set by onCreateContextMenu.
	 */
	private void delete_thread()
	{
    	SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
    	String the_userid = app_preferences.getString("logged_userid", "0");
    	String the_password = app_preferences.getString("logged_password", "0");
    	
    	String the_deviceid = app_preferences.getString("android_id", "n/a");
    	String the_macaddress = app_preferences.getString("mac_address", "n/a");
			
    	// Delete sends the thread id under "th", while sticky and lock send it under "po".
    	new thread_moderator().execute(server_address + "/new_app_resources/delete_thread.php", "sub", subforum_id, "d", the_deviceid, "m", the_macaddress, "id", the_userid, "pw", the_password, "th", selected_thread.thread_id);
	}
	private void sticky_thread()
	{
    	SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
    	String the_userid = app_preferences.getString("logged_userid", "0");
    	String the_password = app_preferences.getString("logged_password", "0");
		
    	String the_deviceid = app_preferences.getString("android_id", "n/a");
    	String the_macaddress = app_preferences.getString("mac_address", "n/a");
    	
    	new thread_moderator().execute(server_address + "/new_app_resources/sticky_thread.php", "sub", subforum_id, "d", the_deviceid, "m", the_macaddress, "id", the_userid, "pw", the_password, "po", selected_thread.thread_id);
	}
	private void lock_thread()
	{
		final SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
    	String the_userid = app_preferences.getString("logged_userid", "0");
    	String the_password = app_preferences.getString("logged_password", "0");
			
    	String the_deviceid = app_preferences.getString("android_id", "n/a");
    	String the_macaddress = app_preferences.getString("mac_address", "n/a");
		
    	new thread_moderator().execute(server_address + "/new_app_resources/lock_thread.php", "sub", subforum_id, "d", the_deviceid, "m", the_macaddress, "id", the_userid, "pw", the_password, "po", selected_thread.thread_id);
	}
	private void move_thread()
	{
		// The ids must be set before load_settings runs.
		Move_Thread settings_box = new Move_Thread(this);
		settings_box.subforum_id = subforum_id;
		settings_box.thread_id = selected_thread.thread_id;
        settings_box.load_settings();
	}
	/**
	 * Shows the moderation menu only to users who end up with level "A"; for everyone else nothing
	 * is added, so no menu appears.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The row is remembered before the permission checks, so it is set even when no menu is
		// shown.
		selected_thread = (ThreadX)v;
		
		SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
		String the_userid = app_preferences.getString("logged_userid", "0");
		String the_userlevel = app_preferences.getString("logged_userlevel", "0");
    	String the_modfor = app_preferences.getString("logged_modpower", "0");
    	
    	if (the_modfor.contentEquals(subforum_id))
    	{
    		the_userlevel = "A";
    	}
    	if (the_userlevel.contentEquals("D"))
    	{
    		the_userlevel = "A";
    	}
    	// Subforum "1000" removes moderator rights, but the wall-owner check below still restores
    	// them: user 5123 on wall category 5123 ends at "A".
    	if (subforum_id.contentEquals("1000"))
    	{
    		the_userlevel = "N";
    	}
    	if (the_userid.contentEquals(category_id))
    	{
    		the_userlevel = "A";
    	}
		
		if (the_userlevel.contentEquals("A"))
		{
			super.onCreateContextMenu(menu, v, menuInfo);
			
		    MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.threads_context, menu);
		    // A wall owner can sticky, lock and delete threads on their own wall but gets no move
		    // option.
		    if (the_userid.contentEquals(category_id))
		    {
		    	MenuItem destination_menu = menu.findItem(R.id.threads_move);
		    	destination_menu.setVisible(false);
		    }
		}
	}
	/**
	 * Each known item runs its action on selected_thread and consumes the event; other ids go to
	 * the default handling.
	 */
	public boolean onContextItemSelected(MenuItem item) 
	{
		switch (item.getItemId())
		{
		    case R.id.threads_sticky:
		        sticky_thread();
		        return true;
		    case R.id.threads_lock:
		        lock_thread();
		        return true;
		    case R.id.threads_delete_yes:
		        delete_thread();
		        return true;
		    case R.id.threads_move:
		        move_thread();
		        return true;
		    default:
		        return super.onContextItemSelected(item);
		}
	}
	/**
	 * Shows a loading message and reloads the current page; if a cached copy exists, it replaces
	 * the message at once.
	 */
	private void refresh()
	{
		main_layout.removeAllViews();
		
		TextView tvError = new TextView(this);
    	tvError.setText("Loading, please wait...");		
    	main_layout.addView(tvError);

		load_threads();
	}
	/**
	 * page_number is raised before load_threads because download_threads copies it when
	 * constructed, and handle_nav then updates the buttons for the new page.
	 */
	private void next_page()
	{
		// First make sure there are more pages to go to
		if (page_number < total_pages)
		{
			main_layout.removeAllViews();
			
			TextView tvError = new TextView(this);
        	tvError.setText("Loading, please wait...");		
        	main_layout.addView(tvError);
        
			page_number = page_number + 1;
			load_threads();
			handle_nav();
		}
	}
	private void prev_page()
	{
		// On page 1 there is no earlier page, so a "prev" gesture closes the activity instead.
		if (page_number > 1)
		{
			main_layout.removeAllViews();
			
			TextView tvError = new TextView(this);
        	tvError.setText("Loading, please wait...");		
        	main_layout.addView(tvError);
        
			page_number = page_number - 1;
			load_threads();
			handle_nav();
		}
		else
		{
			finish();
		}
			
	}
	/**
	 * No bounds check or loading message; this reloads page 1 even when it is already shown.
	 */
	private void first_page()
	{
		page_number = 1;
		load_threads();
		handle_nav();
	}
	private void last_page()
	{
		// With total_pages still 1, this reloads page 1.
		page_number = total_pages;
		load_threads();
		handle_nav();
	}
	// Create options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main_menu, menu);
	    return true;
	}
	// Adjust menu item visibility on the fly based on user level and login state
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		
		SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
		String userid = app_preferences.getString("logged_userid", "0");
		// This local value hides the field, so the moderator and "D" adjustments from onCreate do
		// not apply; "D", "A" and "M" all show the admin entry.
		String userlevel = app_preferences.getString("logged_userlevel", "0");
	    	    
	    if (userlevel.contentEquals("D") || userlevel.contentEquals("A") || userlevel.contentEquals("M"))
		{
			MenuItem item = menu.findItem(R.id.menuAdmin);
			item.setVisible(true);
		}
		else
		{
			MenuItem item = menu.findItem(R.id.menuAdmin);
			item.setVisible(false);
		}
	    	    
	    if (!userid.contentEquals("0"))
	    {
	    	menu.findItem(R.id.menuLogin).setVisible(false);
	    	menu.findItem(R.id.menuLogout).setVisible(true);
	    	// Favorites stays hidden whether or not the user is logged in.
	    	menu.findItem(R.id.menuFavorites).setVisible(false);
	    	menu.findItem(R.id.menuInbox).setVisible(true);
	    	menu.findItem(R.id.menuProfile).setVisible(true);
	    	menu.findItem(R.id.menuSocial).setVisible(true);
	    	menu.findItem(R.id.menuPost).setVisible(true);
	    }
	    else
	    {
	    	menu.findItem(R.id.menuLogin).setVisible(true);
	    	menu.findItem(R.id.menuLogout).setVisible(false);
	    	menu.findItem(R.id.menuFavorites).setVisible(false);
	    	menu.findItem(R.id.menuInbox).setVisible(false);
	    	menu.findItem(R.id.menuProfile).setVisible(false);
	    	menu.findItem(R.id.menuSocial).setVisible(false);
	    	menu.findItem(R.id.menuPost).setVisible(false);
	    }
	    return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    // Handle item selection
	    switch (item.getItemId())
	    {
	        case R.id.menuRefresh:
	        	refresh();
	        	return true;
	        case R.id.menuPost:
	        	start_post();
	            return true;
	        case R.id.menuLogin:
	        	Intent loginIntent = new Intent(this, Login.class);
				startActivity(loginIntent);
	        	return true;
	        // Clears the stored login, but unlike the logout gesture it does not relaunch the
	        // activity, so this screen keeps its current content.
	        case R.id.menuLogout:
				SharedPreferences preferences = getSharedPreferences("prefs", 0);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("logged_userid",  "0");
				
				editor.putString("logged_password", "0");
				
				editor.putString("logged_userlevel", "0");
				
				editor.putString("logged_modpower", "0");
				editor.commit();
				return true;
	        case R.id.menuInbox:
	        	Intent inboxIntent = new Intent(this, Mail.class);
				Bundle inboxBundle = new Bundle();
				inboxBundle.putString("shownext",  "no");
				inboxIntent.putExtras(inboxBundle);
	        	startActivity(inboxIntent);
	        	return true;
	        case R.id.menuSocial:
	        	Intent socialIntent = new Intent(this, Social.class);
				Bundle socialBundle = new Bundle();
				socialBundle.putString("shownext",  "no");
				socialIntent.putExtras(socialBundle);
	        	startActivity(socialIntent);
	        	return true;
	        case R.id.menuFavorites:
	        	Intent favoritesIntent = new Intent(this, Favorites.class);
				Bundle favoritesBundle = new Bundle();
				favoritesBundle.putString("shownext",  "no");
				favoritesIntent.putExtras(favoritesBundle);
	        	startActivity(favoritesIntent);
	        	return true;
	        case R.id.menuProfile:
	        	Intent profileIntent = new Intent(this, Edit_Profile.class);
	        	startActivity(profileIntent);
	        	return true;
	        case R.id.menuAdmin:
	        	Intent adminIntent = new Intent(this, Administration.class);
				Bundle adminBundle = new Bundle();
				adminBundle.putString("shownext",  "no");
				adminIntent.putExtras(adminBundle);
	        	startActivity(adminIntent);
	        	return true;
	        case R.id.menuSettings:
	        	Intent settingsIntent = new Intent(this, Settings.class);
				Bundle settingsBundle = new Bundle();
				settingsBundle.putString("shownext",  "no");
				settingsIntent.putExtras(settingsBundle);
	        	startActivity(settingsIntent);
	        	return true;
	        case R.id.menuMoreApps:
	        	String url = "http://market.example";
	        	Intent i = new Intent(Intent.ACTION_VIEW);
	        	i.setData(Uri.parse(url));
	        	startActivity(i);
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	    
	}
	/**
	 * Shows the wall owner's name and about text loaded by download_profile; both are empty before
	 * that load succeeds.
	 */
	private View.OnClickListener show_about = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(Threads.this);
			builder.setTitle("About " + wall_user);
			builder.setMessage(about_user);
				
			AlertDialog alert = builder.create();
			alert.show();
		}
	};
}
