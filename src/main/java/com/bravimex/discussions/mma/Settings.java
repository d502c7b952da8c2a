/*
 * Builds the settings menu screen. It first reads the shared "prefs" store to pick a light or dark
 * theme, the title accent colour, an optional background image with its opacity, and whether the
 * ad view is shown. It then lists menu entries from a string array resource. Tapping an entry
 * either starts another activity, opens a web page, or builds one of the Settings_Server,
 * Settings_Password or Settings_Look dialogs and calls load_settings on it. A gesture overlay
 * checks drawn shapes against a raw gesture library, and a confident "prev" or "next" match moves
 * to a neighbouring screen. A caller can hide the next arrow and turn gestures off by passing the
 * extra shownext with the value "no".
 */
package com.bravimex.discussions.mma;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobfox.sdk.MobFoxView;

import java.util.ArrayList;

public class Settings extends Activity {
	private String accent_color;
	/**
	 * Loaded in onCreate from R.raw.gestures before the listener is registered, so the listener
	 * never sees it unloaded.
	 */
	private GestureLibrary gLib;
	private static final String TAG = "com.hascode.android.gesture";

	/**
	 * Looks only at the top-ranked prediction and acts only when its score is above 1.0, so weak
	 * or unrecognised shapes do nothing.
	 */
	private android.gesture.GestureOverlayView.OnGesturePerformedListener handleGestureListener = new GestureOverlayView.OnGesturePerformedListener() {
		@Override
		public void onGesturePerformed(final GestureOverlayView gestureView, final Gesture gesture) {
			// match the gesture against the loaded library
			final ArrayList<Prediction> predictions = gLib.recognize(gesture);
			if (predictions.size() > 0) {
				final Prediction prediction = predictions.get(0);
				if (prediction.score > 1.0) {
					// Names are matched with contains, so any library entry whose name includes
					// "prev" or "next" triggers that branch. A name containing both would run both
					// branches.
					if (prediction.name.contains("prev")) {
						finish();
						Intent myIntent = new Intent(Settings.this, Administration.class);
						startActivity(myIntent);
					}
					if (prediction.name.contains("next")) {
						Intent myIntent = new Intent(Settings.this, Subforums.class);
						// Picks the target screen. If the subforum resource is "0", the target is
						// Subforums. If a subforum is set but the category is "0", the target is
						// Categories, with the app name, the subforum id and "n/a" placeholders
						// for background and icon. If both are set, the target is Subforums with
						// no extras. Example: subforum "12" and category "0" open Categories with
						// subforum_id "12".
						if (!getString(R.string.subforum).contentEquals("0")) { // A subforum is stored, this will jump straight to it
							if (getString(R.string.category).contentEquals("0")) {
								myIntent = new Intent(Settings.this, Categories.class);
								Bundle bundle = new Bundle();
								bundle.putString("subforum_name", getString(R.string.app_name));
								bundle.putString("subforum_id", getString(R.string.subforum));
								bundle.putString("background", "n/a");
								bundle.putString("icon", "n/a");
								myIntent.putExtras(bundle);
							}
						}
						startActivity(myIntent);
						finish();
					}
				}
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Mode 0 is private mode. Every value here is stored as a string, so the opacity must be
		// parsed. A stored value that is not a number throws NumberFormatException and stops the
		// screen from opening.
		SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
		Integer background_alpha = Integer.parseInt(app_preferences.getString("background_alpha", getString(R.string.background_default_opacity)) );
		accent_color = app_preferences.getString("accent_color", getString(R.string.accent_color) );
		String theme = app_preferences.getString("theme", getString(R.string.theme_default) );
		String use_background = app_preferences.getString("use_background", getString(R.string.background_default) );
		// setTheme must run before super.onCreate and setContentView or it has no effect. "0"
		// selects light, and any other value selects dark.
		if (theme.contentEquals("0")) {										// LIGHT THEME
			setTheme(android.R.style.Theme_Light_NoTitleBar); 						// Create without a title bar
		} else {																	// DARK THEME
			setTheme(android.R.style.Theme_NoTitleBar); 
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN); 								// Full Screen Mode
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings); 		// Assign the view the linear layout
		
        // Ads stay visible unless the stored value is exactly "N".
        String show_ads = app_preferences.getString("show_ads", "Y");
        if (show_ads.contentEquals("N")) { //dont show the ads
        	MobFoxView adview = (MobFoxView) findViewById(R.id.mobFoxView);
        	adview.setVisibility(View.GONE);
        }
		TextView titlebar = (TextView)findViewById(R.id.tvPageTitle);
		titlebar.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + getString(R.string.font_name)));
        titlebar.setTextColor(Color.parseColor(accent_color));
        if (use_background.contentEquals("Y")) {
        	Bitmap bmImg = BitmapFactory.decodeResource(getResources(), R.drawable.background);
        	ImageView forum_background = (ImageView) findViewById(R.id.forum_background);
        	forum_background.setImageBitmap(bmImg);
        	// ImageView.setAlpha(int) expects 0 to 255, and the stored opacity is passed through
        	// unchanged.
        	forum_background.setAlpha(background_alpha);
        }
        gLib = GestureLibraries.fromRawResource(this, R.raw.gestures);
        if (!gLib.load()) {
            Log.w(TAG, "could not load gesture library");
            finish();
        }

