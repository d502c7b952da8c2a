/*
 * Asks the server whether the logged-in user has ads removed and stores the answer as show_ads in
 * the given preferences. The value is "N" when the reply's first line trims to "1", and "Y"
 * otherwise, including on any failure. The caller must set app_preferences and server_address
 * before check_for_noads, which reads logged_userid and starts the request in the background.
 */
package com.bravimex.discussions.mma;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class SubscriptionChecker {
	
	public String server_address;
	public SharedPreferences app_preferences;
	private String userid;
	private AsyncTask<String, Void, String> info_fetcher;
	
	public void check_for_noads()
	{
		userid = app_preferences.getString("logged_userid", "0");
		info_fetcher = new download_info();
		info_fetcher.execute();
		
	}
	
	private class download_info extends AsyncTask<String, Void, String> {
		  
		private BufferedReader in;
		  
	  @Override
	  protected String doInBackground(String... params) {
		  // readLine gives null for an empty reply, and a failed request leaves "0"; both end as
		  // "Y" below. Example: a reply of " 1 " trims to "1" and gives "N".
		  String result = "0";
		  try{
		  // ask the server whether this user has ads removed
		  URL noads_check = new URL(server_address + "/new_app_resources/check_noads.php?id=" + userid);
		  // Open an a connection to the URL
		  URLConnection conn = noads_check.openConnection();
		  // Grab the response
		  in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		  result = in.readLine();
		  }catch(Exception e){
		  }
	    return result;
	  }
	  
	  @Override
	  protected void onPostExecute (String result){
		  
		SharedPreferences.Editor editor = app_preferences.edit();
		
		if (result != null && result.trim().contentEquals("1")){
			editor.putString("show_ads", "N");
		}else{
			editor.putString("show_ads", "Y");
		}
		editor.commit();

	  }
	}
	
	
}
