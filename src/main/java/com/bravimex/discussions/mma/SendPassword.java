/*
 * Lets a user ask the server to resend their password, sending username and email from the form
 * together with the device id and MAC address saved in preferences. Pressing the button disables
 * it and starts a background task that builds a GET request and opens it through FileDownloader.
 * The resulting reader is kept in a field that the UI-thread callback reads later. On failure a
 * toast appears and the button is re-enabled; on success the first reply line is shown in a dialog
 * whose Ok button closes the activity.
 */
package com.bravimex.discussions.mma;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class SendPassword extends Activity {
	
	/**
	 * Set by doInBackground and read by onPostExecute, so it carries the reply from the worker
	 * thread to the UI thread.
	 */
	private BufferedReader in;
	private AsyncTask<String, Void, String> password_sender;
	
	private String server_response;
	private String server_address;
	private String mac_address;
	private String device_id;
	
	private TextView tvUsername;
	private TextView tvEmail;
	private Button btnSend;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// Load the server address, mac address and device id from the preferences
		SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
		// A stored address takes precedence, and the string resource is only the fallback when the
		// preference is absent.
		this.server_address = app_preferences.getString("server_address", getString(R.string.server_location)); 
		// When the preference was never stored, the literal "n/a" is sent to the server.
		mac_address = app_preferences.getString("mac_address", "n/a");
		device_id = app_preferences.getString("android_id", "n/a");
		
        setContentView(R.layout.forgot_password);
        // Must run after setContentView, because findViewById searches the layout just inflated.
        link_layouts();
    }
    
    private void link_layouts(){
    	tvUsername = (TextView)findViewById(R.id.sendpass_username);
    	tvEmail = (TextView)findViewById(R.id.sendpass_email);
    	
    	btnSend = (Button)findViewById(R.id.sendpass_send);
    	btnSend.setOnClickListener(send_password);
    }
    
    //Request a password reminder from the server
	private View.OnClickListener send_password = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// A fresh task is created on each click because an AsyncTask instance can be executed
			// only once; onPreExecute disables the button so requests do not overlap.
			password_sender = new send_password_thread();
			password_sender.execute();
		}
	};
    
    private class send_password_thread extends AsyncTask<String, Void, String>{
    	@Override
		protected void onPreExecute(){
			btnSend.setEnabled(false);
		}

		protected String doInBackground(String... params) {
			// Any exception in the try block, such as a malformed URL or a connection error,
			// leaves this "fail" value for onPostExecute.
			String result = "fail";
			String username = tvUsername.getText().toString().trim();
			String emailaddress = tvEmail.getText().toString().trim();

			try{
				//Ask the server to send the password
            	URL password_request = new URL(server_address + "/new_app_resources/forgot_password.php?u=" + URLEncoder.encode(username, "UTF-8") + "&e=" + URLEncoder.encode(emailaddress, "UTF-8") + "&d=" + URLEncoder.encode(device_id, "UTF-8")  + "&m=" + URLEncoder.encode(mac_address, "UTF-8"));
            	URLConnection conn = password_request.openConnection();
            	in = FileDownloader.read(conn);
			}catch(Exception e){
				return result;
			}
            // "pass" means the server's whole reply was read here, in the background. Its line is
            // taken later, in onPostExecute, through the shared reader.
            result = "pass";
			return result;
		}

		protected void onPostExecute(String result) {
			if (result.contentEquals("fail")) {
				Toast toast = Toast.makeText(SendPassword.this, 
											 "There was an error connecting to the server.  Please try again later.", 
											 Toast.LENGTH_LONG);
				toast.show();
				btnSend.setEnabled(true);
			}else{
				server_response = "Your account has been rejected by the server with no reason given.";
				try {
					// Only the first line of the reply becomes the dialog message.
					server_response = in.readLine();
				} catch (Exception e) {
					Toast toast = Toast.makeText(SendPassword.this,
							"There was an error connecting to the server.  Please try again later.",
							Toast.LENGTH_LONG);
					toast.show();
					btnSend.setEnabled(true);
					return;
				}

				// Let the user know what the server answered.
				AlertDialog.Builder builder = new AlertDialog.Builder(SendPassword.this);
				builder.setTitle("Password Recovery");
				// Since the dialog cannot be cancelled, Ok is its only exit, and it both
				// re-enables the button and leaves the screen.
				builder.setCancelable(false);
				builder.setMessage(server_response);
				builder.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								btnSend.setEnabled(true);
								evaluate_response();
							}
						});

				AlertDialog alert = builder.create();
				alert.show();
			}
		}
    }
    
    private void evaluate_response(){
    	// The activity closes whatever text the server returned.
    	finish();
    }
}
