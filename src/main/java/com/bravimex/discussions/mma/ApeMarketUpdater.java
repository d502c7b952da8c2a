/*
 * Asks a remote server for the latest version string of an app and, when it differs from the
 * installed one, offers to open a download page. check_for_updates starts a background task whose
 * worker reads the first line of the reply. Its onPostExecute compares that line with game_version
 * on the UI thread. game_id, game_version and app_activity must be set before the call, because
 * the worker and the dialog read them.
 */
package com.bravimex.discussions.mma;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/* 
 * Checks the market server for a newer version of the app and offers a download.
 * How to use:
 * 1) Instantiate the object
 * 2) Set the game_id, game_version and app_activity fields
 * 3) Call check_for_updates()
 */

public class ApeMarketUpdater {

	/**
	 * Sent as the app parameter in both the version check and the download link.
	 */
	public String game_id;
	public String game_version;
	public Activity app_activity;
	private AsyncTask<String, Void, String> version_fetcher;
	
	/*
	 * Main driving method
	 */
	public void check_for_updates()
	{
		// A fresh task on every call, since an AsyncTask runs only once.
		version_fetcher = new download_version();
		version_fetcher.execute();
	}
	
	/*
	 * Downloads the current version from the server
	 */
	private class download_version extends AsyncTask<String, Void, String> 
	{

	    private BufferedReader in;

		protected String doInBackground(String... params) 
		{
			String line;
			try 
			{
				URL update_check = new URL("http://market.updates.example/app_resources/check_for_updates.php?app=" + game_id);
		        URLConnection conn = update_check.openConnection();
		        in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		        // Only the first line counts; an empty body gives null, which onPostExecute
		        // ignores.
		        line = in.readLine();
		        in.close();
			} 
			catch (Exception e) 
			{
				// Any failure returns the installed version, so the comparison matches and no
				// dialog appears.
				line = game_version;
			}
			return line;
		}

		protected void onPostExecute(String result) 
		{
			// The comparison is exact after trimming, so any difference prompts, older or newer:
			// "1.3" against "1.2" shows the dialog, while "1.2 " does not.
			if (result != null && !result.trim().contentEquals(game_version))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(app_activity);
				builder.setTitle("Update Available");
				
				builder.setCancelable(true);
				
				builder.setPositiveButton("Download", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) {
						Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://market.updates.example/download.php?app=" + game_id));
						app_activity.startActivity(goToMarket);
					}
				});
				
				// Declining or cancelling only closes the dialog.
				builder.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) {}
				});
				
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() 
				{
					public void onCancel(DialogInterface dialog) {}
				});
					
				builder.setMessage("There is an update available for this app!  Download?");
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
	
}
