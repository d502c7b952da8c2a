/*
 * A dialog that sends the old and new password to the server's change_password script on a
 * background AsyncTask. On success it replaces the stored password. load_settings reads the server
 * address and user id from "prefs", then inflates and shows the dialog. Submit starts data_poster,
 * and onPostExecute reports the outcome and closes the dialog.
 */
package com.bravimex.discussions.mma;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Settings_Password extends Dialog {
	/**
	 * This is "0" when no user id has been stored.
	 */
	private String userid;
	private String server_address;
	private AsyncTask<String, Void, String> poster;  // asynchronous task for posting the password change

	public Settings_Password(Context context) {
		super(context);
	}
	
	public void load_settings() {
		SharedPreferences app_preferences = getContext().getSharedPreferences("prefs", 0);
		server_address = app_preferences.getString("server_address", getContext().getString(R.string.server_location) );
		userid = app_preferences.getString("logged_userid", "0" );
		LinearLayout settings_layout = new LinearLayout(getContext());
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(getContext().LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.change_password, settings_layout);
		setContentView(settings_layout); 
		setTitle("Change Password");
		
		Button submitter = (Button)findViewById(R.id.change_password_submit); // submit button starts the data_poster() task
		submitter.setOnClickListener(launch_submit);
		
		show();
	}	
	
	
	/**
	 * A new task is created on every click because an AsyncTask instance can be executed only
	 * once.
	 */
	private View.OnClickListener launch_submit = new View.OnClickListener() { public void onClick(View v) {
		Toast toast = Toast.makeText(getContext(), "Submitting, please wait!", Toast.LENGTH_LONG);
		toast.show();
		poster = new data_poster(); // initiate an instance of data_poster()
		poster.execute(); 
	} };	
		
	private class data_poster extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... urls) {
			EditText oldpw = (EditText)findViewById(R.id.password_old);
			EditText newpw = (EditText)findViewById(R.id.passsword_new);
			// Surrounding whitespace is trimmed, so " abc " is sent and stored as "abc".
			String old_pw = oldpw.getText().toString().trim();
			String new_pw = newpw.getText().toString().trim();
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(server_address + "/new_app_resources/change_password.php");
			// The fallback message is returned on any exception or an empty reply. It is replaced
			// by the marker "huzzah" only after a confirmed success.
			String s = "There was a problem submitting your post.  Please try again later.  Sorry :/";
		
			try { // Add data 
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("id", userid));
				// The form sends id, a fixed sub value of "2000", pw (the old password) and new
				// (the new password).
				nameValuePairs.add(new BasicNameValuePair("sub", "2000"));
				nameValuePairs.add(new BasicNameValuePair("pw", old_pw));
				nameValuePairs.add(new BasicNameValuePair("new", new_pw));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				String reply = EntityUtils.toString(response.getEntity()).trim();
				// Success only when the trimmed body is exactly "Password changed!". Any other
				// non-empty body is returned as the error shown to the user.
				if (!reply.contentEquals("Password changed!")) { // the server refused it and says why
					return reply.length() > 0 ? reply : s;
				}
				SharedPreferences preferences = getContext().getSharedPreferences("prefs", 0);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("logged_password", new_pw);
				editor.commit(); // updates the stored password so it still works
				s = "huzzah";
			} catch (Exception e) {}
				return s;
		}
	
		protected void onPostExecute(String result) {
			// The success marker is shown as "Password changed!" and any other result is shown as
			// it stands. The dialog closes whether the change succeeded or failed.
			Toast toast = Toast.makeText(getContext(), result.contentEquals("huzzah") ? "Password changed!" : result, Toast.LENGTH_LONG);
			toast.show();
			Settings_Password.this.cancel();
		}
	} // data_poster()
}
