/*
 * A dialog that lets the user pick a light or dark theme, background on or off, and gestures on or
 * off. It pre-fills the choices from "prefs" and writes them back when Save is pressed.
 * load_settings must be called first: it inflates the layout, shows the dialog and sets the
 * radio-button fields that the save listener reads.
 */
package com.bravimex.discussions.mma;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

public class Settings_Look extends Dialog {

	/**
	 * Only the light or off button of each pair is kept. Save infers the other choice from that
	 * button being unchecked.
	 */
	private RadioButton theme_light; // theme Controls
	private RadioButton bg_off;	// bg off controls
	private RadioButton ges_off;	// gesture off controls
	
	public Settings_Look(Context context) {
		super(context);
	}
	
	public void load_settings() {
		LinearLayout settings_layout = new LinearLayout(getContext()); 
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(getContext().LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.look_and_feel, settings_layout); // inflate the look and feel layout into the dialog
		setContentView(settings_layout);         
		setTitle("Settings");
		
		theme_light = (RadioButton)findViewById(R.id.rbnLight);
		bg_off = (RadioButton)findViewById(R.id.rbnBGOff);
		ges_off = (RadioButton)findViewById(R.id.rbnTGOff);
		
		SharedPreferences app_preferences = getContext().getSharedPreferences("prefs", 0); // get the settings for the theme section
		// These defaults are used when a key was never saved. Only the light or off buttons are
		// checked here; otherwise the layout's own initial checked state is left in place.
		String theme = app_preferences.getString("theme", "1" );
		String background = app_preferences.getString("use_background", getContext().getString(R.string.background_default) );
		String gestures = app_preferences.getString("gestures", "N" );
		if (theme.contentEquals("0")) {
			theme_light.setChecked(true);
		} if (background.contentEquals("N")) {
			bg_off.setChecked(true);
		} if (gestures.contentEquals("N")) {
			ges_off.setChecked(true);
		}
		
		Button submitter = (Button)findViewById(R.id.btnSaveLook); // save button stores the selected options
		submitter.setOnClickListener(launch_submit);

		show();
		} // closes load_settings
	
	/**
	 * Maps each pair to "0"/"1" or "N"/"Y", as Settings expects, and commits them in one
	 * synchronous write before closing. Settings reads these values only in onCreate, which is why
	 * the toast asks the user to restart.
	 */
	private View.OnClickListener launch_submit = new View.OnClickListener() { public void onClick(View v) { 
		Toast toast = Toast.makeText(getContext(), "Restart app for all settings to take effect!", Toast.LENGTH_LONG);
		toast.show(); 
		SharedPreferences app_preferences = getContext().getSharedPreferences("prefs", 0);
		SharedPreferences.Editor editor = app_preferences.edit();
		// start saving values
		if (theme_light.isChecked()) {
			editor.putString("theme", "0" );
		} else {
			editor.putString("theme", "1" );
		} if (bg_off.isChecked()) {
			editor.putString("use_background", "N" );
		} else {
			editor.putString("use_background", "Y" );
		} if (ges_off.isChecked()) {
			editor.putString("gestures", "N" );
		} else {
			editor.putString("gestures", "Y" );
		} editor.commit();
		cancel(); // close the dialog box
	} }; // end submit button
 		
}
