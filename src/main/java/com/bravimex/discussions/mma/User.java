/*
 * Shows a sender's name and avatar in a view inflated from the user layout. Callers set the public
 * fields, then call setup_user, which sets the name and colour and, for an avatar other than
 * "n/a", starts a background task. The task decodes a cached JPEG keyed by user_id, falling back
 * to a download from user_avatar. On the UI thread it shows the bitmap and caches downloaded ones.
 */
package com.bravimex.discussions.mma;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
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

public class User extends LinearLayout {

	/**
	 * setup_user reads these fields once, so set them before calling it.
	 */
	public String user_name = "Sender";
	public String user_color = "default";
	public String user_avatar = "n/a";
	public String user_id = "0";

	private InputStream is;
	private AsyncTask<String, Void, String> icon_fetcher;
	private Bitmap bmImg;
	private ImageView ivAvatar;
	
	public User(Context context) {
		super(context);

		LayoutInflater inflater = 
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.user, this);
 
	}
	
	public void setup_user() {
		
		TextView tvUsername = (TextView) findViewById(R.id.user_name);
		tvUsername.setText(user_name);

		ivAvatar = (ImageView) findViewById(R.id.user_avatar);
		
		// Only values with "#" are parsed, so "default" keeps the layout's colour, and a bad value
		// such as "#zz" is caught and ignored.
		if (user_color.contains("#")) {
			try {
				tvUsername.setTextColor(Color.parseColor(user_color));
			} catch (Exception e) {
				// failed to parse
			}
			
		}
		
		// "n/a" means no avatar, so no task starts and the image view keeps its layout content.
		if (!user_avatar.contentEquals("n/a")) {
			icon_fetcher = new fetch_avatar();
			icon_fetcher.execute();
		}
		
	}
	
	// Loads the avatar from the cache directory, falling back to downloading it
	private class fetch_avatar extends AsyncTask<String, Void, String> {

		private InputStream is;
		private BufferedInputStream buf;

		@Override
		protected String doInBackground(String... params) {
			try {
				
				// For user_id "42" this opens u42.jpg in the cache directory, the same name the
				// task writes after a download.
				File f = new File(getContext().getCacheDir(), "u" + user_id + ".jpg");
				InputStream inputStream = new FileInputStream(f);
				buf = new BufferedInputStream(inputStream);
				
				bmImg = BitmapFactory.decodeStream(buf);
				buf.close();
				// A null bitmap means the data could not be decoded, so it is sent to the download
				// path like a missing file.
				if (bmImg == null) throw new IOException("unreadable cache file");

				return "file";
				
			} catch (Exception e) {
				try {
						
					FileDownloader filedownloader = new FileDownloader();
					is = filedownloader.downloadFile(user_avatar);
					
					bmImg = BitmapFactory.decodeStream(is);
					is.close();
					
					return "web";

				} catch (Exception e1) {
					
				}
				
			}

			return "fail";
		}

		@Override
		protected void onPostExecute(String result) {

			
			if (result.contentEquals("fail")) {
				
			} else {
				
				ivAvatar.setImageBitmap(bmImg);

				// Cache a freshly downloaded avatar
				if (!result.contentEquals("file")) {
					
					try
					{
						 File f = new File(getContext().getCacheDir(), "u" + user_id + ".jpg");
						 OutputStream fOut = new FileOutputStream(f);
	
			             try {
			            	 // Quality 50 makes the cached copy a lossy re-encode of the
			            	 // downloaded image.
			            	 bmImg.compress(Bitmap.CompressFormat.JPEG, 50, fOut);
			             } finally {
			            	 fOut.close();
			             }
					}
					catch (Exception e)
					{
			             e.printStackTrace();
					}
				}

			}
			
		}
	}

}
