/*
 * A dialog for editing the server base address stored in "prefs" under "server_address".
 * Settings_Password appends its script path to this value. Save stores the field, Default refills
 * it from the resource, and Cancel closes the dialog without writing.
 */
package com.bravimex.discussions.mma;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

public class Settings_Server extends Dialog {
	private EditText settings_input;
	private String server_address;
	
	public Settings_Server(Context context) {
		super(context);
	}
	
	public void load_settings() {
		SharedPreferences app_preferences = getContext().getSharedPreferences("prefs", 0);
		server_address = app_preferences.getString("server_address", getContext().getString(R.string.server_location) );
		LinearLayout settings_layout = new LinearLayout(getContext());
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(getContext().LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.settings_dialog_server, settings_layout);
		setContentView(settings_layout); 
		setTitle("Server Settings");
		settings_input = (EditText)findViewById(R.id.settings_dialog_server_address);
		settings_input.setText(server_address);
		findViewById(R.id.settings_dialog_server_save).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			// The trimmed text is committed as it stands, and an empty field stores an empty
			// string. Because the key then exists, later reads return that empty string rather
			// than the resource default.
			getContext().getSharedPreferences("prefs", 0).edit().putString("server_address", settings_input.getText().toString().trim()).commit();
			dismiss();
		} });
		findViewById(R.id.settings_dialog_server_default).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			// This only refills the field; nothing is stored until Save is pressed.
			settings_input.setText(getContext().getString(R.string.server_location));
		} });
		findViewById(R.id.settings_dialog_server_cancel).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			cancel();
		} });
		show();
	} 
}
