/*
 * A forum-list row. The constructor inflates the subforum layout into this LinearLayout and reads
 * display settings from the "prefs" store. The caller then fills the public subforum_ fields, and
 * setup_subforum styles the row from those settings and shows the name. When icons are on and an
 * icon name is set, setup_subforum starts a background task. That task loads the icon from a file
 * in the app cache directory, or downloads it from the server if that fails, shows it, and writes
 * a downloaded copy back to the cache. subforum_seperator is assigned only in setup_subforum, so
 * that call must come before the field is read.
 */
package com.bravimex.discussions.mma;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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

public class Subforum extends LinearLayout
{
	
	/**
	 * Public defaults that the caller overwrites before setup_subforum; "n/a" in subforum_icon
	 * means there is no icon to fetch.
	 */
	public String subforum_name = "Subforum Name";
	public String subforum_description = "Subforum Description";
	public String subforum_category = "Default";
	public String subforum_icon = "n/a";
	public String subforum_id = "0";
	public String subforum_background = "n/a";
	
	private String boxes;
	private String box_opacity;
	private String server_address;
	private String box_coloring;
	private String box_background;
	private String accent_color;
	
	public View subforum_seperator;
	
	private String use_icons;
	private String theme;
	private SharedPreferences app_preferences;
	
	private AsyncTask<String, Void, String> icon_fetcher;
	private ImageView ivSubforumIcon;
	private Bitmap bmImg; 
		
	/**
	 * Preferences are read once here, so a row keeps the settings in force when it was built; each
	 * value falls back to a string resource when its key is missing.
	 */
	public Subforum(Context context)
	{

        super(context);

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.subforum,this);
        
        app_preferences=getContext().getSharedPreferences("prefs", 0);
		server_address = app_preferences.getString("server_address", getContext().getString(R.string.server_location));
		theme = app_preferences.getString("theme", getContext().getString(R.string.theme_default));
		boxes = app_preferences.getString("use_boxes", getContext().getString(R.string.boxes_default));
		box_opacity = app_preferences.getString("box_opacity", getContext().getString(R.string.box_default_alpha));
		accent_color = app_preferences.getString("accent_color", getContext().getString(R.string.accent_color));
		box_coloring = app_preferences.getString("box_coloring", getContext().getString(R.string.box_coloring_default));		
		box_background = app_preferences.getString("box_background", getContext().getString(R.string.box_default_color));
		use_icons = app_preferences.getString("show_icons", getContext().getString(R.string.show_icons));

	}
	
	/**
	 * Reads the subforum_ fields, so it must be called after they are set; each call with icons on
	 * and an icon name starts another icon task.
	 */
	public void setup_subforum()
	{
        
		TextView tvSubforumName = (TextView) findViewById(R.id.subforum_name);

		ivSubforumIcon = (ImageView) findViewById(R.id.subforum_icon);
		
		LinearLayout wrapper = (LinearLayout) findViewById(R.id.subforum_wrapper);
		
		subforum_seperator = findViewById(R.id.subforum_seperator);
		
		TextView tvCategoryDescription = (TextView) findViewById(R.id.subforum_description);		
		
		// Do box coloring
		if (boxes.contentEquals("Y")){
			// "B" picks a black translucent box with white text; any other value picks a white box
			// with black text.
			if (box_background.contentEquals("B")){
				// box_opacity is a decimal alpha that is written out as hex in front of the
				// colour. For example, "128" becomes "80", giving #80000000. Values of 0 to 255
				// give the two hex digits that an #AARRGGBB string needs.
				wrapper.setBackgroundColor(Color.parseColor("#" + String.format("%02x", Integer.parseInt(box_opacity)) + "000000"));
				tvSubforumName.setTextColor(Color.WHITE);
				}else{
				wrapper.setBackgroundColor(Color.parseColor("#" + String.format("%02x", Integer.parseInt(box_opacity)) + "ffffff"));
				tvSubforumName.setTextColor(Color.BLACK);
				}
			// A boxed row has no separator line; an unboxed row shows it.
			subforum_seperator.setVisibility(View.GONE);
		}else{
			wrapper.setBackgroundColor(Color.TRANSPARENT);
			subforum_seperator.setVisibility(View.VISIBLE);
			// Theme "0" is the one the list screen shows with a light system theme, so unboxed
			// text is black there and white for every other theme.
			if (theme.contentEquals("0")){
				tvSubforumName.setTextColor(Color.BLACK);
			}else{
				tvSubforumName.setTextColor(Color.WHITE);		
				}	
			}
		
		tvSubforumName.setText(subforum_name);	


		// hide the category description line
		tvCategoryDescription.setVisibility(View.GONE);
			
		// With icons on but no icon name, the image view keeps whatever the layout gives it; with
		// icons off, it is removed from the row.
		if (use_icons.contentEquals("Y")){
			if (!subforum_icon.contentEquals("n/a")){
				icon_fetcher = new fetch_subforum_icon();
				icon_fetcher.execute();
				}
		}else{
			ivSubforumIcon.setVisibility(View.GONE);
			}

	}
	
	/**
	 * Resolves subforum_icon to a file in the app cache directory. The canonical path must lie
	 * below the cache directory, so a name such as "../x" makes this throw IOException instead of
	 * returning a file.
	 */
	private File icon_cache_file() throws IOException
	{
		File cache_dir = getContext().getCacheDir();
		File file = new File(cache_dir, subforum_icon);
		if (!file.getCanonicalPath().startsWith(cache_dir.getCanonicalPath() + File.separator)){
			throw new IOException("Icon path outside cache directory");
		}
		return file;
	}
	
	/**
	 * Returns "file" when the icon was decoded from the cache, "web" when it was downloaded, or
	 * "fail". bmImg carries the bitmap from the background thread to onPostExecute.
	 */
	private class fetch_subforum_icon extends AsyncTask<String, Void, String> {
		  
		private InputStream is;
		private BufferedInputStream buf;
		   
		@Override
		  protected String doInBackground(String... params) {
			String result;
		  	try {
		  		// Any failure here, including a missing cache file the first time an icon is
		  		// needed, falls through to the download.
		  		File file = icon_cache_file();
		  		InputStream is = new FileInputStream(file);
		  		buf = new BufferedInputStream(is);
		  	    bmImg = BitmapFactory.decodeStream(buf);
		  	    buf.close();
				result = "file";
		  		}catch (Exception e) {
				try{
			    FileDownloader filedownloader = new FileDownloader();
			  	is = filedownloader.downloadFile(server_address + "/images/icons/" + subforum_icon);
			    bmImg = BitmapFactory.decodeStream(is);  
					result = "web";
		     	} catch (Exception e2) {
		     		result = "fail";
		     	}
		   		
		  		}
		
		  	return result;
		  
	  	}
	  
		
		@Override
		  protected void onPostExecute(String result) {

			// The bitmap is shown first. Only a "web" result is written back, as PNG, so the next
			// row built with this icon reads it from the cache; a failed write is only printed.
			if (!result.contentEquals("fail")){
				ivSubforumIcon.setImageBitmap(bmImg);
				if (!result.contentEquals("file")){
					try{
						File file = icon_cache_file();
						OutputStream os = new FileOutputStream(file);
						 
						try {
							bmImg.compress(Bitmap.CompressFormat.PNG, 100, os);
						} finally {
							os.close();
						}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			
		}
		
		}

	}
