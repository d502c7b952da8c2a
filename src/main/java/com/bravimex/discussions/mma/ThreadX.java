/*
 * Renders one thread row. The constructor inflates the thread layout into this LinearLayout and
 * reads the display settings once from the shared "prefs" file; the caller then assigns the public
 * data fields and calls setup_thread to fill the text views and apply colours. Because settings
 * are read only at construction, a row built before a preference change keeps the old look.
 * setup_thread applies colours in layers: base text and box colours, then the accent on the
 * subject, then locked and sticky styling, then an optional author colour, each later step
 * overriding earlier ones.
 */
package com.bravimex.discussions.mma;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ThreadX extends LinearLayout {

	//data elements
	public String thread_subject = "Thread Subject";
	public String thread_author = "Author";
	public String category_id = "0";
	public String subforum_id = "0";
	public String thread_id = "0";
	public String thread_lastupdate = "00-00-0000";
	public String thread_author_id = "Author ID";
	public String thread_replies = "0";
	/**
	 * The sticky and locked flags count as set only when they are exactly "1".
	 */
	public String thread_sticky = "0";
	public String thread_locked = "0";
	/**
	 * Applied only if it contains "#"; the default "default" leaves the author colour as the
	 * earlier steps set it.
	 */
	public String author_color = "default";
	
	//preferences
	private String server_address;
	private String theme;
	private String boxes;
	private String box_opacity;
	private String accent_color;
	private String box_coloring;
	private String box_background;
	private String use_icons;
	private SharedPreferences app_preferences;

	
	public ThreadX(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		// Inflating with this view as root attaches the layout's views as children, so the
		// findViewById calls in setup_thread find them.
		inflater.inflate(R.layout.thread, this);

		app_preferences = getContext().getSharedPreferences("prefs", 0);
        server_address = app_preferences.getString("server_address", getContext().getString(R.string.server_location));
        theme = app_preferences.getString("theme", getContext().getString(R.string.theme_default));
        boxes = app_preferences.getString("use_boxes", getContext().getString(R.string.boxes_default));
        // Must hold a whole number from 0 to 255; setup_thread turns it into the alpha byte of the
        // box colours.
        box_opacity = app_preferences.getString("box_opacity", getContext().getString(R.string.box_default_alpha));
        accent_color = app_preferences.getString("accent_color", getContext().getString(R.string.accent_color));
        box_coloring = app_preferences.getString("box_coloring", getContext().getString(R.string.box_coloring_default));
        box_background = app_preferences.getString("box_background", getContext().getString(R.string.box_default_color));
        use_icons = app_preferences.getString("show_icons", getContext().getString(R.string.show_icons));
	}
	/**
	 * Call after setting the public fields; the views do not change when a field is changed later,
	 * unless this is called again.
	 */
	public void setup_thread() {
		//wire up the controls
		TextView tvThreadSubject = (TextView)findViewById(R.id.thread_subject);
		TextView tvThreadAuthor = (TextView)findViewById(R.id.thread_author);
		TextView tvThreadLastUpdate = (TextView)findViewById(R.id.thread_last_post);
		TextView tvThreadReplies = (TextView)findViewById(R.id.thread_replies);
		LinearLayout wrapper = (LinearLayout)findViewById(R.id.thread_wrapper);
		View seperator = findViewById(R.id.thread_seperator);
		
		//format nicely
		if (thread_author.length() > 13) {
			// Names longer than 13 characters become their first 10 plus "...", 13 in all; e.g.
			// "LongUserName123" becomes "LongUserNa...". The field itself is overwritten, and a
			// second call leaves the 13-character result as it is.
			thread_author = thread_author.substring(0,10) + "...";
		}
		//apply the data
		tvThreadSubject.setText(Html.fromHtml(thread_subject));
		tvThreadAuthor.setText(thread_author);
		tvThreadLastUpdate.setText(thread_lastupdate);
		tvThreadReplies.setText(thread_replies+" replies");
		
		//set the color of the box backgrounds/and text colors
		if (boxes.contentEquals("Y")) {
			//if we are using colored background, fix the text colors
			//hide the ugly line
			if (box_background.contentEquals("B")) {
				// The alpha byte is box_opacity as two hex digits: "128" gives "80" and the colour
				// "#80000000", half-transparent black. A value over 255 gives three digits, which
				// parseColor rejects with IllegalArgumentException.
				wrapper.setBackgroundColor(Color.parseColor("#"+ String.format("%02x", Integer.parseInt(box_opacity)) + "000000"));
				tvThreadSubject.setTextColor(Color.WHITE);
				tvThreadAuthor.setTextColor(Color.WHITE);
				tvThreadLastUpdate.setTextColor(Color.WHITE);
				tvThreadReplies.setTextColor(Color.WHITE);
			} else {
				wrapper.setBackgroundColor(Color.parseColor("#"+ String.format("%02x", Integer.parseInt(box_opacity)) + "ffffff"));
				tvThreadSubject.setTextColor(Color.BLACK);
				tvThreadAuthor.setTextColor(Color.BLACK);
				tvThreadLastUpdate.setTextColor(Color.BLACK);
				tvThreadReplies.setTextColor(Color.BLACK);
			}
			seperator.setVisibility(View.GONE);
		} else {
			//no colored background, show the ugly line
			//fix text colors to either white or black
			wrapper.setBackgroundColor(Color.TRANSPARENT);
			seperator.setVisibility(View.VISIBLE);
			if (theme.contentEquals("0")) {
				tvThreadSubject.setTextColor(Color.BLACK);
				tvThreadAuthor.setTextColor(Color.BLACK);
				tvThreadLastUpdate.setTextColor(Color.BLACK);
				tvThreadReplies.setTextColor(Color.BLACK);
			} else {
				tvThreadSubject.setTextColor(Color.WHITE);
				tvThreadAuthor.setTextColor(Color.WHITE);
				tvThreadLastUpdate.setTextColor(Color.WHITE);
				tvThreadReplies.setTextColor(Color.WHITE);
			}
		}
		//set the title/author color and custom box colored backgrounds
		tvThreadSubject.setTextColor(Color.parseColor(accent_color));
		// Both settings must be "Y" for locked and sticky rows to get tinted boxes; otherwise only
		// the subject text changes.
		if (boxes.contentEquals("Y") && box_coloring.contentEquals("Y")) {
			//apply stickies and locked topics
			if (thread_locked.contentEquals("1")) {
				wrapper.setBackgroundColor(Color.parseColor("#"+ String.format("%02x", Integer.parseInt(box_opacity)) + "999999"));
				// The prefixed subject replaces the rendered one, and is rendered the same way.
				tvThreadSubject.setText(Html.fromHtml("LOCKED: "+thread_subject));
			}
			// Checked after the locked test, so a row that is both keeps the LOCKED prefix but
			// gets the red sticky tint.
			if (thread_sticky.contentEquals("1")) {
				wrapper.setBackgroundColor(Color.parseColor("#"+ String.format("%02x", Integer.parseInt(box_opacity)) + "ff0000"));
			}
		} else {
			//apply stickies and locked with text colors only
			if (thread_locked.contentEquals("1")) { tvThreadSubject.setTextColor(Color.GRAY); tvThreadSubject.setText(Html.fromHtml("LOCKED: "+thread_subject)); }
			// Runs after the locked check, so a row that is both locked and sticky ends with red
			// text, not gray.
			if (thread_sticky.contentEquals("1")) { tvThreadSubject.setTextColor(Color.RED); }
		}
		//set the author color, if applicable
		if (author_color.contains("#")) {
			// A colour that parseColor cannot read is ignored, leaving the author colour set
			// earlier in place.
			try {
				tvThreadAuthor.setTextColor(Color.parseColor(author_color));
			} catch (Exception x) {
				
			}
		}
	}
}