		final GestureOverlayView gestures = (GestureOverlayView) findViewById(R.id.gestures);
		gestures.addOnGesturePerformedListener(handleGestureListener);
		gestures.setGestureVisible(false);
		// If there are no extras or no "shownext" key, the null dereference is caught and ignored.
		// The next icon and gestures then stay enabled.
		try {
			Bundle bundle = getIntent().getExtras(); 
			String show_next = bundle.getString("shownext");
			if (show_next.contentEquals("no")) {
				ImageView nexter = (ImageView)findViewById(R.id.imNextIcon);
				nexter.setVisibility(View.GONE);
				gestures.setEnabled(false);
			}
		} catch (Exception e) {}
		
		String[] settings_items = getResources().getStringArray(R.array.settings_array);
		ListView lv = (ListView) findViewById(R.id.layoutMain);
		lv.setAdapter(new ArrayAdapter<String> (this, R.layout.settings_item, settings_items));
		lv.setTextFilterEnabled(true);
		// Entries are dispatched by their displayed text, so the string array items must match
		// these literals exactly. Each text equals at most one literal, so only one branch runs
		// per tap.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
			String the_result = (String) ((TextView) view).getText();
			if (the_result.contentEquals("Server Settings")) {
				server_settings();
			} if (the_result.contentEquals("Edit My Profile")) {
				Intent myIntent = new Intent(Settings.this, Edit_Profile.class);
				startActivity(myIntent);
			} if (the_result.contentEquals("Theme Selection")) {
				Intent myIntent = new Intent(Settings.this, ThemeSelection.class);
				startActivity(myIntent);
			} if (the_result.contentEquals("Change Password")) {
				password_changer();
			} if (the_result.contentEquals("Look and Feel")) {
				theme_changer();
			} if (the_result.contentEquals("License Agreement")) {
				Eula.showDisclaimer(Settings.this);
			} if (the_result.contentEquals("Donate")) {
				// This branch and the next two open an external page through ACTION_VIEW, leaving
				// the choice of handler app to the system.
				String url = "http://www.vendor.example/donatem.html";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			} if (the_result.contentEquals("Discussions Online")) {
				String url = "http://www.forum-portal.example";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			} if (the_result.contentEquals("Ape Market")) {
				String url = "http://market.vendor.example";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
			}
		});
	} // closes onCreate
		
	/**
	 * Each helper builds a new dialog tied to this activity, and load_settings inflates, fills and
	 * shows it. No reference is kept, so the dialog closes itself.
	 */
	private void server_settings() {
		Settings_Server settings_box = new Settings_Server(Settings.this);
		settings_box.load_settings();
	}
	
	private void	password_changer() {
		Settings_Password settings_box = new Settings_Password(Settings.this);
		settings_box.load_settings();	
	}

	private void	theme_changer() {
		Settings_Look settings_box = new Settings_Look(Settings.this);
		settings_box.load_settings();	
	}
	
} // closes the Settings class
