/*
 * Requests a new account. The user fills in name, email and age, and the button starts
 * create_account_thread, which sends them with the device values from "prefs" as a GET query and
 * returns the first line of the reply. That line is shown in a dialog whose Ok button closes the
 * screen. A failed request shows a toast instead and lets the user try again.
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

import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class NewAccount extends Activity {

	private AsyncTask<String, Void, String> account_creator;

	private String server_address;
	private String mac_address;
	private String device_id;

	private TextView tvUsername;
	private TextView tvEmail;
	private TextView tvAge;
	private Button btnCreate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
		server_address = app_preferences.getString("server_address", getString(R.string.server_location));
		mac_address = app_preferences.getString("mac_address", "n/a");
		device_id = app_preferences.getString("android_id", "n/a");

		setContentView(R.layout.new_account);
		tvUsername = (TextView) findViewById(R.id.newact_username);
		tvEmail = (TextView) findViewById(R.id.newact_email);
		tvAge = (TextView) findViewById(R.id.newact_age);
		btnCreate = (Button) findViewById(R.id.newact_create);
		btnCreate.setOnClickListener(create_account);
	}

	private View.OnClickListener create_account = new View.OnClickListener() {
		public void onClick(View v) {
			account_creator = new create_account_thread();
			account_creator.execute();
		}
	};

	private class create_account_thread extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			// The button stays disabled during the request, so a second tap cannot send a
			// duplicate; it is enabled again only after a failure.
			btnCreate.setEnabled(false);
		}

		protected String doInBackground(String... params) {
			String username = tvUsername.getText().toString().trim();
			String email = tvEmail.getText().toString().trim();
			String age = tvAge.getText().toString().trim();
			try {
				// Every value is URL-encoded, so spaces or '&' in the input cannot split the
				// query.
				URL new_account = new URL(server_address + "/new_app_resources/new_account.php?u=" + URLEncoder.encode(username, "UTF-8") + "&e=" + URLEncoder.encode(email, "UTF-8") + "&a=" + URLEncoder.encode(age, "UTF-8") + "&d=" + URLEncoder.encode(device_id, "UTF-8") + "&m=" + URLEncoder.encode(mac_address, "UTF-8"));
				URLConnection conn = new_account.openConnection();
				// readLine() gives null for an empty reply, which onPostExecute handles like a
				// connection error.
				return FileDownloader.read(conn).readLine();
			} catch (Exception e) {
				return null;
			}
		}

		protected void onPostExecute(String result) {
			if (result == null) {
				Toast toast = Toast.makeText(NewAccount.this,
						"There was an error connecting to the server.  Please try again later.",
						Toast.LENGTH_LONG);
				toast.show();
				btnCreate.setEnabled(true);
				return;
			}
			// Any reply line is shown as is, whether the server accepted or refused the request.
			// The dialog cannot be dismissed without Ok, and Ok always finishes the activity, so
			// after a refusal the screen must be opened again.
			AlertDialog.Builder builder = new AlertDialog.Builder(NewAccount.this);
			builder.setTitle("New Account");
			builder.setCancelable(false);
			builder.setMessage(result);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});
			builder.create().show();
		}
	}
}
