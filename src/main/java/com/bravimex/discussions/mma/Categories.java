/*
 * Shows the category list of one subforum and opens a category's threads when a row is tapped.
 * onCreate reads login, theme and server settings from the "prefs" store and draws any list cached
 * under "cat_list" plus the subforum id. It then starts download_categories, whose reply
 * parse_out_cats turns into clickable Category rows in main_layout. Two more background tasks load
 * the subforum background and icon; each tries a file in the cache dir first, then the server, and
 * saves web downloads back to the cache. The fields set in onCreate (subforum_id, server_address,
 * background, subforum_icon) are read later by those tasks, the click listener, the menus and the
 * gesture handler.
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
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Categories extends Activity {
	
	//Forum and user settings
	private String background,subforum_icon,subforum_id,accent_color,server_address,userid,password,device_id,mac_address;
	/**
	 * Parsed from the stored string in onCreate and passed to ImageView.setAlpha(int), which
	 * expects 0 to 255.
	 */
	private Integer background_alpha;
	private LinearLayout main_layout;
	/**
	 * Incremented once per row added and never reset, so a cached list of 5 followed by a fresh
	 * list of 5 leaves it at 10.
	 */
	private int loaded_post_count = 0, retry_count = 0;
	/**
	 * Hold the latest task started of each kind; load_categories overwrites category_fetcher
	 * without cancelling a fetch still running.
	 */
	private AsyncTask<String, Void, String> category_fetcher,background_downloader,icon_fetcher;
	/**
	 * Set in onCreateContextMenu when a row is long-pressed and read by add_favorite once the menu
	 * item is picked.
	 */
	private Category clicked_category;
	
	//A private static final string for Gesture logging
	private static final String TAG = "com.hascode.android.gesture";
	/**
	 * Loaded from a raw resource in onCreate; onGesturePerformed matches drawn gestures against
	 * it.
	 */
	private GestureLibrary gLib;
	private GestureOverlayView gestures;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	//Setup Preference settings
	    SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
	    // Each setting falls back to a string resource or a fixed default when the key was never
	    // stored.
	    server_address = app_preferences.getString("server_address",getString(R.string.server_location));
	    // A userid of "0" means logged out throughout this class: gestures are disabled, the
	    // social icon is hidden and no context menu is shown.
	    userid = app_preferences.getString("logged_userid", "0");
	    password = app_preferences.getString("logged_password", "0");
	    mac_address = app_preferences.getString("mac_address", "n/a");
	    device_id = app_preferences.getString("android_id","n/a");
		String theme = app_preferences.getString("theme",getString(R.string.theme_default));
		String use_background = app_preferences.getString("use_background",getString(R.string.background_default));
		// parseInt throws NumberFormatException if the stored opacity is not a whole number, and
		// onCreate would stop there.
		background_alpha = Integer.parseInt(app_preferences.getString("background_alpha",getString(R.string.background_default_opacity)));
		accent_color = app_preferences.getString("accent_color",getString(R.string.accent_color));
		
		//Run startup checks only when built for a single subforum
		if(getString(R.string.subforum).contentEquals("0") == false) {
			// The startup checks also need the category resource to be "0", so both resource
			// conditions must hold.
			if(getString(R.string.category).contentEquals("0")) {
			  
			   //First load our EULA to ensure we have permission to run
			   Eula.showEula(this);
			   
			   //Check for updates
			   ApeMarketUpdater updater = new ApeMarketUpdater();
			   // The updater is configured through its fields before check_for_updates is called.
			   updater.app_activity = this;
			   updater.game_id = getString(R.string.ape_market_id);
			   updater.game_version = getString(R.string.version);
			   updater.check_for_updates();
			   
			   //Check for adfree purchase
			   SubscriptionChecker checker = new SubscriptionChecker();
			   checker.app_preferences = app_preferences;
			   checker.server_address = server_address;
			   checker.check_for_noads();
			   
			}
		}
		
	    //Set theme based on preferences
	    if(theme.contentEquals("0") == true) {
	        // Theme "0" picks the light variant; setTheme runs before super.onCreate and
	        // setContentView so the inflated views use it.
	        setTheme(android.R.style.Theme_Light_NoTitleBar);
	    } else {
	        setTheme(android.R.style.Theme_NoTitleBar);
	    }
		
		//Set the window to full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		//Set main view
		super.onCreate(savedInstanceState);        
		setContentView(R.layout.forums);
		
		//Show ads?
		String show_ads = app_preferences.getString("show_ads","Y");
		// Only an exact "N" hides the ad; a missing key defaults to "Y" and keeps it shown.
		if(show_ads.contentEquals("N") == true) {
			AdView adview = (AdView)findViewById(R.id.adView);
			adview.setVisibility(View.GONE);
		}
		
		//Get subforum id
		Bundle bundle = this.getIntent().getExtras();
		// The starting intent must carry these extras; icon must not be null because contentEquals
		// is called on it below.
		subforum_id = bundle.getString("subforum_id");
		background = bundle.getString("background");
		subforum_icon = bundle.getString("icon");
		String subforum_name = bundle.getString("subforum_name");
		
		// Cache keys are per subforum: subforum id 7 reads and writes "cat_list7".
		String cached_cats = app_preferences.getString("cat_list" + subforum_id, "n/a");
		
		//Set page title
		TextView titlebar = (TextView) findViewById(R.id.tvPageTitle);
		titlebar.setText(subforum_name);
		
		//Get background
		if(use_background.contentEquals("Y") == true) {
			background_downloader = new download_background();
			// The background is loaded only when the user enabled backgrounds; otherwise the
			// layout's own image view stays as inflated.
			background_downloader.execute();
		}
		
		//Get subforum icon
		if(subforum_icon.contentEquals("n/a") == false) {
			// An icon value of "n/a" means the subforum has no icon, and the header icon is left
			// as inflated.
			icon_fetcher = new fetch_subforum_icon();
			icon_fetcher.execute();
		}
		
		//Load our gesture library
		gLib = GestureLibraries.fromRawResource(this, R.raw.gestures);
		// finish() only schedules the close, and the rest of onCreate still runs because there is
		// no return here.
		if (!gLib.load()) {
			Log.w(TAG, "could not load gesture library");
			finish();
		}

		
		//Layout for all of our widgets on mainpage
		main_layout = (LinearLayout) findViewById(R.id.layoutMain);
		
		//Gestures setting stuff here
		gestures = (GestureOverlayView) findViewById(R.id.gestures);
		gestures.addOnGesturePerformedListener(handleGestureListener);
		
		// Logged-out users cannot use gestures, since every gesture action concerns a session or
		// navigation for members.
		if(userid.contentEquals("0") == true)
			gestures.setEnabled(false);
		
		//Style the page title
		TextView main_title = (TextView) findViewById(R.id.tvPageTitle);
		main_title.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/" + getString(R.string.font_name)));
		main_title.setTextColor(Color.parseColor(accent_color));
		
		//Hide the gesture overlay
		gestures.setGestureVisible(false);
		
		//Setup the navbar for this theme
		Bitmap topimage = BitmapFactory.decodeResource(getResources(), R.drawable.social_pressed);
		
		//Show the social icon only for a logged in user in a single-subforum build
		ImageView nexter = (ImageView)findViewById(R.id.imNextIcon);
		// The icon shows only when the subforum resource is not "0", the user is logged in and the
		// category resource is "0"; any other mix hides it.
		if(getString(R.string.subforum).contentEquals("0") == true || userid.contentEquals("0") == true || getString(R.string.category).contentEquals("0") == false) {
			nexter.setVisibility(View.GONE);
		} else {
			nexter.setImageBitmap(topimage);
		}
		
		LinearLayout nav_layout = (LinearLayout)findViewById(R.id.llNavLayout);
		// The navigation bar is always hidden on this screen.
		nav_layout.setVisibility(View.GONE);
		
		
		//List for gatheting our cached categories
		if(cached_cats.contentEquals("n/a") == false) {
			// The cached list is drawn first so the screen has content at once; an unreadable
			// cache is ignored and the fetch below replaces it.
			try {
				JSONArray ja = new JSONArray(cached_cats);
				parse_out_cats(ja);
			} catch (Exception ex) {}
		}
		
		
		//Get new cats
		load_categories();
    }
    
    /**
     * A new task is made on every call because an AsyncTask instance can be executed only once;
     * onCreate, the refresh menu item and the reload gesture all call this.
     */
    private void load_categories() {
    	category_fetcher = new download_categories();
        category_fetcher.execute();
    }
    
    //Show the categories from the JSON list
    private void parse_out_cats(JSONArray ja) {
		
		// Clearing first makes each call replace the list, so the fresh list drawn after the
		// cached one does not append to it.
		main_layout.removeAllViews();
		
		//Check the length to ensure categories were found
		if(ja.length() == 0) {
			TextView tvError = new TextView(this);
			tvError.setText("There were no categories found on this forum :(");
			main_layout.addView(tvError);
		
		} else {
		
			//Go through the parsed JSON array
			try {
				// Each entry needs the keys category_name, category, last_update, description,
				// subject, app_background and icon; a missing key throws, and the catch adds its
				// message after the rows already built, e.g. two rows and an error if the third of
				// five entries lacks "icon".
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = (JSONObject)ja.get(i);
					
				    Category ca = new Category(this);
				    ca.category_name = jo.getString("category_name");
				    ca.subforum_id = subforum_id;
				    ca.category_id = jo.getString("category");
				    ca.category_lastupdate = jo.getString("last_update");
				    ca.category_description = jo.getString("description");
				    ca.category_lastthread = jo.getString("subject");
				    ca.category_background = jo.getString("app_background");
				    ca.subforum_background = background;
				    ca.category_icon = jo.getString("icon");
				    ca.subforum_icon = subforum_icon;
				    // setup_category is called only after every field has been assigned.
				    ca.setup_category();
					// All rows share the load_category listener, which reads the tapped row's own
					// fields.
					ca.setOnClickListener(load_category);
					// Registering each row lets a long press reach onCreateContextMenu with that
					// row as the view.
					registerForContextMenu(ca);
				    main_layout.addView(ca);
				    
					loaded_post_count++;
					
				}
				
			} catch (Exception e) {
				TextView tvError = new TextView(this);
				tvError.setText("Unable to connect to server!  Check the server address in Settings.");
				main_layout.addView(tvError);
			}
		}
	}
    
    //Fetch our category list
    private class download_categories extends AsyncTask <String, Void, String>
	{
		//Declare URL connection objects we use
    	private BufferedReader in;

		/** The system calls this to perform work in a worker thread and
	      * delivers it the parameters given to AsyncTask.execute() */
	    protected String doInBackground(String... urls) {
	    	
	    	// The status string carries the outcome to onPostExecute; "pass" is set only after the
	    	// reader has been opened without an exception.
	    	String good_connection = "fail";
	    	
			//Create location URL
			try {
				// The subforum id is appended to the query as it stands, without URL encoding.
				URL category_list=new URL(server_address + "/new_app_resources/fetch_categories.php?sub=" + subforum_id);
				
				//Setup buffered reader to get it's data
        		URLConnection conn = category_list.openConnection();
        		in = FileDownloader.read(conn);
        		good_connection = "pass";
			} catch (Exception ex) {
			}
	         // Only the reader is opened here; the response lines are read in onPostExecute.
	         return good_connection;
	     }
	     
	     /** The system calls this to perform work in the UI thread and delivers
	      * the result from doInBackground() */
	     protected void onPostExecute(String result) {
	    	 
	    	 //No connection
	    	 if(result.contentEquals("fail") == true) {
	    		 //Show no connection toast
				 Toast toast = Toast.makeText(Categories.this,
			    	       "Connection Error!", Toast.LENGTH_LONG);
			    toast.show();
	    	 } else {
	    	 
		    	 // A line is cached and drawn only if it differs from the cached copy and contains
		    	 // "category_name"; the first line that fails either test ends the reading, so an
		    	 // unchanged list is not redrawn and a reply of "[]" never reaches parse_out_cats,
		    	 // leaving the earlier list on screen.
		    	 String line;
				try {
					
					//Read the server response line by line
					while((line = in.readLine()) != null) {
					
						// The cache is read again on each line, so a second copy of a line just
						// stored counts as unchanged and stops the loop.
						SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
						String cached_categories = app_preferences.getString("cat_list" + subforum_id,"n/a");
						if((cached_categories.contentEquals(line) == false) && (line.contains("category_name") == true)) {
							
							SharedPreferences.Editor editor = app_preferences.edit();
							editor.putString("cat_list" + subforum_id, line);
							// The line is stored before parsing, so a line that contains
							// "category_name" but is not valid JSON is cached yet triggers the
							// error toast.
							editor.commit();
							
							//Parse and show the new categories
							JSONArray ja = new JSONArray(line);
							// Parsing and drawing run here on the UI thread, as parse_out_cats
							// changes views.
							parse_out_cats(ja);
						} else {
							//Unchanged or not a category list, stop reading
							return;
						}
					}
				} catch (Exception e)
				{
					//Show no connection toast
					 Toast toast = Toast.makeText(Categories.this,
				    	       "Connection Error!", Toast.LENGTH_LONG);
				    toast.show();
				}
		     }
	     }
	}
    
  //Async task to download images
	private class download_background extends AsyncTask <String, Void, String>
	{
	    
	    /**
	     * Fields pass the decoded bitmap from doInBackground to onPostExecute.
	     */
	    private InputStream is;
	    private Bitmap bmImg;
	    private BufferedInputStream buf;
	    
		/** The system calls this to perform work in a worker thread and
	      * delivers it the parameters given to AsyncTask.execute() */
	     protected String doInBackground(String... urls) {
	    	
	    	 // Status values: "file" for the built-in resource or the cached file, "web" for a
	    	 // download, "fail" for the fallback resource; the initial "failed" is replaced on
	    	 // every path.
	    	 String background_type = "failed";
	    	 
	    	 // A background of "n/a" means the subforum has none, so the built-in image is used
	    	 // without touching the disk or network.
	    	 if(background.contentEquals("n/a") == true) {
	    		 bmImg = BitmapFactory.decodeResource(getResources(), R.drawable.background);
	    		 background_type = "file";
	    	 } else {
	   			
	   			try {
	   				// The cached copy is named "bg" plus the background name, e.g. "bgsky.jpg" for
	   				// "sky.jpg", the same name onPostExecute writes.
	   				File filePath = new File(getCacheDir(), "bg" + background);
	   				FileInputStream fileInputStream = new FileInputStream(filePath);
	   				buf = new BufferedInputStream(fileInputStream);
	   				bmImg = BitmapFactory.decodeStream(buf);
	   				buf.close();
	   				background_type = "file";
	   				
	   			} catch (Exception e2) {
	   				// Reached when the cached file does not exist yet or cannot be read, as on the
	   				// first visit.
	   				try {
			   			//Download the image to a file
			        	FileDownloader filedownloader = new FileDownloader();
	   					is = filedownloader.downloadFile(server_address + "/images/app_backgrounds/" + background);
			   			bmImg = BitmapFactory.decodeStream(is);
			   			background_type = "web";
	   				} catch (Exception ex) {
	   					
	   					// A failed download falls back to the built-in image, so the background
	   					// view is always given a bitmap.
	   					bmImg = BitmapFactory.decodeResource(getResources(), R.drawable.background);
	   		    		background_type = "fail";
	   				}
	   			}
	    	 }
			return background_type;
	     } 
	     
	     /** The system calls this to perform work in the UI thread and delivers
	      * the result from doInBackground() */
	     protected void onPostExecute(String result) {  
	    	 ImageView ivBackground = (ImageView) findViewById(R.id.forum_background);
			
			//Set the image and alpha
			ivBackground.setImageBitmap(bmImg);
			// Opacity is applied each time, whatever source the image came from.
			ivBackground.setAlpha(background_alpha);
			
			// Only a "web" result is saved, as JPEG at quality 60 under the "bg" name, so the next
			// visit takes the cache branch instead of downloading.
			if((result.contentEquals("fail") == false) && (result.contentEquals("file") == false)) {	
				//Store the image to our file storage
				try {
					File filePath = new File(getCacheDir(), "bg" + background);
					OutputStream fileoutputStream = new FileOutputStream(filePath);
					bmImg.compress(Bitmap.CompressFormat.JPEG, 60, fileoutputStream);
					fileoutputStream.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
	     }
	}

    private View.OnClickListener load_category = new View.OnClickListener() {
		public void onClick(View v) {
		  	// Only Category rows get this listener in parse_out_cats, so the cast holds.
		  	Category sender = (Category) v;
			
			Intent myIntent = new Intent(Categories.this, Threads.class);
			
			Bundle bundle = new Bundle();
			bundle.putString("category_name", sender.category_name);
			bundle.putString("category_id", sender.category_id);
			bundle.putString("subforum_id", sender.subforum_id);
			// The subforum background is passed on, not the category's own app_background.
			bundle.putString("background", sender.subforum_background);
			// A category without its own icon ("n/a") inherits the subforum icon in the threads
			// screen.
			if(sender.category_icon.contentEquals("n/a") == true) {
				bundle.putString("icon", subforum_icon);
			} else {
				bundle.putString("icon", sender.category_icon);
			}
			myIntent.putExtras(bundle);
		    Categories.this.startActivity(myIntent);
		}
	};
    
  //Async task to download icon
	private class fetch_subforum_icon extends AsyncTask <String, Void, String>
	{
	    
	    /**
	     * Fields pass the decoded icon from doInBackground to onPostExecute.
	     */
	    private InputStream is;
	    private Bitmap bmImg;
	    private BufferedInputStream buf;
	    
		/** The system calls this to perform work in a worker thread and
	      * delivers it the parameters given to AsyncTask.execute() */
	     protected String doInBackground(String... urls) {
	    	
	    	 //Status
	    	 String icon_type = "failed";
	    	 
	   			
	   			// The icon is cached under its own name with no prefix, so it does not collide
	   			// with a background cached under the same name, which is prefixed with "bg".
	   			try {
	   				File filePath = new File(getCacheDir(), subforum_icon);
	   				FileInputStream fileInputStream = new FileInputStream(filePath);
	   				buf = new BufferedInputStream(fileInputStream);
	   				bmImg = BitmapFactory.decodeStream(buf);
	   				icon_type = "file";
	   				
	   			} catch (Exception e2) {
	   				try {
			   			//Download the image to a file
			        	FileDownloader filedownloader = new FileDownloader();
	   					is = filedownloader.downloadFile(server_address + "/images/icons/" + subforum_icon);
			   			bmImg = BitmapFactory.decodeStream(is);
			   			icon_type = "web";
	   				} catch (Exception ex) {
	   					
	   		    		// On "fail" no bitmap is set, and onPostExecute leaves the header icon as
	   		    		// inflated.
	   		    		icon_type = "fail";
	   				}
	   			}
	    	 
			return icon_type;
	     } 
	     
	     /** The system calls this to perform work in the UI thread and delivers
	      * the result from doInBackground() */
	     protected void onPostExecute(String result) {
	    	 
	    	 if(result.contentEquals("fail") == false) {
	    	 
		    	 ImageView ivSubforumIcon = (ImageView) findViewById(R.id.imIcon);
				
				//Set the image
		    	 ivSubforumIcon.setImageBitmap(bmImg);
	 
				// Only a "web" result is written back, as PNG, so later visits read it from the
				// cache; PNG is lossless, so the quality of 100 does not change the output.
				if(result.contentEquals("file") == false) {	
					//Store the image to our file storage
					try {
						File filePath = new File(getCacheDir(), subforum_icon);
						OutputStream fileoutputStream = new FileOutputStream(filePath);
						bmImg.compress(Bitmap.CompressFormat.PNG, 100, fileoutputStream);
						fileoutputStream.close();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
	    	 }
	     }
	}
    
    //Create context menu for category
  	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
  		
  		//Get the user id
  		SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
	   	// The login is read from preferences at long-press time rather than from the userid field
	   	// loaded in onCreate.
	   	String user_id = app_preferences.getString("logged_userid", "0");
  		
	   	// For a logged-out user nothing is inflated, so no context menu appears and
	   	// clicked_category stays unchanged.
	   	if(user_id.contentEquals("0") == false) {
  		
	  		clicked_category = (Category) v;
	
	  		super.onCreateContextMenu(menu, v, menuInfo);
	  		MenuInflater menu_inflater = getMenuInflater();
	  		menu_inflater.inflate(R.menu.categories_context, menu);
	   	}
	}
  	
  	//Parse the context menu
  	@Override
	public boolean onContextItemSelected(MenuItem menuitem)
 	{
  		
  		boolean action = false;
  		
  		switch (menuitem.getItemId()) {
			// The favorite item uses clicked_category, which onCreateContextMenu set for this same
			// long press.
			case R.id.categories_favorite:
				this.add_favorite();
				action = true;
				break;
			default:
				action = super.onContextItemSelected(menuitem);
				break;
  		}
  		return action;
 	}
  	
  	//Add category to user's favorites
  	private void add_favorite() {
  		
  		//Add the favorite in the background, then show whether it was added
  		new ServerRequest() {
  			// A null reply means the request failed; any non-null reply, whatever it says, is
  			// reported as added.
  			protected void onPostExecute(String reply) {
  				Toast toast = Toast.makeText(Categories.this, reply == null ? "Error adding favorite!" : "Added to favorites!", Toast.LENGTH_SHORT);
  				toast.show();
  			}
  		}.execute(server_address + "/new_app_resources/add_favorite.php",
  				"sub", clicked_category.subforum_id,
  				"id", userid,
  				"cat", clicked_category.category_id,
  				"d", device_id,
  				"m", mac_address,
  				"pw", password);
		
  	}
  	
  	
	//Set the main menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      // Item visibility is decided later in onPrepareOptionsMenu, which runs before each display.
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.main_menu, menu);        
      
      return true;
    }
    
  //Prepare the menu
    @Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu)
	{
    	// Login state and user level are read from preferences each time, so a login or logout
    	// made elsewhere shows up the next time the menu opens.
    	super.onPrepareOptionsMenu(menu);
    	
    	SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
    	String userid = app_preferences.getString("logged_userid", "0");
    	String userlevel = app_preferences.getString("logged_userlevel", "0");
    	
    	// User levels "D", "A" and "M" see the administration item; any other level, including the
    	// default "0", does not.
    	if((userlevel.contentEquals("D") == true) || (userlevel.contentEquals("A") == true) || (userlevel.contentEquals("M") == true)) {
    		MenuItem m = menu.findItem(R.id.menuAdmin);
    		m.setVisible(true);
    	} else {
    		MenuItem m = menu.findItem(R.id.menuAdmin);
    		m.setVisible(false);
    	}
    		
    	if(userid.contentEquals("0") == false) {
    		MenuItem m = menu.findItem(R.id.menuLogin);
    		m.setVisible(false);
    		m = menu.findItem(R.id.menuLogout);
    		m.setVisible(true);
    		// Favorites is hidden in both branches, so it never appears on this screen.
    		m = menu.findItem(R.id.menuFavorites);
    		m.setVisible(false);
    		m = menu.findItem(R.id.menuInbox);
    		m.setVisible(true);
    		m = menu.findItem(R.id.menuProfile);
    		m.setVisible(true);
    		m = menu.findItem(R.id.menuSocial);
    		m.setVisible(true);
    	} else {
    		MenuItem m = menu.findItem(R.id.menuLogin);
    		m.setVisible(true);
    		m = menu.findItem(R.id.menuLogout);
    		m.setVisible(false);
    		m = menu.findItem(R.id.menuFavorites);
    		m.setVisible(false);
    		m = menu.findItem(R.id.menuInbox);
    		m.setVisible(false);
    		m = menu.findItem(R.id.menuProfile);
    		m.setVisible(false);
    		m = menu.findItem(R.id.menuSocial);
    		m.setVisible(false);
    	}
    	
    	// Posting is always hidden here, as categories are only browsed on this screen.
    	MenuItem m = menu.findItem(R.id.menuPost);
    	m.setVisible(false);
    	
		return true;
	}
    
    //Set behaviour for menu clicks
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean action = false;
    	

    	switch (item.getItemId()) {
    	case R.id.menuRefresh:
    		// Refresh fetches again; an unchanged reply leaves the list as drawn because
    		// download_categories skips a line equal to the cache.
    		load_categories();
    		action = true;
    		break;
    	case R.id.menuLogin:
        	Intent myIntent = new Intent(this, Login.class);
            startActivity(myIntent);
            action = true;
        	break;
    	// Stored credentials are reset to "0", but unlike the logout gesture the screen is not
    	// restarted, so the userid and password fields keep their values from onCreate.
    	case R.id.menuLogout:
			//************ Clear our lists of cached data
	    	
	    	//Setup preferences object
		    SharedPreferences preferences = getSharedPreferences("prefs", 0);
		    
		    //Edit File
		    SharedPreferences.Editor editor = preferences.edit();
		    
		    //Clear all preferences
		    editor.putString("logged_userid", "0");
		    editor.putString("logged_password", "0");
		    editor.putString("logged_userlevel", "0");
		    editor.putString("logged_modpower", "0");
		    
		    //Commit new preference edits
		    editor.commit();
		    
		    action = true;
    		break;
    	case R.id.menuInbox:
    		// myIntent, declared in the login case, is in scope for the whole switch block and is
    		// given a new intent in each later case.
    		myIntent = new Intent(this, Mail.class);
    		Bundle myBundle = new Bundle();
    		// Each of these screens is opened with "shownext" set to "no"; Login and Edit_Profile
    		// get no extras.
    		myBundle.putString("shownext", "no");
    		myIntent.putExtras(myBundle);
            startActivity(myIntent);
            action = true;
        	break;
    	case R.id.menuSocial:
    		myIntent = new Intent(this, Social.class);
    		myBundle = new Bundle();
    		myBundle.putString("shownext", "no");
    		myIntent.putExtras(myBundle);
            startActivity(myIntent);
            action = true;
    		break;
    	case R.id.menuFavorites:
    		myIntent = new Intent(this, Favorites.class);
    		myBundle = new Bundle();
    		myBundle.putString("shownext", "no");
    		myIntent.putExtras(myBundle);
            startActivity(myIntent);
            action = true;
        	break;
    	case R.id.menuProfile:
    		myIntent = new Intent(this, Edit_Profile.class);
            startActivity(myIntent);
            action = true;
        	break;
    	case R.id.menuAdmin:
    		myIntent = new Intent(this, Administration.class);
    		myBundle = new Bundle();
    		myBundle.putString("shownext", "no");
    		myIntent.putExtras(myBundle);
            startActivity(myIntent);
            action = true;
    		break;
    	case R.id.menuSettings:
    		myIntent = new Intent(this, Settings.class);
    		myBundle = new Bundle();
    		myBundle.putString("shownext", "no");
    		myIntent.putExtras(myBundle);
            startActivity(myIntent);
            action = true;
    		break;
    	case R.id.menuMoreApps:
    		String url = "http://market.example";
		    // ACTION_VIEW lets the system choose an app to open the URL.
		    Intent i = new Intent(Intent.ACTION_VIEW);
		    i.setData(Uri.parse(url));
		    startActivity(i);
    		action = true;
    		break;
    	default:
    		action = super.onOptionsItemSelected(item);
    		break;
    	}
    	
    	return action;
    }
    
    //Gestures library
    private GestureOverlayView.OnGesturePerformedListener handleGestureListener = new GestureOverlayView.OnGesturePerformedListener() {

		public void onGesturePerformed(GestureOverlayView overlay,Gesture gesture) {
			// recognize returns predictions ordered by score, so the first one is the best match.
			ArrayList<Prediction> predictions = gLib.recognize(gesture);
			if (predictions.size() > 0) {
				Prediction prediction = predictions.get(0);
				// A best score of 1.0 or less is ignored, so loose strokes do nothing.
				if (prediction.score > 1.0) {
					// Names are tested with contains and separate ifs, so one gesture name holding
					// two keywords triggers both actions.
					if(prediction.name.contains("reload") == true) {
						//drop the cached copy, so that an unchanged list is drawn too
						SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
						SharedPreferences.Editor editor = app_preferences.edit();
						// With the cache gone the fetched line is compared against the default
						// "n/a", so even an unchanged list is redrawn.
						editor.remove("cat_list" + subforum_id);
						editor.commit();
						main_layout.removeAllViews();
						
						// The placeholder stays until a reply is drawn; if the reply has no
						// "category_name" it is never replaced.
						TextView tvError = new TextView(Categories.this);
						tvError.setText("Loading, please wait...");
						main_layout.addView(tvError);
						load_categories();
					}
					if(prediction.name.contains("logout") == true) {
						AlertDialog.Builder builder = new AlertDialog.Builder(Categories.this);
						builder.setTitle("Logout");
						builder.setCancelable(true);
						builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	   //Setup preferences object
								    SharedPreferences preferences = getSharedPreferences("prefs", 0);
								    
								    //Edit File
								    SharedPreferences.Editor editor = preferences.edit();
								    
								    //Clear all preferences
								    editor.putString("logged_userid", "0");
								    editor.putString("logged_password", "0");
								    editor.putString("logged_userlevel", "0");
								    editor.putString("logged_modpower", "0");
								    
								    //Commit new preference edits
								    editor.commit();
								    
								    // The activity restarts with its own intent and extras, so
								    // onCreate runs again and reads the cleared login.
								    Categories.this.finish();
								    Categories.this.startActivity(Categories.this.getIntent());
					           }
					       });
						// Choosing No or cancelling only dismisses the dialog.
						builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	   
					           }
					       });
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					           public void onCancel(DialogInterface dialog) {
					        	   
					           }
					       });
						
						builder.setMessage("Are you sure you want to log out?");
						
						AlertDialog alert = builder.create();
						alert.show();
					}
					if(prediction.name.contains("prev") == true) {
						// This closes the categories screen before opening Settings.
						Categories.this.finish();
						Intent myIntent = new Intent(Categories.this, Settings.class);
						Categories.this.startActivity(myIntent);
					}
					if(prediction.name.contains("next") == true) {
						// Social is opened with no extras, unlike the menu route that passes
						// "shownext" set to "no".
						Intent myIntent = new Intent(Categories.this, Social.class);
						Categories.this.startActivity(myIntent);
						Categories.this.finish();
					}
				}
			}
		}
	};
	
}
