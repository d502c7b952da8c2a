/*
 * Runs the login screen. The login and new-account buttons stay disabled until the agreement box
 * is checked. Pressing login starts login_thread, which posts the username, password, device id
 * and MAC address to the server's login.php. The first line of the reply decides what happens
 * next. A reply containing "###" is split by set_parameters into user id, level and moderator
 * power, which are stored in the "prefs" preferences before the activity closes. Any other reply
 * is shown to the user as the server's message in a dialog.
 */
package com.bravimex.discussions.mma;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;

public class Login extends Activity {
	
    private AsyncTask<String, Void, String> loginer;
    private String server_address;
    private String mac_address;
    private String device_id;
    /**
     * Holds the first line of the login reply. set_parameters reads it, so it must be set before
     * that call.
     */
    private String server_response;
	
    //Objects
    private TextView tvUsername;
    private TextView tvPassword;
    private CheckBox cbAgreement;
    private Button btnLogin;
    private Button btnNewAccount;
    private Button btnForgotPassword;
	
	/**
	 * Both buttons follow the checkbox, so unchecking it disables them again.
	 */
	private CompoundButton.OnCheckedChangeListener AgreementChangedListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked) { btnLogin.setEnabled(true); btnNewAccount.setEnabled(true);
			} else { btnLogin.setEnabled(false); btnNewAccount.setEnabled(false);
			}
		}
	};
	
    private View.OnClickListener CreateAccount = new View.OnClickListener() {
    	public void onClick(View v) {
			Intent myIntent = new Intent(Login.this, NewAccount.class);
			startActivity(myIntent);
    	}
    };
    
    private View.OnClickListener LoginListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		// An AsyncTask instance can execute only once, so each click builds a new task.
    		loginer = new login_thread();
    		loginer.execute();
    	}
    };
    
    private View.OnClickListener ForgotPassword = new View.OnClickListener() {
    	public void onClick(View v) {
			Intent myIntent = new Intent(Login.this, SendPassword.class);
			startActivity(myIntent);
    	}
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
        server_address = app_preferences.getString("server_address", getString(R.string.server_location));
        mac_address = app_preferences.getString("mac_address", "n/a"); //MacAddress for Login Check
        device_id = app_preferences.getString("android_id", "n/a"); //Android ID for Login Check
		
		setContentView(R.layout.login);
		
		FetchDeviceInfo.fetch(this);
		
		link_layouts();
	}
	
	private void link_layouts() {
		tvUsername = (TextView)findViewById(R.id.login_username);
		tvPassword = (TextView)findViewById(R.id.login_password);
		cbAgreement = (CheckBox)findViewById(R.id.login_agreement);
		btnLogin = (Button)findViewById(R.id.login_login);
		btnNewAccount = (Button)findViewById(R.id.login_new_account);
		btnForgotPassword = (Button)findViewById(R.id.login_forgot_password);
		
		// Both buttons start disabled until the agreement listener enables them.
		btnLogin.setEnabled(false);
		btnNewAccount.setEnabled(false);
		
		//Set Listeners
		cbAgreement.setOnCheckedChangeListener(AgreementChangedListener);
		btnNewAccount.setOnClickListener(CreateAccount);
		btnForgotPassword.setOnClickListener(ForgotPassword);
		btnLogin.setOnClickListener(LoginListener);
	}
	
	private void set_parameters() {
    	// Three fields are read, so the reply needs at least two delimiters. For example,
    	// "17###2###0" stores user id 17, level 2 and moderator power 0.
    	String[] userparms = server_response.split("###"); //Parses Response Delimiter
    	SharedPreferences preferences = getSharedPreferences("prefs", 0);
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putString("logged_userid", userparms[0]);
    	// Stores the trimmed text field value, the same value that was posted.
    	editor.putString("logged_password", tvPassword.getText().toString().trim());
    	editor.putString("logged_userlevel", userparms[1]);
    	editor.putString("logged_modpower", userparms[2]);
    	editor.commit();
    	// The credentials are committed before this call, so whichever screen resumes can read
    	// them.
    	finish(); //Close the Login Activity
	}
	
	private class login_thread extends AsyncTask<String, Void, String> {
		private BufferedReader in;
		
		@Override
		protected void onPreExecute() {
			// Prevents repeat submissions while a request is in flight. Every failure path and the
			// dialog's OK button re-enable the button.
			btnLogin.setEnabled(false);
		}
		
		protected String doInBackground(String... params) {
			String username = tvUsername.getText().toString().trim();
			String password = tvPassword.getText().toString().trim();
			String status = "fail";
			
			try {
				in = FileDownloader.post(server_address+"/new_app_resources/login.php", "u", username, "p", password, "d", device_id, "m", mac_address);
				// "pass" only means the post returned a reader. The reply itself is read later, in
				// onPostExecute.
				status = "pass";
			} catch (Exception e) {
				status = "fail";
			}
			return status;
		}

		@Override
		protected void onPostExecute(String fetch_status) {
			if(fetch_status.contentEquals("fail")) {
        		Toast toast = Toast.makeText(Login.this, "There was an error connecting to the server.  Please try again later.", Toast.LENGTH_LONG);
        		toast.show();
                btnLogin.setEnabled(true);
			} else {
				// An empty reply (readLine returns null) keeps this message and has no "###", so
				// it is shown in the dialog.
				server_response = "Your account has been rejected by the server with no reason given."; //Set Default Message to Use
				try { String line = in.readLine(); if (line != null) server_response = line; } catch (Exception e) { //If Unable to Read the Response, Fail
            		Toast toast = Toast.makeText(Login.this, "There was an error connecting to the server.  Please try again later.", Toast.LENGTH_LONG);
            		toast.show();
                    btnLogin.setEnabled(true);
                    return;
				}
				
				// Only the delimiter is checked here; how many fields the reply holds is not
				// checked.
				if(server_response.contains("###")) { //If Server Response Contains Response Code Delimiter, Evaluate It
					set_parameters(); //Save Login Information (Close This Activity if Login Was Successful)
            	} else { //Otherwise Show the Server's Message
            		AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
            		builder.setTitle("Login");
            		// Because the dialog cannot be cancelled, OK is the only way to close it, and
            		// OK re-enables the login button.
            		builder.setCancelable(false);
            		builder.setMessage(server_response);
            		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int id) {
            				btnLogin.setEnabled(true);
            			}
            		});
            		
            		AlertDialog alert = builder.create();
            		alert.show();
            	}
			}
		}
	}
}
