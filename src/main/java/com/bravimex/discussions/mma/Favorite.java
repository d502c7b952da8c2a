/*
 * A LinearLayout row that shows one favorite forum entry. The constructor inflates
 * R.layout.favorite into itself, sets placeholder values and reads the server address from the
 * "prefs" preferences. The caller then fills the public fields and calls setup_favorite, which
 * binds the texts, lets the category background and icon replace the subforum ones unless they are
 * "n/a", and starts fetch_subforum_icon. That task loads the icon from the app's external files
 * directory, or downloads it and caches it there as PNG.
 */
package com.bravimex.discussions.mma;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Favorite extends LinearLayout {
	/**
	 * The public fields are meant to be set by the caller before setup_favorite reads them.
	 */
	public String category_name;
	public String category_description;
	public String category_last_update;
	public String category_id;
	public String subforum_id;
	public String subforum_icon;
	public String background;
	public String cat_background;
	public String cat_icon;
	public View category_seperator;
	/**
	 * Written by the icon task in the background and read in its onPostExecute.
	 */
	private Bitmap bmImg;
	private ImageView ivSubforumIcon;
	private String server_address;
	private AsyncTask<String, Void, String> icon_fetcher;
	private TextView tvCategoryDescription;

	
	public Favorite(Context context) {
		
		super(context);
		category_name= "Favorite Name";
		category_description= "Category Description";
		category_last_update= "0000-00-00";
		category_id= "0";
		// "n/a" marks an absent icon or background; setup_favorite compares against it.
		subforum_icon= "n/a";
		subforum_id= "0";
		background= "n/a";
		cat_background= "n/a";
		cat_icon= "n/a";
		
		LayoutInflater li;
		li= (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.favorite, this);
		SharedPreferences app_preferences= getContext().getSharedPreferences("prefs", 0);
		server_address= app_preferences.getString("server_address", getContext().getString(R.string.server_location));	
		
	}

	public void setup_favorite() {
	   	 
	   	 TextView tvCategoryName = (TextView) findViewById(R.id.favorite_name);
	     tvCategoryDescription = (TextView) findViewById(R.id.favorite_description);
	     TextView tvlast_update= (TextView) findViewById(R.id.favorite_last_update);
	     category_seperator= findViewById(R.id.favorite_seperator);
	     ivSubforumIcon= (ImageView) findViewById(R.id.favorite_icon);
	     
	     tvCategoryName.setText(category_name);
	     tvCategoryDescription.setText(category_description);
	     tvlast_update.setText("Last Update: " + category_last_update);
	     
	     // A category value other than "n/a" overrides the subforum value, so the category icon
	     // wins when both are set.
	     if(!cat_background.contentEquals("n/a")) background= cat_background;
	     if(!cat_icon.contentEquals("n/a")) subforum_icon= cat_icon;
	     
	     // Without an icon name no task starts, and the ImageView keeps whatever the layout gives
	     // it.
	     if(!subforum_icon.contentEquals("n/a")) {
	    	 icon_fetcher= new fetch_subforum_icon();
	    	 icon_fetcher.execute();
	     }
	}
	
	/**
	 * Resolves subforum_icon under the external files directory and throws if the canonical path
	 * leaves that directory, so a name such as "../x.png" is rejected. If getExternalFilesDir
	 * returns null, the check is made against the working directory instead.
	 */
	private File cached_icon_file() throws IOException {
		File base= getContext().getExternalFilesDir(null);
		File file= new File(base, subforum_icon);
		String base_path= (base == null ? new File("") : base).getCanonicalPath();
		// The separator is appended so that a sibling directory sharing the prefix, such as
		// "files2" beside "files", fails the check.
		if(!file.getCanonicalPath().startsWith(base_path + File.separator)) {
			throw new IOException("Icon path is outside of the cache directory");
		}
		return file;
	}
	
	// Loads the icon from the local cache, falling back to the server; downloaded icons are cached afterwards.
	private class fetch_subforum_icon extends AsyncTask<String, Void, String> {
		  private InputStream is;
		  private BufferedInputStream buf;
		  protected String doInBackground(String... params) {
			  // The result is "file" for a cache hit, "web" for a download and "fail" when neither
			  // worked.
			  String loaded_from= "web";
			  try {
			      File file = cached_icon_file();
			      FileInputStream fis= new FileInputStream(file);
			      buf= new BufferedInputStream(fis);
			      bmImg= BitmapFactory.decodeStream(buf);
			      buf.close();
			      loaded_from= "file";
			  } catch(Exception e) {
				  try {
					  FileDownloader filedownloader= new FileDownloader();
					  is = filedownloader.downloadFile(server_address + "/images/icons/" + subforum_icon);
					  bmImg = BitmapFactory.decodeStream(is);
				  } catch(Exception e2) {
					  loaded_from= "fail"; // no icon to show or to cache
				  }
			  }
			  return loaded_from;
		  }
		  
		  protected void onPostExecute(String result) {
	          // On "fail", bmImg stays as it was (null on a first run), so the image is cleared.
	          ivSubforumIcon.setImageBitmap(bmImg);
	          // Only downloaded icons are written to the cache; icons that came from the file are
	          // not written back.
	          if(result.contentEquals("web")) {
	        	  try {
	        		  File file = cached_icon_file();
	        		  OutputStream os = new FileOutputStream(file);
	        		  bmImg.compress(Bitmap.CompressFormat.PNG, 100, os);
	        		  os.close();
	        		} catch (Exception e) {
	        		  e.printStackTrace();
	        		}
	          }
		  }
	}
}
