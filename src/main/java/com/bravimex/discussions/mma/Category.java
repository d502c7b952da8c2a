/*
 * Shows one category as a row: the constructor inflates the layout and reads display settings from
 * the "prefs" store, and setup_category() then copies the public fields into the text views,
 * colours the row and, when icons are on, starts fetch_icon. The background task first looks for
 * the icon in the app's cache directory and downloads it from the server only when that read
 * fails. After a download, the UI-thread callback shows the bitmap and writes it to the cache, so
 * the next row with the same icon name finds it there. setup_category() reads the fields once, so
 * it must run after they are set.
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A row view for one category that inflates R.layout.category into itself, the twin of Subforum.
 * Callers assign the public fields and then call setup_category().
 */
public class Category extends LinearLayout
{

	/**
	 * Defaults shown until the caller assigns real values; "n/a" in the background and icon fields
	 * means none is set, and setup_category() tests for that exact text.
	 */
	public String category_name = "Category Name";
	public String category_description = "Category Description";
	public String category_lastupdate = "0000-00-00";
	public String category_lastthread = "";
	public String category_id = "0";
	public String subforum_id = "0";
	public String category_background = "n/a";
	public String subforum_background = "n/a";
	public String category_icon = "n/a";
	public String subforum_icon = "n/a";

	private String server_address;
	private String theme;
	private String boxes;
	private String box_opacity;
	private String box_background;
	private String use_icons;

	/**
	 * These are shared between setup_category(), the background task and its callback: icon names
	 * the file to load, and bmImg carries the decoded bitmap from the worker thread to
	 * onPostExecute.
	 */
	private String icon;
	private ImageView ivIcon;
	private Bitmap bmImg;

	public Category(Context context)
	{
		super(context);

		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.category, this);

		// Each setting falls back to a string resource when its key is absent, so a fresh install
		// uses the resource values.
		SharedPreferences app_preferences = getContext().getSharedPreferences("prefs", 0);
		server_address = app_preferences.getString("server_address", getContext().getString(R.string.server_location));
		theme = app_preferences.getString("theme", getContext().getString(R.string.theme_default));
		boxes = app_preferences.getString("use_boxes", getContext().getString(R.string.boxes_default));
		box_opacity = app_preferences.getString("box_opacity", getContext().getString(R.string.box_default_alpha));
		box_background = app_preferences.getString("box_background", getContext().getString(R.string.box_default_color));
		use_icons = app_preferences.getString("show_icons", getContext().getString(R.string.show_icons));
	}

	public void setup_category()
	{
		TextView[] texts = {
			(TextView) findViewById(R.id.category_name),
			(TextView) findViewById(R.id.category_description),
			(TextView) findViewById(R.id.category_last_thread),
			(TextView) findViewById(R.id.category_last_update) };
		ivIcon = (ImageView) findViewById(R.id.favorite_icon);

		texts[0].setText(category_name);
		texts[1].setText(category_description);
		texts[2].setText(Html.fromHtml(category_lastthread));
		// An empty last-thread text hides its view, so the row does not keep a blank line.
		if (category_lastthread.length() == 0) texts[2].setVisibility(View.GONE);
		texts[3].setText("Last Update: " + category_lastupdate);

		// The row has no wrapper or separator, so the box colour goes on the row itself.
		int text_color;
		if (boxes.contentEquals("Y")) {
			if (box_background.contentEquals("B")) {
				// box_opacity is the alpha as a decimal from 0 to 255, written as two hex digits
				// before the colour; for example "128" gives "#80000000", half-transparent black.
				// A value above 255 gives three digits, and parseColor rejects the string.
				setBackgroundColor(Color.parseColor("#" + String.format("%02x", Integer.parseInt(box_opacity)) + "000000"));
				text_color = Color.WHITE;
			} else {
				setBackgroundColor(Color.parseColor("#" + String.format("%02x", Integer.parseInt(box_opacity)) + "ffffff"));
				text_color = Color.BLACK;
			}
		} else {
			setBackgroundColor(Color.TRANSPARENT);
			// Without boxes the text colour follows the theme: "0" gives black text, any other
			// value white.
			text_color = theme.contentEquals("0") ? Color.BLACK : Color.WHITE;
		}
		for (TextView tv : texts) tv.setTextColor(text_color);

		// A category's own background and icon, where it has them, take the place of the subforum's.
		if (!category_background.contentEquals("n/a")) subforum_background = category_background;
		if (!category_icon.contentEquals("n/a")) subforum_icon = category_icon;

		if (use_icons.contentEquals("Y")) {
			icon = subforum_icon;
			// The task starts only for a real icon name, so "n/a" never reaches the cache or the
			// server.
			if (!icon.contentEquals("n/a")) new fetch_icon().execute();
		} else {
			ivIcon.setVisibility(View.GONE);
		}
	}

	// The icon's file in the cache directory; a name that leads outside it throws.
	private File icon_cache_file() throws IOException
	{
		File cache_dir = getContext().getCacheDir();
		File file = new File(cache_dir, icon);
		// Both paths are made canonical, which resolves ".." and links. The separator is added to
		// the prefix so that a sibling directory such as "cache2" does not pass as "cache".
		if (!file.getCanonicalPath().startsWith(cache_dir.getCanonicalPath() + File.separator)) {
			throw new IOException("Icon path outside cache directory");
		}
		return file;
	}

	// Reads the cached icon, else downloads it; returns "file", "web" or "fail".
	private class fetch_icon extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				// Any failure here, whether a missing file or a name rejected by
				// icon_cache_file(), falls through to the download.
				FileInputStream fis = new FileInputStream(icon_cache_file());
				bmImg = BitmapFactory.decodeStream(fis);
				fis.close();
				return "file";
			} catch (Exception e) {
				try {
					// downloadFile throws rather than returning null, so a failed download lands
					// in the inner catch and yields "fail".
					bmImg = BitmapFactory.decodeStream(new FileDownloader().downloadFile(server_address + "/images/icons/" + icon));
					return "web";
				} catch (Exception e2) {
					return "fail";
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.contentEquals("fail")) return;
			ivIcon.setImageBitmap(bmImg);
			// Only a downloaded icon is written back; one read from the cache is not rewritten. A
			// write failure is printed, and the icon still shows.
			if (result.contentEquals("web")) {
				try {
					OutputStream os = new FileOutputStream(icon_cache_file());
					bmImg.compress(Bitmap.CompressFormat.PNG, 100, os);
					os.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
