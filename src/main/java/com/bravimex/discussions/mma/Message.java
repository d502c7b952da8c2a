/*
 * Draws one chat bubble. The constructor inflates the message layout and reads the logged-in id,
 * accent color and text size from "prefs". Callers then set the three public fields and call
 * setup_post, which shows either the user's half or the partner's half of the layout.
 */
package com.bravimex.discussions.mma;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Message extends LinearLayout {
	/**
	 * The defaults are shown only if setup_post runs before the caller assigns the fields.
	 */
	public String message_content = "n/a";
	public String message_time = "00-00-0000";
	public String message_sender = "0";
	private String userid;
	private String accent_color;
	private Integer text_size_modifier;

	public Message(Context context) {
		super(context);
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.message, this);
		
		// load in the thread specific settings
		SharedPreferences app_preferences = getContext().getSharedPreferences("prefs", 0); // open the preferences
		userid = app_preferences.getString("logged_userid", "0"); //username that we're logged in with
		accent_color = app_preferences.getString("accent_color", getContext().getString(R.string.accent_color)); // hex value of the accent color
		// The size is stored as a string, so a non-numeric value throws NumberFormatException and
		// the view is never built.
		text_size_modifier = Integer.parseInt(app_preferences.getString("text_size", getContext().getString(R.string.text_size_modifier))); //text size modifier
	}

	public void setup_post() {
		TextView tvMessage;
		LinearLayout llMain;
		LinearLayout llBG;
		TextView tvTime;
		ImageView ting;
		
		// If message_sender equals the logged-in id, the "user" views are used (for example,
		// userid "17" with sender "17"); otherwise the "sender" views are used.
		if (userid.contentEquals(message_sender)) {
			llMain = (LinearLayout)findViewById(R.id.message_user);
			llBG = (LinearLayout)findViewById(R.id.message_user_bg);
			tvMessage = (TextView)findViewById(R.id.message_user_text);
			tvTime = (TextView)findViewById(R.id.message_user_time);
			ting = (ImageView)findViewById(R.id.message_user_ting);
		} else {
			llMain = (LinearLayout)findViewById(R.id.message_sender);
			llBG = (LinearLayout)findViewById(R.id.message_sender_bg);
			tvMessage = (TextView)findViewById(R.id.message_sender_text);
			tvTime = (TextView)findViewById(R.id.message_sender_time);
			ting = (ImageView)findViewById(R.id.message_sender_ting);
		}

		// Only the chosen half is made visible; the other keeps whatever visibility the layout
		// gives it.
		llMain.setVisibility(View.VISIBLE);
		tvMessage.setText(message_content);
		// setTextSize with a single number treats it as sp units.
		tvMessage.setTextSize(text_size_modifier);
		// Color.parseColor throws IllegalArgumentException on a malformed accent string, so both
		// color calls depend on a valid stored value.
		llBG.setBackgroundColor(Color.parseColor(accent_color));
		tvTime.setText(message_time);
		ting.setColorFilter(Color.parseColor(accent_color));
	}

}
