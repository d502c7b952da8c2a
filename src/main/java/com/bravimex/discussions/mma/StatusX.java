/*
 * Renders one status row. The constructor inflates the status layout into the view itself and
 * stores the display settings from "prefs". The caller then sets the public fields and calls
 * setup_post, which picks box or plain colours, fills the texts and, when icons are on, starts
 * fetch_avatar. fetch_avatar first tries the avatar cached under the app cache directory and falls
 * back to downloading status_avatar. Its onPostExecute shows the bitmap and writes downloaded ones
 * back to the cache as JPEG; bmImg carries the image from the background step to the UI step.
 */
package com.bravimex.discussions.mma;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Html;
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

public class StatusX extends LinearLayout 
{
	/**
	 * Placeholders shown only if the caller leaves a field unset before setup_post.
	 */
	public String status_author = "Author";
	public String status_body = "Post body goes here!";
	public String status_avatar = "n/a";
	public String status_author_id = "0";
	public String status_timestamp = "00-00-0000";
	public String status_color = "default";
	private Bitmap bmImg;
	private TextView tvPost;
	private ImageView ivAvatar;
	private AsyncTask<String, Void, String> icon_fetcher;
	private InputStream is;
	private SharedPreferences app_preferences;
	private String server_address;
	private String theme;
	private String boxes;
	private String box_opacity;
	private String accent_color;
	private String box_coloring;
	private String box_background;
	private String use_icons;
	private Integer text_size_modifier;

	public StatusX(final Context context)
	{
		super(context);
		LayoutInflater inflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.status, this);

