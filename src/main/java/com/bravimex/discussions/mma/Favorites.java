/*
 * Shows the logged-in user's favorite categories as a list of tappable rows. onCreate reads theme,
 * credentials and device ids from the "prefs" preferences and builds the screen. It then draws the
 * JSON list cached under "favorites_list" at once and starts download_favorites to refresh it. A
 * response line replaces the list only when it differs from that cache, so the cache is cleared
 * first whenever a redraw must always happen: after a removal and after a reload gesture. A long
 * press records the row in clicked_favorite, which remove_favorite then sends to the server.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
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

public class Favorites extends Activity {
	private GestureLibrary gLib;
	private static final String TAG = "com.hascode.android.gesture";
	private LinearLayout main_layout;
	private GestureOverlayView gestures;
	private String server_address;
	/**
	 * Holds the most recent download task; every load_favorites call replaces it with a new
	 * instance, because an AsyncTask can only be executed once.
	 */
	private AsyncTask<String, Void, String> favorite_fetcher;
	private String accent_color;
	private String userid;
	private String password;
	/**
	 * Set by onCreateContextMenu and read by remove_favorite, so removal always acts on the row
	 * whose menu was opened last.
	 */
	private Category clicked_favorite;
	private String device_id;
	private String mac_address;
	/**
	 * Parsed from a string preference, so a non-numeric stored value makes onCreate throw a
	 * NumberFormatException.
	 */
	private Integer background_alpha;
	
	public void onCreate(Bundle savedInstanceState) {
		SharedPreferences app_preferences=getSharedPreferences("prefs", 0);

		server_address=app_preferences.getString("server_address", getString(R.string.server_location));
		userid=app_preferences.getString("logged_userid", "0");
		password=app_preferences.getString("logged_password", "0");
		mac_address=app_preferences.getString("mac_address", "n/a");
		device_id=app_preferences.getString("android_id", "n/a");
		String cached_favorites=app_preferences.getString("favorites_list", "n/a");
		background_alpha=Integer.parseInt(app_preferences.getString("background_alpha", getString(R.string.background_default_opacity)));
		
		accent_color=app_preferences.getString("accent_color", getString(R.string.accent_color));
		String theme=app_preferences.getString("theme", getString(R.string.theme_default));
		String use_background=app_preferences.getString("use_background", getString(R.string.background_default));
		
		//determine what theme we are to use***************************************************
		if(theme.contentEquals("0")){
			setTheme(android.R.style.Theme_Light_NoTitleBar);
		}
		else{
			setTheme(android.R.style.Theme_NoTitleBar);
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forums);
		
		String show_ads=app_preferences.getString("show_ads", "Y");
		// Only an exact "N" hides the ad view; a missing preference defaults to "Y", so ads stay
		// visible.
		if(show_ads.contentEquals("N")){
			AdView adview=(AdView) findViewById(R.id.adView);
			adview.setVisibility(View.GONE);
		}
		
		//setup header icons*****************************
		Bitmap bmImg = BitmapFactory.decodeResource(getResources(), R.drawable.favorites_pressed);
		ImageView topper=(ImageView) findViewById(R.id.imIcon);
		topper.setImageBitmap(bmImg);
		
		bmImg = BitmapFactory.decodeResource(getResources(), R.drawable.social_pressed);
		ImageView nexter=(ImageView) findViewById(R.id.imNextIcon);
		nexter.setImageBitmap(bmImg);
	
		//now setup title bar******************************************************
		TextView titlebar=(TextView)findViewById(R.id.tvPageTitle);
		titlebar.setText("favorites");
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/"+ getString(R.string.font_name));
        titlebar.setTypeface(font);
        titlebar.setTextColor(Color.parseColor(accent_color));
		
		//background*****************
		if(use_background.contentEquals("Y")){
			bmImg = BitmapFactory.decodeResource(getResources(), R.drawable.background);
			ImageView forum_background=(ImageView)findViewById(R.id.forum_background);
			forum_background.setImageBitmap(bmImg);
			// ImageView.setAlpha(int) takes 0 (transparent) to 255 (opaque), so the stored opacity
			// is expected in that range.
			forum_background.setAlpha(background_alpha);
		}
		
		gLib = GestureLibraries.fromRawResource(this, R.raw.gestures);
		// finish() only schedules closing the screen, so the rest of onCreate still runs even when
		// the gesture library fails to load.
		if(!gLib.load()) {
			Log.w(TAG, "could not load gesture library");
			finish();
		}		
		
		main_layout=(LinearLayout) findViewById(R.id.layoutMain);
		
		gestures=(GestureOverlayView) findViewById(R.id.gestures);
		gestures.addOnGesturePerformedListener(handleGestureListener);
		gestures.setGestureVisible(false);
		
		// When the screen is started without extras or without a "shownext" key, the resulting
		// exception is swallowed and the next icon and gestures stay enabled. Only the exact value
		// "no" disables them.
		try{
			Bundle bundle = this.getIntent().getExtras();
	        String show_next=bundle.getString("shownext");
	        if(show_next.contentEquals("no")){
	        	nexter.setVisibility(View.GONE);
	        	gestures.setEnabled(false);
	        }
		}
		catch(Exception e){
			
		}
		
		//hide bottom layout
		LinearLayout nav_layout=(LinearLayout) findViewById(R.id.llNavLayout);
		nav_layout.setVisibility(View.GONE);
		//fill with cached values*************
		if(!cached_favorites.contentEquals("n/a")){
			// Drawing the cached copy first gives the screen content while the download runs. A
			// cache that is not valid JSON is ignored and the screen stays empty until the refresh
			// arrives.
			try{
				JSONArray ja = new JSONArray(cached_favorites);
				parse_out_favorites(ja);
			}
			catch(Exception e){
				
			}
		}
		//refresh this cache*****************
		load_favorites();
	}
	
	private void load_favorites(){
		//fetch the favorites list for this user
		favorite_fetcher=new download_favorites();
		favorite_fetcher.execute();		
	}
	
	private class download_favorites extends AsyncTask<String, Void, String>
	{
		private BufferedReader in;
		/**
		 * Only the connection is opened here and its reader is kept in "in"; the lines themselves
		 * are read in onPostExecute. The result is "pass" when opening succeeded and "fail" when
		 * any exception occurred.
		 */
		protected String doInBackground(String... arg0) {
			String status="fail";
			
			try{
				// When nobody is logged in, userid is the default "0" and the query is still sent
				// with id=0.
				URL favorite_list=new URL(server_address+"/new_app_resources/fetch_favorites_new.php?sub=2000&id="+userid);
				
		    	URLConnection conn=favorite_list.openConnection();
		    	in = FileDownloader.read(conn);
		    	status="pass";
			}
			catch(Exception e){
				
			}
			
			return status;
		}
		
		protected void onPostExecute(String result){
			// On "fail", the cached list drawn in onCreate stays on screen and only a toast is
			// shown.
			if(result.contentEquals("fail")){
				Toast toast = Toast.makeText(Favorites.this, "Connection Error!", Toast.LENGTH_LONG);
				toast.show();
			}
			else{
				try {
					String line;
					while((line=in.readLine())!=null){
						//check our already stored stuff***********
						SharedPreferences app_preferences=getSharedPreferences("prefs", 0);
						String cached_favorites=app_preferences.getString("favorites_list", "n/a");
						
						//stop on an unchanged or unusable response (an empty list "[]" is shown)
						if(cached_favorites.contentEquals(line) || !line.startsWith("[")){
							break;
						}
						//add to stored*********************
				    	SharedPreferences.Editor editor = app_preferences.edit();
				    	editor.putString("favorites_list", line);
				    	editor.commit();

						JSONArray ja = new JSONArray(line);
						parse_out_favorites(ja);
					}
				}
				catch (Exception e){
					Toast toast = Toast.makeText(Favorites.this, "Connection Error!", Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}
	}
	
	/**
	 * Clears the layout first, so each call replaces the list rather than appending to it. Each
	 * array element must be an object carrying all nine keys read below; a missing key throws,
	 * which ends the loop, keeps the rows already added and appends the error text after them.
	 */
	private void parse_out_favorites(JSONArray ja){
		main_layout.removeAllViews();
		
		if (ja.length() == 0){
			TextView tvError=new TextView(this);
			tvError.setText("There were no items found on your favorites list :(");
			main_layout.addView(tvError);
		}
		else{
			try{
				
				for(int i=0; i<ja.length(); i++){
					//create a new category entry***********************
					JSONObject jo = (JSONObject) ja.get(i);
					
					// All fields are assigned before setup_category is called.
					Category fa = new Category(Favorites.this);

					fa.category_name=jo.getString("category_name");
					fa.subforum_id=jo.getString("idsubforums");
					fa.category_id=jo.getString("category");
					fa.category_lastupdate=jo.getString("last_update");
					fa.category_description=jo.getString("description");
					fa.subforum_icon=jo.getString("icon");
					fa.subforum_background=jo.getString("app_background");
					
					fa.category_background=jo.getString("cat_background");
					fa.category_icon=jo.getString("cat_icon");
					
					//add to output************
					fa.setup_category();					
					
					// Every row shares the same click listener, and registering it for a context
					// menu makes a long press open favorites_context through onCreateContextMenu.
					fa.setOnClickListener(load_category);
					
					registerForContextMenu(fa);
					
					main_layout.addView(fa);
				}
			}
			catch(Exception e){
				//we have an error!
				TextView tvError=new TextView(this);
				tvError.setText("Unable to connect to server!  Check the server address in Settings.");
				main_layout.addView(tvError);
			}
		}
	}
	
	/**
	 * Only favorites_remove is handled here; any other item goes to the default handling.
	 */
	public boolean onContextItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.favorites_remove:
	        remove_favorite();
	        return true;
	    default:
	        return super.onContextItemSelected(item);
	    }
	}
	/**
     * so we create the context menu
     */
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
    	
    	// The cast holds because this screen registers only Category rows for context menus.
    	clicked_favorite=(Category)v;
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.favorites_context, menu);
    }
    
    /**
     * Sends the endpoint followed by alternating keys and values, taken from clicked_favorite and
     * the stored credentials. A null reply is treated as failure and leaves the list unchanged.
     */
    private void remove_favorite(){
    	//remove it in the background, then reload the list**************************
    	new ServerRequest(){
    		protected void onPostExecute(String reply){
    			if(reply==null){
    				Toast toast = Toast.makeText(Favorites.this, "Error removing favorite!", Toast.LENGTH_LONG);
    				toast.show();
    				return;
    			}
    			//refresh data, an unchanged list too**************************
    			SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
    			SharedPreferences.Editor editor = app_preferences.edit();
    			// Without this removal, a server list equal to the cache would make
    			// download_favorites break before drawing, and the "Loading, please wait..." text
    			// would remain on screen.
    			editor.remove("favorites_list");
    			editor.commit();
    			main_layout.removeAllViews();
    			TextView tvError=new TextView(Favorites.this);
    			tvError.setText("Loading, please wait...");
    			main_layout.addView(tvError);

    			//refresh page
    			load_favorites();
    		}
    	}.execute(server_address+"/new_app_resources/remove_favorite.php", "sub", clicked_favorite.subforum_id, "id", userid, "cat", clicked_favorite.category_id, "d", device_id, "m", mac_address, "pw", password);
    }
	
	/**
	 * Opens Threads for the tapped row. Note that the background and icon passed on are the
	 * subforum ones, not the category ones.
	 */
	private View.OnClickListener load_category=new View.OnClickListener(){
		public void onClick(View v){
			//so we get its id and subforum id
			Category sender=(Category)v;
			
			Intent myIntent=new Intent(Favorites.this, Threads.class);
			
			Bundle bundle = new Bundle();
			bundle.putString("category_name", sender.category_name);
			bundle.putString("category_id", sender.category_id);
			bundle.putString("subforum_id", sender.subforum_id);
			bundle.putString("background", sender.subforum_background);
			bundle.putString("icon", sender.subforum_icon);
			myIntent.putExtras(bundle);
			Favorites.this.startActivity(myIntent);
		}
	};
	
	private GestureOverlayView.OnGesturePerformedListener handleGestureListener=new GestureOverlayView.OnGesturePerformedListener() {
		public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
			// Only the best prediction is used, and only when its score is above 1.0. Names are
			// matched with contains(), so a single gesture name containing several keywords would
			// run each matching branch in turn.
			ArrayList<Prediction> predictions = gLib.recognize(gesture);
			if(predictions.size() > 0) {
				Prediction prediction = predictions.get(0);
				if(prediction.score > 1.0) {
					//for reload gesture******************
					if(prediction.name.contains("reload")){
						//drop the cached copy, so that an unchanged list is drawn too
						SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
						SharedPreferences.Editor editor = app_preferences.edit();
						editor.remove("favorites_list");
						editor.commit();
						main_layout.removeAllViews();						
						TextView tvError=new TextView(Favorites.this);
						tvError.setText("Loading, please wait...");
						main_layout.addView(tvError);
						
						load_favorites();
					}
					
					if(prediction.name.contains("logout")){
						final AlertDialog.Builder builder = new AlertDialog.Builder(Favorites.this);
		    			builder.setTitle("Logout");
		    			builder.setCancelable(true);
		    			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
		    				public void onClick(DialogInterface dialog, int which1){
		    					//log user out*******************************************
		    			        SharedPreferences app_preferences=getSharedPreferences("prefs", 0);
		    			    	SharedPreferences.Editor editor = app_preferences.edit();
		    			    	
		    			    	// These are the same "0" values onCreate falls back to, so the
		    			    	// next screen behaves as logged out.
		    			    	editor.putString("logged_userid", "0");
		    			    	editor.putString("logged_password", "0");
		    			    	editor.putString("logged_userlevel", "0");
		    			    	editor.putString("logged_modpower", "0");
		    			    	
		    			    	editor.commit();
		    			    	
		    			    	//redirect user back to main tab window, or restart this screen when it runs alone
		    			    	Activity screen = getParent() != null ? getParent() : Favorites.this;
		    			    	screen.finish();
		    			        screen.startActivity(screen.getIntent());
		    			    }
		    			});
		    			builder.setNegativeButton("No", new DialogInterface.OnClickListener(){
		    				public void onClick(DialogInterface dialog, int which){
		    				}
		    			});
		    			builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
		    				public void onCancel(DialogInterface dialog){
		    				}
		    			});
		    			builder.setMessage("Are you sure you want to log out?");
		    			AlertDialog alert = builder.create();
		    			alert.show();
					}
					
					if(prediction.name.contains("prev")){
						// The "prev" branch finishes before starting Subforums and "next" starts
						// Social before finishing; either way this screen is closed.
						Favorites.this.finish();
						//switch to subforum class
						Intent myIntent = new Intent(Favorites.this, Subforums.class);
				        Favorites.this.startActivity(myIntent);
					}
					
					if(prediction.name.contains("next")){
						//switch to social class
						Intent myIntent = new Intent(Favorites.this, Social.class);
				        Favorites.this.startActivity(myIntent);
				        Favorites.this.finish();
					}
				}
			}
		}
	};

}
