/*
 * Lists the users the logged-in user follows, fetched from the server on every load with no cached
 * copy. onCreate reads the server address and user id and calls load_followers. download_followers
 * opens the connection in the background, and onPostExecute reads each JSON line and builds User
 * rows. Tapping a row opens that user's wall in Threads. A long press records selected_item and
 * offers either a message through Conversation or a delete through ServerRequest, which reloads
 * the list afterwards.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Following extends Activity {
	private GestureLibrary gLib;
	private static final String TAG = "com.hascode.android.gesture";
	private LinearLayout main_layout;
	private String server_address;
	private String userid;
	
	/**
	 * Replaced on every load because an AsyncTask instance can only be executed once.
	 */
	private AsyncTask<String, Void, String> follower_fetcher;
	
	/**
	 * Set in onCreateContextMenu and read by send_message and delete_user.
	 */
	private User selected_item;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forums);
		
		//now setup title bar******************************************************
		TextView titlebar=(TextView)findViewById(R.id.tvPageTitle);
		titlebar.setText("Following");
		
		//load stored values
		SharedPreferences app_preferences=getSharedPreferences("prefs", 0);
		server_address=app_preferences.getString("server_address", getString(R.string.server_location));
		userid=app_preferences.getString("logged_userid", "0");		
		
		gLib = GestureLibraries.fromRawResource(this, R.raw.gestures);
		if(!gLib.load()) {
			Log.w(TAG, "could not load gesture library");
			// finish() only schedules closing the screen; the setup below still runs.
			finish();
		}
		GestureOverlayView gestures=(GestureOverlayView) findViewById(R.id.gestures);
		gestures.addOnGesturePerformedListener(handleGestureListener);
		
		main_layout=(LinearLayout) findViewById(R.id.layoutMain);
		//hide bottom layout
		LinearLayout nav_layout=(LinearLayout) findViewById(R.id.llNavLayout);
		nav_layout.setVisibility(View.GONE);
		
		load_followers();
	}
	
	private void load_followers(){
		//fetch the users this user is following
		follower_fetcher=new download_followers();
		follower_fetcher.execute();		
	}
	
	private class download_followers extends AsyncTask<String, Void, String>
	{
		private BufferedReader in;
		protected String doInBackground(String... arg0) {
			String status="fail";
			try{
				URL following_list=new URL(server_address+"/new_app_resources/fetch_following.php?sub=2000&id="+userid);
				
		    	URLConnection conn=following_list.openConnection();
		    	in = FileDownloader.read(conn);
		    	status="pass";
		    	
			}
			catch(Exception e){
				
			}
			
			return status;
		}
		
		protected void onPostExecute(String result){
			// On failure, the current rows are not cleared, so the error text is appended below
			// them; repeated failures add one message each.
			if(result.contentEquals("fail")){
				TextView tvError=new TextView(Following.this);
				tvError.setText("Unable to connect to server!  Check the server address in Settings.");
				main_layout.addView(tvError);
			}
			else{
				// The old rows are cleared only after the connection opened successfully.
				main_layout.removeAllViews();
				
				try {
					String line;
					// Each line must be a complete JSON array, and the rows from every line are
					// appended in order. An empty array adds the message, and the loop below then
					// runs zero times.
					while((line=in.readLine())!=null){
						JSONArray ja = new JSONArray(line);
						
						if (ja.length() == 0){
							TextView tvError=new TextView(Following.this);
							tvError.setText("There were no categories found in this forum :( Try refreshing.");
							main_layout.addView(tvError);
						}
						
						for(int i=0; i<ja.length(); i++){
							JSONObject jo = (JSONObject) ja.get(i);
							
							//start creating the object****************************
							User us = new User(Following.this);
							
							// All four keys are required; a missing key jumps to the catch, which
							// keeps the rows already added and appends the error text.
							us.user_avatar=jo.getString("thumbnail");
							us.user_color=jo.getString("color");
							us.user_id=jo.getString("idusers");
							us.user_name=jo.getString("username");
							
							us.setup_user();
							
							us.setOnClickListener(load_profile);
							registerForContextMenu(us);
							
							main_layout.addView(us);
						}
					}
				}
				catch (Exception e){
					TextView tvError=new TextView(Following.this);
					tvError.setText("Unable to connect to server!  Check the server address in Settings.");
					main_layout.addView(tvError);
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
     * so we create the context menu
     */
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        // The cast holds because only User rows are registered for context menus here.
        selected_item=(User)v;
        
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.follow_menu, menu);
    }
	
    /**
     * and give functionality to the context menu
     */
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.follow_message:
            send_message();
            return true;
        case R.id.follow_delete:
        	delete_user();
        	return true;
        default:
            return super.onContextItemSelected(item);
        }
    }
    
    private void send_message(){
    	// Passes the chosen user's id and name to Conversation.
    	Intent myIntent=new Intent(this, Conversation.class);
    	
    	Bundle bundle = new Bundle();
		bundle.putString("id", selected_item.user_id);
		bundle.putString("name", selected_item.user_name);
		myIntent.putExtras(bundle);
		startActivity(myIntent);
    }
    
    /**
     * delete a follower
     */
    private void delete_user(){
    	// Re-reads the logged-in id at the moment of deletion rather than using the userid field
    	// read in onCreate.
    	SharedPreferences app_preferences=getSharedPreferences("prefs", 0);
    	String the_userid=app_preferences.getString("logged_userid", "0");
    	
    	//delete in the background, then refresh********************************************
    	new ServerRequest(){
    		protected void onPostExecute(String reply){
    			// A null reply only shows a toast; the list is reloaded either way.
    			if(reply==null){
    				Toast toast = Toast.makeText(Following.this, "Error removing user!", Toast.LENGTH_LONG);
    				toast.show();
    			}
    			//refresh anyway********************************************
    			load_followers();
    		}
    	}.execute(server_address+"/new_app_resources/delete_follower.php?sub=2000&id="+the_userid+"&fo="+selected_item.user_id);
    }
	
	private View.OnClickListener load_profile=new View.OnClickListener(){
		public void onClick(View v){
			User sender=(User)v;
			
			//open the user's wall
			Intent myIntent=new Intent(Following.this, Threads.class);
			
			Bundle bundle = new Bundle();
			// Builds the wall entry from the user alone. For example, user_id "42" with user_name
			// "x" gives the title "x's Wall", category_id "42" and icon "u42.jpg", with a fixed
			// subforum id and no background.
			bundle.putString("category_name", sender.user_name+"'s Wall");
			bundle.putString("category_id", sender.user_id);
			bundle.putString("subforum_id", "1000");
			bundle.putString("background", "n/a");
			bundle.putString("icon", "u"+ sender.user_id + ".jpg");
			myIntent.putExtras(bundle);
			
			Following.this.startActivity(myIntent);
		}
	};
	
	private GestureOverlayView.OnGesturePerformedListener handleGestureListener=new GestureOverlayView.OnGesturePerformedListener() {
		public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
			ArrayList<Prediction> predictions = gLib.recognize(gesture);
			if(predictions.size() > 0) {
				Prediction prediction = predictions.get(0);
				// Only the best prediction above a score of 1.0 counts, and a name containing
				// "reload" is the only action handled on this screen.
				if(prediction.score > 1.0) {
					//for reload gesture******************
					if(prediction.name.contains("reload")){
						load_followers();
					}
				}
			}
		}
	};

}
