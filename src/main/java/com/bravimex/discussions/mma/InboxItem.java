/*
 * Shows one inbox row with a sender name, an unread count and an optional avatar, styled from the
 * saved display preferences. The constructor inflates the row layout and reads every preference
 * once. The caller then fills the public fields and calls setup_inbox_item, which colours and
 * fills the views. setup_inbox_item may also start fetch_avatar, which loads the avatar from the
 * app cache directory or downloads it from inbox_avatar. A downloaded image is then written back
 * to the cache as a JPEG.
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
import java.io.InputStream;
import java.io.OutputStream;

public class InboxItem extends LinearLayout {
	
	private AsyncTask<String, Void, String> icon_fetcher;
	private InputStream is;
	/**
	 * Written by fetch_avatar on its background thread and read in onPostExecute, so a row has one
	 * avatar bitmap at a time.
	 */
	private Bitmap bmImg;
	private ImageView ivAvatar;
    private SharedPreferences app_preferences;
    private String server_address;
    private String theme;
	private String boxes;
	private String box_opacity;
	private String box_coloring;
	private String accent_color;
	private String box_background;
	private String use_icons;
	private Integer text_size_modifier;
	
	/**
	 * The public fields below are meant to be set before setup_inbox_item runs. An unread value of
	 * exactly "0" marks the row as read; any other string, including this default, is treated as
	 * unread.
	 */
	public String inbox_unread = "X Unread";
	public String inbox_sender = "Sender";
	public String inbox_sender_color = "default";
	/**
	 * The value "n/a" means there is no avatar to fetch.
	 */
	public String inbox_avatar = "n/a";
	public String sender_id = "0";

	public InboxItem(Context context) {
		super(context);
		
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.inbox_item, this);
        
        app_preferences = getContext().getSharedPreferences("prefs", 0);
        server_address = app_preferences.getString("server_address", getContext().getString(R.string.server_location));
        theme = app_preferences.getString("theme", getContext().getString(R.string.theme_default));
		boxes = app_preferences.getString("use_boxes", getContext().getString(R.string.boxes_default));
		box_opacity = app_preferences.getString("box_opacity", getContext().getString(R.string.box_default_alpha));
		accent_color = app_preferences.getString("accent_color", getContext().getString(R.string.accent_color));
		box_coloring = app_preferences.getString("box_coloring", getContext().getString(R.string.box_coloring_default));
		box_background = app_preferences.getString("box_background", getContext().getString(R.string.box_default_color));
		use_icons = app_preferences.getString("show_icons", getContext().getString(R.string.show_icons));
		// Integer.parseInt throws NumberFormatException if the stored text_size value is not a
		// decimal integer, so construction fails in that case.
		text_size_modifier = Integer.parseInt(app_preferences.getString("text_size", getContext().getString(R.string.text_size_modifier)));
		
	}
	
	public void setup_inbox_item() {		
		TextView tvSender = (TextView)findViewById(R.id.inbox_sender);
		TextView tvUnread = (TextView)findViewById(R.id.inbox_unread);
		ivAvatar = (ImageView)findViewById(R.id.inbox_avatar);
		LinearLayout wrapper = (LinearLayout)findViewById(R.id.post_wrapper);
		View seperator = findViewById(R.id.post_seperator);
		
		if(boxes.contentEquals("Y")) {
			if(box_background.contentEquals("B")) {
				// box_opacity is a decimal alpha turned into two hex digits in front of the RGB.
				// For example "128" becomes "80", which gives "#80000000", a half-transparent
				// black.
				wrapper.setBackgroundColor(Color.parseColor("#"+String.format("%02x", Integer.parseInt(box_opacity))+"000000")); //Black Background
				tvSender.setTextColor(Color.WHITE);
				tvUnread.setTextColor(Color.WHITE);
			} else {
				wrapper.setBackgroundColor(Color.parseColor("#"+String.format("%02x", Integer.parseInt(box_opacity))+"ffffff")); //White Background
				tvSender.setTextColor(Color.BLACK);
				tvUnread.setTextColor(Color.BLACK);
			}

			// An unread row replaces the plain box with red at the same alpha. If the sender
			// colour fails to parse, the empty catch leaves the white or black text in place.
			if(!inbox_unread.contentEquals("0")) { wrapper.setBackgroundColor(Color.parseColor("#"+String.format("%02x", Integer.parseInt(box_opacity))+"ff0000"));
			if(inbox_sender_color.contains("#")) { try { tvSender.setTextColor(Color.parseColor(inbox_sender_color)); } catch (Exception e) {} }
			} //Unread Message...Color box Red
			
			// In box mode the row background already divides the rows, so the separator is hidden.
			seperator.setVisibility(GONE);
			
		} else {
			wrapper.setBackgroundColor(Color.TRANSPARENT);
			seperator.setVisibility(VISIBLE);
			
			if(theme.contentEquals("0")) { //Light Theme
				tvSender.setTextColor(Color.BLACK);
				tvUnread.setTextColor(Color.BLACK);
			} else { //Assume Dark Theme
				tvSender.setTextColor(Color.WHITE);
				tvUnread.setTextColor(Color.WHITE);
			}
			
			// Without boxes, only the count text turns red for unread rows.
			if(!inbox_unread.contentEquals("0")) { tvUnread.setTextColor(Color.RED); } //Unread Messages...Red Text
		}
		
		tvSender.setText(inbox_sender);
		tvUnread.setText(inbox_unread+" Unread Messages");
		
		// The sender colour fills the box only for read rows in box mode. For example, colour
		// "#3366cc" with opacity "200" gives "#c83366cc". In every other case the sender colour
		// goes to the name text instead.
		if(boxes.contentEquals("Y") && box_coloring.contentEquals("Y") && inbox_sender_color.contains("#") && inbox_unread.contentEquals("0")) {
			try { 
				wrapper.setBackgroundColor(Color.parseColor("#"+String.format("%02x", Integer.parseInt(box_opacity))+inbox_sender_color.replace("#", "")));
			} catch (Exception e) {} //Set Box to Sender Color
			} else { //Otherwise Color the Sender Text
			if(inbox_sender_color.contains("#")) { //If Sender has a Color..
				try { 
						tvSender.setTextColor(Color.parseColor(inbox_sender_color));
				} catch (Exception e) {} //Set Text to Color
			}
		}
		
		if(use_icons.contentEquals("Y")) {
			// With icons on but no avatar, the ImageView stays visible with whatever the layout
			// gives it.
			if(!inbox_avatar.contentEquals("n/a")) { icon_fetcher = new fetch_avatar();
			icon_fetcher.execute(); }
		} else {
			ivAvatar.setVisibility(GONE);
		}		
	}
	
	private class fetch_avatar extends AsyncTask<String, Void, String> {
		
		private BufferedInputStream buf;
		private InputStream is;
		
		@Override
		protected String doInBackground(String... params) {
			String status = "fail";
			try { //First Check if File is Cached
    			// The cache file is named from sender_id, so sender "42" maps to u42.jpg. A
    			// missing file throws, and that moves on to the download branch.
    			File f = new File(getContext().getCacheDir(), "u"+sender_id+".jpg");
    			FileInputStream fis = new FileInputStream(f);
    			buf = new BufferedInputStream(fis);
    			bmImg = BitmapFactory.decodeStream(buf);
    			buf.close();
    			status = "file";
    		} catch (Exception e) {
    			try {
    				FileDownloader filedownloader = new FileDownloader(); //Try the Webresource
        			is = filedownloader.downloadFile(inbox_avatar);
        			bmImg = BitmapFactory.decodeStream(is);
        			// The status string tells onPostExecute whether the bitmap still needs to be
        			// written to the cache.
        			status = "web";
    			} catch (Exception e2) {
    				status = "fail";
    			}
    		}
			return status;
		}
		
		@Override
		protected void onPostExecute(String status) {
			// onPostExecute runs on the UI thread, so the ImageView can be set here directly.
			if(!status.contentEquals("fail")) {
				ivAvatar.setImageBitmap(bmImg);
				if(!status.contentEquals("file")) { //If Icon Wasn't found In Cache
		        	try { 
		        		File f = new File(getContext().getCacheDir(), "u"+sender_id+".jpg");
		        		OutputStream os = new FileOutputStream(f);
		        		// Re-encodes at JPEG quality 50 under the same name, so the next row for
		        		// this sender is read from the file.
		        		bmImg.compress(Bitmap.CompressFormat.JPEG, 50, os);
		        		os.close();
		        	} catch (Exception e) { 
		        		e.printStackTrace(); 
		        		}
				}
			}
		}
	}

}
