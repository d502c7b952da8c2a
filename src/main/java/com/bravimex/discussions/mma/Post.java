/*
 * Renders one forum post as a LinearLayout. The constructor inflates the post layout and reads
 * display preferences from "prefs" once. Callers then overwrite the public post_* fields and call
 * setup_post, which picks background and text colors from the box, theme and per-author color
 * settings, fills the text views, and may start two background jobs. The avatar job reads a JPEG
 * cached under the author id or downloads and then caches it. Tapping the attachment label
 * downloads the attached picture. Both jobs hand their bitmaps back to this view in onPostExecute,
 * on the UI thread.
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
import java.io.InputStream;
import java.io.OutputStream;

public class Post extends LinearLayout {
	private TextView tvPost;
	private TextView tvImageDownloader;
	private ImageView ivAvatar;
	private AsyncTask<String, Void, String> attached_picture_fetcher;
	private SharedPreferences app_preferences;
	private Bitmap bmImg;
	private InputStream is;
	private String server_address, theme, boxes, box_opacity, accent_color,
			box_coloring, box_background, use_icons;
	private AsyncTask<String, Void, String> icon_fetcher;
	/**
	 * Parsed once in the constructor and passed to setTextSize for the body. A non-numeric
	 * preference throws NumberFormatException during construction.
	 */
	private Integer text_size_modifier;

	/**
	 * Placeholder values that callers replace before setup_post. For the avatar, "n/a" means no
	 * avatar; for the picture, only "0" means no attachment.
	 */
	public String post_tagline = "tagline";
	public String post_author = "Author";
	public String post_body = "Post body goes here!";
	public String post_avatar = "n/a";
	public String post_id = "0";
	public String category_id = "0";
	public String subforum_id = "0";
	public String thread_id = "0";
	public String post_author_id = "0";
	public String post_author_level = "0";
	public String post_author_modfor = "0";
	public String post_timestamp = "00-00-0000";
	public String post_color = "default";
	public String post_picture = "n/a";
	public String post_parent = "0";

	private View.OnClickListener begin_image_download = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// An AsyncTask instance can execute only once, so each tap builds a new downloader.
			attached_picture_fetcher = new attached_picture_downloader();
			attached_picture_fetcher.execute();
		}
	};

	public Post(Context ctxt) {
		super(ctxt);
		LayoutInflater inflater = (LayoutInflater) ctxt
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.post, this);

		// Preferences are read only here, so a change made later does not reach a Post that
		// already exists.
		app_preferences = getContext().getSharedPreferences("prefs",
				Context.MODE_PRIVATE);
		server_address = app_preferences.getString("server_address",
				getContext().getString(R.string.server_location));
		theme = app_preferences.getString("theme",
				getContext().getString(R.string.theme_default));
		boxes = app_preferences.getString("use_boxes",
				getContext().getString(R.string.boxes_default));
		box_opacity = app_preferences.getString("box_opacity",
				getContext().getString(R.string.box_default_alpha));
		accent_color = app_preferences.getString("accent_color",
				getContext().getString(R.string.accent_color));
		box_coloring = app_preferences.getString("box_coloring",
				getContext().getString(R.string.box_coloring_default));
		box_background = app_preferences.getString("box_background",
				getContext().getString(R.string.box_default_color));
		use_icons = app_preferences.getString("show_icons",
				getContext().getString(R.string.show_icons));
		text_size_modifier = Integer.parseInt(app_preferences.getString(
				"text_size", getContext().getString(R.string.text_size_modifier)));
	}

	/**
	 * Reads the public fields as they are at call time, so they must be set first.
	 */
	public void setup_post() {

		TextView tv_tlt = (TextView) findViewById(R.id.post_author);
		TextView tv_s = (TextView) findViewById(R.id.post_tagline);
		TextView tv_d = (TextView) findViewById(R.id.post_timestamp);
		this.tvPost = (TextView) findViewById(R.id.post_body);
		this.tvImageDownloader = (TextView) findViewById(R.id.post_contains_image);
		this.ivAvatar = (ImageView) findViewById(R.id.post_avatar);
		LinearLayout ll = (LinearLayout) findViewById(R.id.post_wrapper);
		View v = findViewById(R.id.post_seperator);

		// With boxes on, the post gets a translucent black or white box with matching white or
		// black text, and the separator is hidden. Otherwise the background is transparent, the
		// separator shows, and theme "0" selects black text.
		if (boxes.contentEquals("Y")) {
			if (box_background.contentEquals("B")) {
				// box_opacity is a decimal alpha turned into hex and put before the RGB digits,
				// e.g. "200" gives "c8" and "#c8000000". Values 0 to 255 give the two hex digits
				// that parseColor needs.
				ll.setBackgroundColor(Color.parseColor("#"
						+ String.format("%02x", Integer.parseInt(box_opacity))
						+ "000000"));
				tv_tlt.setTextColor(Color.WHITE);
				tv_s.setTextColor(Color.WHITE);
				tv_d.setTextColor(Color.WHITE);
				tvPost.setTextColor(Color.WHITE);
			} else {
				ll.setBackgroundColor(Color.parseColor("#"
						+ String.format("%02x", Integer.parseInt(box_opacity))
						+ "ffffff"));
				tv_tlt.setTextColor(Color.BLACK);
				tv_s.setTextColor(Color.BLACK);
				tv_d.setTextColor(Color.BLACK);
				tvPost.setTextColor(Color.BLACK);
			}
			v.setVisibility(View.GONE);
		} else {
			ll.setBackgroundColor(Color.TRANSPARENT);
			v.setVisibility(View.VISIBLE);
			if (theme.contentEquals("0")) {
				tv_tlt.setTextColor(Color.BLACK);
				tv_s.setTextColor(Color.BLACK);
				tv_d.setTextColor(Color.BLACK);
				tvPost.setTextColor(Color.BLACK);
			} else {
				tv_tlt.setTextColor(Color.WHITE);
				tv_s.setTextColor(Color.WHITE);
				tv_d.setTextColor(Color.WHITE);
				tvPost.setTextColor(Color.WHITE);
			}
		}

		// Now color the box properly!
		// Moderators only get their color inside the subforum they moderate.

		if (boxes.contentEquals("Y") && box_coloring.contentEquals("Y")
				&& post_color.contains("#")) {
			// A moderator posting outside the subforum in post_author_modfor keeps the default
			// colors from above, through this empty branch.
			if (post_author_level.contentEquals("M")
					&& !post_author_modfor.contentEquals(subforum_id)) {

			} else {
				// The '#' is stripped and the alpha is put in front. For example, opacity "128"
				// with "#ff0000" gives "#80ff0000". An unparsable color is swallowed, leaving the
				// box color set earlier.
				try {
					ll.setBackgroundColor(Color.parseColor("#"
							+ String.format("%02x", Integer.parseInt(box_opacity))
							+ post_color.replace("#", "")));
				} catch (Exception e) {

				}
			}
		} else if (post_color.contains("#")) {
			// Without box coloring, the author color only tints the body and author name text.
			if (post_author_level.contentEquals("M")
					&& !post_author_modfor.contentEquals(subforum_id)) {

			} else {
				try {
					tvPost.setTextColor(Color.parseColor(post_color));
					tv_tlt.setTextColor(Color.parseColor(post_color));
				} catch (Exception e) {

				}
			}
		}

		// Now show the post stuff!

		tv_tlt.setText(post_author);
		tv_s.setText(post_tagline);
		tv_d.setText("Posted On: " + post_timestamp);
		// The body is treated as HTML, so tags in it are rendered, not shown as text.
		tvPost.setText(Html.fromHtml(post_body));
		tvPost.setTextSize(text_size_modifier);

		// With icons on but post_avatar "n/a", the avatar view stays visible with whatever the
		// layout gives it.
		if (use_icons.contentEquals("Y")) {
			// user icon display
			if (!post_avatar.contentEquals("n/a")) {
				icon_fetcher = new fetch_avatar();
				icon_fetcher.execute();
			}
		} else {
			ivAvatar.setVisibility(View.GONE);
		}
		// Any value other than "0", including the default "n/a", shows the red download label.
		if (!post_picture.contentEquals("0")) {
			this.tvImageDownloader.setVisibility(View.VISIBLE);
			this.tvImageDownloader.setTextColor(Color.RED);
			this.tvImageDownloader.setOnClickListener(begin_image_download);
		}

	}

	private class attached_picture_downloader extends
			AsyncTask<String, Void, String> {
		private Bitmap bmDownloaded;
		private InputStream is;

		@Override
		protected void onPreExecute() {
			tvImageDownloader.setText("[LOADING IMAGE...]");
		}

		/**
		 * inSampleSize 2 decodes at half width and height, a quarter of the pixels. The URL is
		 * built from server_address and post_picture, not from the task arguments.
		 */
		protected String doInBackground(String... urls) {
			BitmapFactory.Options bmo = new BitmapFactory.Options();
			bmo.inSampleSize = 2;
			bmo.inPurgeable = true;

			// Stays "error" if any step throws. decodeStream returning null without throwing still
			// yields "web".
			String result = "error";

			try {
				FileDownloader fd = new FileDownloader();
				this.is = fd
						.downloadFile(server_address + "/uploads/discussions/"
								+ post_picture + ".jpg");
				bmDownloaded = BitmapFactory.decodeStream(this.is, null, bmo);
				this.is.close();

				result = "web";

			} catch (Exception e) {
			}
			return result;
		}

		protected void onPostExecute(String result) {
			if (result.contentEquals("error")) {
				tvImageDownloader.setText("[Error fetching image =(]");
			} else {
				// These lookups run on the enclosing Post, not on the task.
				LinearLayout postlayout = (LinearLayout) findViewById(R.id.post_layout);
				ImageView the_image = (ImageView) findViewById(R.id.post_picture);

				the_image.setVisibility(View.VISIBLE);

				tvImageDownloader.setVisibility(View.GONE);
				// Any failure while setting or inserting the image at index 3 of post_layout is
				// swallowed, after the label has already been hidden.
				try {
					the_image.setImageBitmap(bmDownloaded);
					postlayout.addView(the_image, 3);
				} catch (Exception e) {

				}
				try{
					System.gc();
				} catch(Exception e){
					
				}
			}
		}

	}

	private class fetch_avatar extends
			AsyncTask<String, Void, String> {
		private InputStream is;
		private BufferedInputStream buf;

		/**
		 * The cache file name depends only on the author id, so every post by one author shares
		 * one cached avatar.
		 */
		protected String doInBackground(String... urls) {
			String result = "";
			try {
				File cache_file = new File(getContext().getCacheDir(), "u"
						+ post_author_id + ".jpg");
				FileInputStream fs;
				// A missing cache file throws FileNotFoundException here, which sends control to
				// the download path below.
				fs = new FileInputStream(cache_file);
				buf = new BufferedInputStream(fs);
				bmImg = BitmapFactory.decodeStream(buf);
				buf.close();
				result = "file";
			} catch (Exception e) {
				try {
					FileDownloader fd = new FileDownloader();
					is = fd.downloadFile(post_avatar);
					bmImg = BitmapFactory.decodeStream(is);
					is.close();
					result = "web";
				} catch (Exception ex) {
					result = "fail";
				}
			}
			// The result is one of "file", "web" or "fail"; onPostExecute uses it to decide
			// whether to show and cache the bitmap.
			return result;
		}

		protected void onPostExecute(String result) {
			if (!result.contentEquals("fail")) {
				ivAvatar.setImageBitmap(bmImg);
				// Only freshly downloaded avatars are written back, re-encoded as JPEG at quality
				// 50, so later reads get that recompressed copy. A write error, including one from
				// a null bitmap, is caught and only printed.
				if (!result.contentEquals("file")) {
					try {
						File cache_file = new File(getContext().getCacheDir(),
								"u" + post_author_id + ".jpg");
						OutputStream outStream = new FileOutputStream(cache_file);
						bmImg.compress(Bitmap.CompressFormat.JPEG, 50,
								outStream);
						outStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

}
