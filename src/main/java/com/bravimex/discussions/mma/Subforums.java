/*
 * This is the start-up and list screen. onCreate may hand off at once to Threads or Categories
 * when the app is locked to one category or subforum. Otherwise it styles the screen from the
 * "prefs" store, draws the subforum list cached there under subforum_list, and then fetches a
 * fresh list in the background. parse_out_forums turns a JSON array of subforums into category
 * headings and Subforum rows in main_layout, and tapping a row opens Categories for it. The cached
 * string is shared by onCreate, the download task and the reload gesture, which clears it to force
 * a redraw. A logged_userid of "0" means nobody is logged in.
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

import java.io.BufferedReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Subforums extends Activity {

	private static final String TAG = "com.example.android.gesture";
	private String server_address;
	private LinearLayout main_layout;
	private GestureLibrary gLib;
	private AsyncTask<String, Void, String> subforum_fetcher;
	private String accent_color;
	
	/**
	 * Only the best prediction is used, and only when its score is above 1.0. Names are tested
	 * with contains, so a gesture name holding more than one keyword runs each matching branch in
	 * turn.
	 */
	private GestureOverlayView.OnGesturePerformedListener handleGestureListener = new GestureOverlayView.OnGesturePerformedListener() {
		public void onGesturePerformed(GestureOverlayView gestureOverlayView, Gesture gesture) {
			ArrayList<Prediction> predictions = gLib.recognize(gesture);
			if (predictions.size() > 0) {
			Prediction prediction = predictions.get(0);
			if (prediction.score > 1.0) {
				if (prediction.name.contains("reload")){
					// The rows are cleared and a loading line is shown before the new fetch
					// replaces it; the cached copy is dropped, so that an unchanged list is drawn too.
					SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
					SharedPreferences.Editor editor = app_preferences.edit();
					editor.remove("subforum_list");
					editor.commit();
					main_layout.removeAllViews();
					TextView tvError = new TextView(Subforums.this);
					tvError.setText("Loading, please wait...");
					main_layout.addView(tvError);
					load_subforums();
					}
				// The four login keys are reset to "0" only after the user confirms; choosing No
				// or cancelling leaves them unchanged.
				if (prediction.name.contains("logout")){
					AlertDialog.Builder builder = new AlertDialog.Builder(Subforums.this);
					builder.setTitle("Logout");
					builder.setCancelable(true);
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					    SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
					    SharedPreferences.Editor editor = app_preferences.edit();
					    editor.putString("logged_userid", "0");
					    editor.putString("logged_password", "0");
					    editor.putString("logged_userlevel", "0");
					    editor.putString("logged_modpower", "0");
					    editor.commit();
					    // Embedded in a parent activity, the parent is restarted with its own
					    // intent so it comes back in the logged-out state; shown on its own,
					    // this screen restarts itself the same way.
					    Activity screen = getParent() != null ? getParent() : Subforums.this;
					    screen.finish();
					    screen.startActivity(screen.getIntent());
					    }
					});
					builder.setNegativeButton("No",  new DialogInterface.OnClickListener() {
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

				// prev and next both leave this screen: prev finishes before starting Settings,
				// and next starts Favorites first. Neither passes the shownext extra that the menu
				// items set.
				if (prediction.name.contains("prev")){
					finish();
			        Intent myIntent = new Intent(Subforums.this, Settings.class);
			        startActivity(myIntent);	                        
					}
				
				if (prediction.name.contains("next")){
					Intent myIntent = new Intent(Subforums.this, Favorites.class);
					startActivity(myIntent);
					finish();
					}
				
				}
			}
		}
		};

        /**
         * The steps run in a fixed order. Preferences are read first. The theme and full-screen
         * flag are set before super.onCreate and setContentView so that the inflated views use
         * them. The cached list is drawn before the fresh download starts.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
    		
    		SharedPreferences app_preferences=getSharedPreferences("prefs", 0);
    		server_address = app_preferences.getString("server_address", getString(R.string.server_location));
    		String theme = app_preferences.getString("theme", getString(R.string.theme_default));
    		String use_background = app_preferences.getString("use_background", getString(R.string.background_default));
    		String cached_subforums = app_preferences.getString("subforum_list", "n/a");
    		// Integer.parseInt throws NumberFormatException if the stored opacity is not a decimal
    		// number.
    		Integer background_alpha = Integer.parseInt(app_preferences.getString("background_alpha", getString(R.string.background_default_opacity)));
    		accent_color = app_preferences.getString("accent_color", getString(R.string.accent_color));
    		String userid = app_preferences.getString("logged_userid", "0");
    		
    		// Eula.showEula, the update check and the ad-subscription check run only when the app
    		// is locked to neither a category nor a subforum. The ad check writes show_ads in the
    		// background, so the value read below may come from an earlier run.
    		if (getString(R.string.subforum).contentEquals("0") && getString(R.string.category).contentEquals("0")){
    			Eula.showEula(this);
        		ApeMarketUpdater updater = new ApeMarketUpdater();
        		updater.app_activity = this;
        		updater.game_id = getString(R.string.ape_market_id);
        		updater.game_version = getString(R.string.version);
        		updater.check_for_updates();
        		SubscriptionChecker checker = new SubscriptionChecker();
        		checker.app_preferences = app_preferences;
        		checker.server_address = server_address;
        		checker.check_for_noads();
    			}    		
     		
    		// if the application is locked to a category open it right away here
     		if (!getString(R.string.category).contentEquals("0")){
    			finish();
    			Intent myIntent = new Intent(Subforums.this, Threads.class);
    			Bundle bundle = new Bundle();
    			bundle.putString("category_name", getString(R.string.app_name));
    			bundle.putString("category_id", getString(R.string.category));
    			bundle.putString("subforum_id", getString(R.string.subforum));
    			bundle.putString("background", "n/a");
    			bundle.putString("icon", "n/a");
    			myIntent.putExtras(bundle);
    			startActivity(myIntent);
            	}
    		
    		// if the application is locked to a subforum open it right away here
    		if (!getString(R.string.subforum).contentEquals("0") && getString(R.string.category).contentEquals("0")){
    			finish();
    			Intent myIntent = new Intent(Subforums.this, Categories.class);
    			Bundle bundle = new Bundle();
    			bundle.putString("subforum_name", getString(R.string.app_name));
    			bundle.putString("subforum_id", getString(R.string.subforum));
    			bundle.putString("background", "n/a");
    			bundle.putString("icon", "n/a");
    			myIntent.putExtras(bundle);
    			startActivity(myIntent);
            	}
    		
            if(theme.contentEquals("0")){
        		setTheme(android.R.style.Theme_Light_NoTitleBar);
        		} else {    		    	
            	setTheme(android.R.style.Theme_NoTitleBar);    		
            	}
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.forums);
            
			String show_ads = app_preferences.getString("show_ads", "Y");
			
			// Only "N" hides the ad view; a missing key counts as "Y".
			if (show_ads.contentEquals("N")){
				AdView adview = (AdView)findViewById(R.id.adView);
				adview.setVisibility(View.GONE);				
				}

            Bitmap topimage = BitmapFactory.decodeResource(getResources(), R.drawable.forums);
		    ImageView topper = (ImageView)findViewById(R.id.imIcon);
		    topper.setImageBitmap(topimage);
		    
		    topimage = BitmapFactory.decodeResource(getResources(), R.drawable.favorites_pressed);
		    ImageView nexter = (ImageView)findViewById(R.id.imNextIcon);
		    // The favourites shortcut is shown only to a logged-in user.
		    if (!userid.contentEquals("0")){
		    	nexter.setImageBitmap(topimage);
		    }else{
		    	nexter.setVisibility(View.GONE);
		    }
		    
		    TextView main_title = (TextView)findViewById(R.id.tvPageTitle);
			Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/" + getString(R.string.font_name));
			main_title.setTypeface(tf);    		
			main_title.setTextColor(Color.parseColor(accent_color));

			// Set the main background
			if (use_background.contentEquals("Y")){
        		Bitmap bmImg = BitmapFactory.decodeResource(this.getResources(), R.drawable.background);  
        		ImageView forum_background = (ImageView) findViewById(R.id.forum_background);
        		forum_background.setImageBitmap(bmImg); 
        		// ImageView.setAlpha takes a value from 0 to 255 here.
        		forum_background.setAlpha(background_alpha);
        		}    
    		
            gLib = GestureLibraries.fromRawResource(this, R.raw.gestures);
            // If the gesture library fails to load, the screen closes.
            if (!gLib.load()) {
                    Log.w(TAG, "could not load gesture library");
        			finish();
                    }
            
            main_layout = (LinearLayout) findViewById(R.id.layoutMain);
            GestureOverlayView gestures = (GestureOverlayView) findViewById(R.id.gestures);
            gestures.addOnGesturePerformedListener(handleGestureListener);
            gestures.setGestureVisible(false);    
            
    		// Logged-out users cannot use any gesture, including reload.
    		if (userid.contentEquals("0")){
    			gestures.setEnabled(false);
    			}

    		LinearLayout nav_layout = (LinearLayout) findViewById(R.id.llNavLayout);
    		nav_layout.setVisibility(View.GONE);
    		
    		// The cached list is drawn first so that rows appear before the network answers. A
    		// cache that does not parse is ignored, and the download still runs.
    		if (!cached_subforums.contentEquals("n/a")){
    			try{
	    			JSONArray ja = new JSONArray(cached_subforums);
		    		parse_out_forums(ja);
    			}catch(Exception ex){
    				// do nothing
    			}
		    }
    		load_subforums();
    }
    
	private void load_subforums()
	{
		// A new task is made each time, since an AsyncTask instance can execute only once.
		subforum_fetcher = new download_subforums();
		subforum_fetcher.execute();
		
	}
	
	/**
	 * doInBackground reads the whole response. Its lines are taken in onPostExecute.
	 */
	private class download_subforums extends AsyncTask<String, Void, String> {
		  
		private BufferedReader in;
		  
	  @Override
	  protected void onPreExecute (){
	
		}
	  
	  @Override
	  protected String doInBackground(String... params) {
		// "pass" only says that the reader was obtained; the lines are read and checked on the UI
		// thread in onPostExecute through the field in.
		String result = "fail";
		  try{
		  // fetch subforums
		  URL subforum_list = new URL(server_address + "/new_app_resources/fetch_subforums.php?sub=2000");
		  // Open an a connection to the URL
		  URLConnection conn = subforum_list.openConnection();
		  in = FileDownloader.read(conn);
		  result = "pass";
		  }catch(Exception e){
		  }
	    return result;

	  }
	  
	  @Override
	  protected void onPostExecute (String result){
			String line = "";
			if (result.contentEquals("fail")){
			   	Toast toast = Toast.makeText(Subforums.this, "Connection Error!", Toast.LENGTH_LONG);
				toast.show();
			}else{
		    	
				try{
					while ((line = in.readLine()) != null){
						
						SharedPreferences app_preferences=getSharedPreferences("prefs", 0);
						String cached_subforums = app_preferences.getString("subforum_list", "n/a");
						
						// if no differences in the forums don't load them again
						if (cached_subforums.contentEquals(line))	{
							break;
						}
						
						if (line.contains("idsubforums")){
							SharedPreferences.Editor editor = app_preferences.edit();
							editor.putString("subforum_list", line);
							editor.commit();						
							JSONArray ja = new JSONArray(line);
							parse_out_forums(ja);
							}else{
							break;
							}
						}
				}catch(Exception ex){
					// A read or JSON error after some lines leaves whatever was already drawn and
					// only shows the toast.
					Toast toast = Toast.makeText(Subforums.this, "Connection Error!", Toast.LENGTH_LONG);
					toast.show();
					}
				}
	    
	}

	}
	
	/**
	 * Always clears main_layout first, so each call replaces the whole list.
	 */
	private void parse_out_forums(JSONArray ja){
		
		main_layout.removeAllViews();
		
		String current_category = "n/a";
		
		if (ja.length() == 0){
			TextView tvError = new TextView(Subforums.this);
			tvError.setText("There were no forums found on this server :(");
			main_layout.addView(tvError);
			} else {
				try{
					
					// create a blank subforum to use the view helpers from it
		    		Subforum sf = new Subforum(Subforums.this);
		    		// setup_subforum gives this placeholder a separator view, so the first
		    		// category change below has a non-null subforum_seperator to hide. The
		    		// placeholder is never added to the layout, and its "n/a" icon starts no
		    		// download.
		    		sf.setup_subforum();
		    		
					for (int i=0; i<ja.length(); i++){
						JSONObject jo =(JSONObject)ja.get(i);
						
						// A heading is added whenever an entry's category differs from the
						// previous entry's. Example: categories A, A, B give heading A, row 1 and
						// row 2; then row 2's separator is hidden and heading B and row 3 follow.
						// A category that comes back after another one gets a second heading.
						if (!current_category.contentEquals(jo.getString("category"))){
							// remove the seperator line from the last entry before making the next category
							sf.subforum_seperator.setVisibility(View.GONE);
							current_category = jo.getString("category");
							TextView category_heading = (TextView)View.inflate(Subforums.this, R.layout.subforum_category, null);
							category_heading.setText(current_category);
							Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/" + getString(R.string.font_name));
							category_heading.setTypeface(tf);  
							category_heading.setTextColor(Color.parseColor(accent_color));
							main_layout.addView(category_heading);
							} 
						
			    		// The fields are set before setup_subforum, which reads them; the row also
			    		// carries id, background and icon for the click handler.
			    		sf = new Subforum(Subforums.this);
						
						sf.subforum_category = jo.getString("category");
						sf.subforum_description = jo.getString("description");
						sf.subforum_icon = jo.getString("icon");
						sf.subforum_id = jo.getString("idsubforums");			
						sf.subforum_name = jo.getString("name");
						sf.subforum_background = jo.getString("app_background");
						sf.setup_subforum();
						sf.setOnClickListener(load_category);
						
						main_layout.addView(sf);
						}
				
				}catch(Exception ex){
					TextView tvError = new TextView(Subforums.this);
					tvError.setText(ex.toString());
					main_layout.addView(tvError);
					}
				}
		}
	
	/**
	 * This listener is attached only to Subforum rows, so the cast holds; the row's own fields are
	 * passed to Categories.
	 */
	private View.OnClickListener load_category = new View.OnClickListener(){
	@Override
	public void onClick(View v) {
		Subforum sender = (Subforum) v;
		Intent myIntent = new Intent(Subforums.this, Categories.class);
		Bundle bundle = new Bundle();
		bundle.putString("subforum_name", sender.subforum_name);
		bundle.putString("subforum_id", sender.subforum_id);
		bundle.putString("background", sender.subforum_background);
		bundle.putString("icon", sender.subforum_icon);
		myIntent.putExtras(bundle);
		startActivity(myIntent);
	}
	};
	
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater menuInflater = getMenuInflater();
	    menuInflater.inflate(R.menu.main_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	    
		// Hide login and logout buttons depending on if the user is logged in
		SharedPreferences app_preferences=getSharedPreferences("prefs", 0);
		String userid = app_preferences.getString("logged_userid", "0");
		String userlevel = app_preferences.getString("logged_userlevel", "0");
		// Admin is shown for user levels D, A and M; any other value, including the default "0",
		// hides it.
		if (userlevel.contentEquals("D") ||
				userlevel.contentEquals("A") ||
				userlevel.contentEquals("M")){
			MenuItem item = menu.findItem(R.id.menuAdmin);
	        item.setVisible(true);
			} else {
			MenuItem item = menu.findItem(R.id.menuAdmin);
	        item.setVisible(false);
				}		
		if (!userid.contentEquals("0")){
	        menu.findItem(R.id.menuLogin).setVisible(false);
	        menu.findItem(R.id.menuLogout).setVisible(true);
	        menu.findItem(R.id.menuFavorites).setVisible(true);
	        menu.findItem(R.id.menuInbox).setVisible(true);
	        menu.findItem(R.id.menuProfile).setVisible(true);
	        menu.findItem(R.id.menuSocial).setVisible(true);
	      } else {
	          menu.findItem(R.id.menuLogin).setVisible(true);
	          menu.findItem(R.id.menuLogout).setVisible(false);
	          menu.findItem(R.id.menuFavorites).setVisible(false);
	          menu.findItem(R.id.menuInbox).setVisible(false);
	          menu.findItem(R.id.menuProfile).setVisible(false);
	          menu.findItem(R.id.menuSocial).setVisible(false);
	    	  }
		
		// Post is hidden whatever the login state on this screen.
		menu.findItem(R.id.menuPost).setVisible(false);
		
		return true;
		
	}
	
	@Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	         boolean handled = true;
	         switch (item.getItemId()) {
	            // Unlike the reload gesture, this keeps the cached list, so a reply equal to it
	            // draws nothing new.
	            case R.id.menuRefresh:
	            	load_subforums();
	                handled = true;
	                break;
	            case R.id.menuMoreApps:
	            	String url = "http://catalog.example";
	            	Intent i = new Intent(Intent.ACTION_VIEW); 
	            	i.setData(Uri.parse(url)); 
	            	startActivity(i); 
	            	handled = true;
	        		break;
	            case R.id.menuLogin:
	                Intent myIntent = new Intent(Subforums.this, Login.class);
	                startActivity(myIntent);
	                handled = true;
	                break;
	            // Resets the same four keys as the logout gesture, but without asking and without
	            // restarting the screen; the menu changes at the next onPrepareOptionsMenu.
	            case R.id.menuLogout:
	                SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
				    SharedPreferences.Editor editor = app_preferences.edit();
				    editor.putString("logged_userid", "0");
				    editor.putString("logged_password", "0");
				    editor.putString("logged_userlevel", "0");
				    editor.putString("logged_modpower", "0");
				    editor.commit();
	                handled = true;
	                break;
	            case R.id.menuInbox:
	            	Intent inboxIntent = new Intent(Subforums.this, Mail.class);
	            	Bundle inboxBundle = new Bundle();
	        		inboxBundle.putString("shownext", "no");
	        		inboxIntent.putExtras(inboxBundle);
	            	startActivity(inboxIntent);
	                handled = true;
	                break;
	            case R.id.menuSocial:
	            	Intent socialIntent = new Intent(Subforums.this, Social.class);
	            	Bundle socialBundle = new Bundle();
	            	socialBundle.putString("shownext", "no");
	            	socialIntent.putExtras(socialBundle);
	            	startActivity(socialIntent);
	                handled = true;
	                break;
	            case R.id.menuFavorites:
	            	Intent favoritesIntent = new Intent(Subforums.this, Favorites.class);
	            	Bundle favoritesBundle = new Bundle();
	            	favoritesBundle.putString("shownext", "no");
	            	favoritesIntent.putExtras(favoritesBundle);
	            	startActivity(favoritesIntent);
	                handled = true;
	                break;
	            case R.id.menuProfile:
	            	Intent profileIntent = new Intent(Subforums.this, Edit_Profile.class);
	            	startActivity(profileIntent);
	                handled = true;
	                break;
	            case R.id.menuAdmin:
	            	Intent adminIntent = new Intent(Subforums.this, Administration.class);
	            	Bundle adminBundle = new Bundle();
	            	adminBundle.putString("shownext", "no");
	            	adminIntent.putExtras(adminBundle);
	            	startActivity(adminIntent);
	                handled = true;
	                break;
	            case R.id.menuSettings:
	                Intent settingsIntent = new Intent(Subforums.this, Settings.class);
	                Bundle settingsBundle = new Bundle();
	        		settingsBundle.putString("shownext", "no");
	        		settingsIntent.putExtras(settingsBundle);
	                startActivity(settingsIntent);
	                handled = true;
	                break;
	            // Items not handled here go to the Activity default, which decides the return
	            // value.
	            default:
	                handled = super.onOptionsItemSelected(item);
	       }
	         
	       return handled;
	    }

}