		app_preferences = getContext().getSharedPreferences("prefs", 0);
		server_address =  app_preferences.getString("server_address", getContext().getString(R.string.server_location)); 
		theme = app_preferences.getString("theme", getContext().getString(R.string.theme_default));
		boxes = app_preferences.getString("use_boxes", getContext().getString(R.string.boxes_default));
		box_opacity = app_preferences.getString("box_opacity", getContext().getString(R.string.box_default_alpha));
		accent_color = app_preferences.getString("accent_color", getContext().getString(R.string.accent_color));
		box_coloring = app_preferences.getString("box_coloring", getContext().getString(R.string.box_coloring_default));
		box_background = app_preferences.getString("box_background", getContext().getString(R.string.box_default_color));
		use_icons = app_preferences.getString("show_icons", getContext().getString(R.string.show_icons));
		// parseInt throws if the stored text size is not an integer, so construction fails.
		text_size_modifier = Integer.parseInt(app_preferences.getString("text_size", getContext().getString(R.string.text_size_modifier))); 
	}

	/**
	 * Builds "u"+status_author_id+".jpg" in the cache directory and throws unless its canonical
	 * path lies inside that directory. For example, an id of "/../../a" resolves above the cache
	 * directory and is refused. Both callers catch the exception.
	 */
	private File avatar_cache_file() throws IOException
	{
		File cache_dir = getContext().getCacheDir();
		File file = new File(cache_dir, "u"+status_author_id+".jpg");
		// The added separator makes the prefix test stop at a directory boundary; without it,
		// "/data/cache" would also match "/data/cacheX/u1.jpg".
		if(!file.getCanonicalPath().startsWith(cache_dir.getCanonicalPath() + File.separator))
		{
			throw new IOException("Avatar file outside cache directory");
		}
		return file;
	}



	public void setup_post()
	{
		TextView tvAuthor = (TextView) findViewById(R.id.status_author);
		TextView tvUpdate = (TextView) findViewById(R.id.status_timestamp);
		tvPost = (TextView) findViewById(R.id.status_body);
		ivAvatar = (ImageView) findViewById(R.id.status_avatar);

		LinearLayout wrapper = (LinearLayout) findViewById(R.id.post_wrapper);
		View seperator = findViewById(R.id.post_seperator);

		if(boxes.contentEquals("Y"))
		{
			if(box_background.contentEquals("B"))
			{
				// box_opacity is parsed as decimal and printed as two hex digits for the alpha
				// byte, so "128" gives "#80000000". Values outside 0–255 do not fit two digits.
				wrapper.setBackgroundColor(Color.parseColor("#"+String.format("%02x", Integer.parseInt(box_opacity))+"000000"));
				tvAuthor.setTextColor(Color.WHITE);
				tvUpdate.setTextColor(Color.WHITE);
				tvPost.setTextColor(Color.WHITE);
			}
			else
			{
				// Any box_background other than "B" gives a white box with black text.
				wrapper.setBackgroundColor(Color.parseColor("#"+String.format("%02x", Integer.parseInt(box_opacity))+"ffffff"));
				tvAuthor.setTextColor(Color.BLACK);
				tvUpdate.setTextColor(Color.BLACK);
				tvPost.setTextColor(Color.BLACK);
			}
			seperator.setVisibility(View.GONE);
		}
		else
		{
			wrapper.setBackgroundColor(Color.TRANSPARENT);
			//make sure seperator is visible for non box views
			seperator.setVisibility(View.VISIBLE);
			//make sure we set colors properly
			if(theme.contentEquals("0")) 
			{
				tvAuthor.setTextColor(Color.BLACK);
				tvUpdate.setTextColor(Color.BLACK);
				tvPost.setTextColor(Color.BLACK);
			}
			else
			{
				tvAuthor.setTextColor(Color.WHITE);
				tvUpdate.setTextColor(Color.WHITE);
				tvPost.setTextColor(Color.WHITE);
			}
		}

		// The author's own colour tints the box only when boxes and box colouring are both "Y".
		// The "#" is removed and the opacity prefixed, so opacity "128" with "#ff0000" gives
		// "#80ff0000". A parse failure keeps the background chosen above.
		if(boxes.contentEquals("Y") && box_coloring.contentEquals("Y") && status_color.contains("#"))
		{
			try
			{
				wrapper.setBackgroundColor(Color.parseColor("#"+String.format("%02x", Integer.parseInt(box_opacity))+status_color.replace("#", "")));
			}
			catch(Exception ex)
			{
				//do nothing 
			}
		}
		else
		{
			// Otherwise a "#" colour tints only the author name; the "default" value has no "#"
			// and is ignored.
			if(status_color.contains("#"))
			{
				try
				{
					tvAuthor.setTextColor(Color.parseColor(status_color));
				}
				catch(Exception ex)
				{
					//do nothing 
				}
			}
		}



		tvAuthor.setText(status_author);
		tvUpdate.setText("@ "+status_timestamp);
		// The body is interpreted as HTML, so tags in a status are rendered rather than shown.
		tvPost.setText(Html.fromHtml(status_body));


		if(use_icons.contentEquals("Y"))
		{
			// "n/a" means there is no avatar, and the image view keeps whatever the layout gives
			// it.
			if(!status_avatar.contentEquals("n/a"))
			{
				icon_fetcher = new fetch_avatar();
				icon_fetcher.execute();
			}
		}
		else
		{
			ivAvatar.setVisibility(View.GONE); 
		}
	}

	private class fetch_avatar extends AsyncTask<String, Void, String>
	{

		private InputStream is;
		private BufferedInputStream buf;

		/**
		 * Returns "file", "web" or "fail" to tell onPostExecute where the bitmap came from.
		 */
		protected String doInBackground(String... params) 
		{
			String return_val = "fail";

			try
			{
				File file = avatar_cache_file();

				FileInputStream fis = new FileInputStream(file);

				this.buf = new BufferedInputStream(fis);

				//try to load from the cache file first . . . 
				bmImg = BitmapFactory.decodeStream(this.buf);
				this.buf.close();
				// decodeStream returns null for unreadable data. Throwing sends that case, like a
				// missing file, into the download branch.
				if(bmImg == null) throw new IOException("unreadable cache file");
				return_val = "file";

			}
			catch(Exception ex)
			{
				try
				{
					//grab it manually
					FileDownloader filedownloader = new FileDownloader();
					this.is = filedownloader.downloadFile(status_avatar);   
					bmImg = BitmapFactory.decodeStream(this.is);
					this.is.close();

					return_val = "web";
				}
				catch(Exception ex2)
				{
					//last ditch, leave the avatar as it is
					return_val = "fail";
				}
			}

			return return_val;
		}

		protected void onPostExecute(String load_source) 
		{
			// On "fail" the avatar view is left untouched.
			if(!load_source.contentEquals("fail"))
			{

				ivAvatar.setImageBitmap(bmImg);

				if(!load_source.contentEquals("file"))//if loaded online, save to file
				{
					//for now we don't care if we fail at this.
					//now we write the file to disk for future sessions.
					try
					{
						File file = avatar_cache_file();
						OutputStream os = new FileOutputStream(file);

						try
						{
							// Compressed at JPEG quality 50. The finally closes the stream even if
							// compress throws, and any failure is only printed.
							bmImg.compress(Bitmap.CompressFormat.JPEG, 50, os);
						}
						finally
						{
							os.close();
						}
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}

	}


}
