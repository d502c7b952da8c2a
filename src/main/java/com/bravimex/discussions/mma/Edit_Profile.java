/*
 * Lets a logged-in user view and edit their profile and upload a profile picture. onCreate reads
 * the server address and credentials from the "prefs" shared preferences, wires the controls in
 * setup_references, then populate_fields fetches the current profile in the background and fills
 * the form. Submitting starts data_poster, which posts the edited fields and the stored
 * credentials as a form, shows the server's reply and closes the activity. A camera or gallery
 * pick is re-encoded as JPEG into the private file "temp.jpg", whose name goes into upload_pic for
 * upload_image to read. The background tasks read the view fields, so setup_references must run
 * before any fetch or click.
 */
package com.bravimex.discussions.mma;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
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
import org.json.JSONArray;
import org.json.JSONObject;

public class Edit_Profile extends Activity {
	private RadioButton male;
	private RadioButton female;
	private DatePicker birthdate;
	private TextView title;
	private EditText tagline;
	private EditText location;
	private EditText about;
	private Button clicker;
	private Button profile_pic;
	private String server_address;
	private String user_id;
	private String mac_address;
	private String device_id;
	private String password;
	private Dialog caption_box;
	/**
	 * The two request codes only need to differ, so that onActivityResult can tell which picker
	 * returned.
	 */
	private static final int CAMERA_PIC_REQUEST = 1337;
	private static final int GALLERY_PIC_REQUEST = 1338;
	/**
	 * After a successful pick this names the private file "temp.jpg"; in the gallery branch it
	 * briefly holds the source file path instead.
	 */
	private String upload_pic;
	private AsyncTask<String, Void, String> poster;
	private AsyncTask<String, Void, String> pic_sender;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mode 0 is private mode, and the defaults "0" and "n/a" stand for values that were never
        // stored.
        SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
        server_address= app_preferences.getString("server_address", getString(R.string.server_location));
        user_id= app_preferences.getString("logged_userid", "0");
        password= app_preferences.getString("logged_password", "0");
        mac_address= app_preferences.getString("mac_address", "n/a");
        device_id= app_preferences.getString("android_id", "n/a");
        // A user id of "0" is the default when no login was stored, so the activity closes.
        if(user_id.contentEquals("0")) {
        	finish();
        }
        setContentView(R.layout.update_profile);
        // References are set before populate_fields because its onPostExecute writes into these
        // views.
        setup_references();
        populate_fields();
	}
	
	public void setup_references() {
		tagline= (EditText) findViewById(R.id.edit_profile_tagline);
		location= (EditText) findViewById(R.id.edit_profile_location);
		about= (EditText) findViewById(R.id.edit_profile_about);
		
		clicker= (Button) findViewById(R.id.edit_profile_submit);
		clicker.setOnClickListener(submit_this);
		
		profile_pic= (Button) findViewById(R.id.set_avatar);
		profile_pic.setOnClickListener(submission_options);
		
		title= (TextView) findViewById(R.id.edit_profile_username);
		
		birthdate= (DatePicker) findViewById(R.id.edit_profile_birthday);
		male= (RadioButton) findViewById(R.id.edit_profile_male);
		female= (RadioButton) findViewById(R.id.edit_profile_female);
		
		Button btnPassword= (Button) findViewById(R.id.btnChangePassword);
		btnPassword.setOnClickListener(change_password);
	}
	
	private View.OnClickListener change_password= new View.OnClickListener() {
		public void onClick(View v) {
			// Builds a Settings_Password with this activity and calls load_settings on it.
			Settings_Password settings_box= new Settings_Password(Edit_Profile.this);
			settings_box.load_settings();
		}
	};
	
	/**
	 * The chooser dialog is kept in caption_box so that onActivityResult can dismiss it once a
	 * picker returns.
	 */
	private View.OnClickListener submission_options= new View.OnClickListener() {
		public void onClick(View v) {
			caption_box= new Dialog(Edit_Profile.this);
			caption_box.setTitle("Submit Picture");
			caption_box.show();
			
			Button clicker= new Button(Edit_Profile.this);
			clicker.setText("From Camera");
			clicker.setOnClickListener(load_submission);
			
			Button clicker2= new Button(Edit_Profile.this);
			clicker2.setText("From Gallery");
			clicker2.setOnClickListener(load_gallery);
			
			LinearLayout box_layout= new LinearLayout(Edit_Profile.this);
			box_layout.setOrientation(LinearLayout.VERTICAL);
			box_layout.addView(clicker);
			box_layout.addView(clicker2);
			
			caption_box.setContentView(box_layout);
		}
	};
	
	private View.OnClickListener load_submission= new View.OnClickListener() {
		public void onClick(View v) {
			// With no output URI, the camera app returns a small bitmap in the "data" extra, which
			// the camera branch of onActivityResult reads.
			Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			Edit_Profile.this.startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST); 
		}
	};
	
	private View.OnClickListener load_gallery= new View.OnClickListener() {
		public void onClick(View v) {
		     Intent intent = new Intent();
	         intent.setType("image/*");
	         intent.setAction(Intent.ACTION_GET_CONTENT);
	         Edit_Profile.this.startActivityForResult(Intent.createChooser(intent,
	                    "Select Picture"), GALLERY_PIC_REQUEST);
		}
	};
	
	private View.OnClickListener submit_this= new View.OnClickListener() {
		public void onClick(View v) {
			Toast toast= Toast.makeText(Edit_Profile.this, "Submitting...", Toast.LENGTH_SHORT);
			toast.show();
			
			// A new task is made on each click because an AsyncTask instance can execute only
			// once.
			poster= new data_poster();
			poster.execute();
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		// The exception is swallowed so that a missing or already closed dialog does not stop the
		// result handling.
		try { caption_box.dismiss(); } catch(Exception e) {}
		if (requestCode == CAMERA_PIC_REQUEST) {
			try {
				Bitmap thumbnail = (Bitmap) data.getExtras().get("data"); 

				String fileName= "temp.jpg";
				FileOutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
				// The camera thumbnail is saved at full JPEG quality, overwriting any earlier
				// "temp.jpg".
				thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
				upload_pic= fileName;
			} catch(Exception e) {
				Toast toast= Toast.makeText(this, "Error loading image!", Toast.LENGTH_LONG);
				toast.show();
				// Returning here skips submitpic, so a failed pick never starts an upload.
				return;
			}
		}
		else if(requestCode == GALLERY_PIC_REQUEST) {
			try {
				Uri currImageURI = data.getData();
			    String[] proj={MediaStore.Images.Media.DATA};    
			    // Resolves the content URI to a file path through the MediaStore DATA column;
			    // managedQuery ties the cursor to the activity's lifecycle.
			    Cursor cursor = managedQuery(currImageURI, proj, null, null, null); 
			    int column_index= cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			    cursor.moveToFirst();
			    upload_pic= cursor.getString(column_index);
			    
				Bitmap thumbnail= BitmapFactory.decodeFile(upload_pic);
				String fileName= "temp.jpg";
				FileOutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
				// Gallery images are full-size files, so they are re-encoded at quality 40 to
				// shrink the upload, unlike the small camera thumbnail.
				thumbnail.compress(Bitmap.CompressFormat.JPEG, 40, out);
				out.close();
				upload_pic= fileName;
			} catch(Exception e) {
				Toast toast= Toast.makeText(this, "Error loading image!", Toast.LENGTH_LONG);
				toast.show();
				return;
			}
		}
		// After either branch succeeds, upload_pic names "temp.jpg" in private storage, which
		// upload_image opens.
		submitpic();
	}
	
	private void submitpic() {
		pic_sender= new upload_image();
		pic_sender.execute();
	}
	
	public void populate_fields() {
		// The profile is fetched in the background and filled in on the UI thread.
		new AsyncTask<String, Void, BufferedReader>() {
			protected BufferedReader doInBackground(String... params) {
				try {
					URL profile= new URL(server_address + "/new_app_resources/fetch_profile.php?sub=2000&id=" + user_id);
				    URLConnection conn = profile.openConnection();
				    // On any exception the task yields null, and onPostExecute then closes the
				    // activity.
				    return FileDownloader.read(conn);
				} catch(Exception e) {
					return null;
				}
			}

			// Runs on the UI thread, so it may write to the views directly.
			protected void onPostExecute(BufferedReader in) {
				if (in == null) {
					finish();
					return;
				}
				try {
				    String inputLine;
		     
			        // Each line of the reply is parsed as a JSON array of profile objects; an
			        // empty array closes the activity.
			        while ((inputLine = in.readLine()) != null)  {
			            JSONArray ja = new JSONArray(inputLine);
			            if(ja.length()==0) finish();
			            for (int i = 0; i < ja.length(); i++) {
			            	JSONObject jo = (JSONObject) ja.get(i);
		                    tagline.setText(jo.getString("tagline"));
		                    title.setText(jo.getString("username"));
		                    about.setText(jo.getString("about"));
		                    location.setText(jo.getString("location"));
                    
                    
		                    // The birthday "0000-00-00" means no date was set, so the picker falls
		                    // back to year 1990 with month index 1, because DatePicker months
		                    // count from zero.
		                    if(jo.getString("birthday").contentEquals("0000-00-00")) {
		                    	birthdate.updateDate(1990, 1, 1);
		                    }
		                    else {
			                    String[] DOB= jo.getString("birthday").split("-");
			                    // Stored months count from one, so "1985-07-04" becomes
			                    // updateDate(1985, 6, 4).
			                    birthdate.updateDate(Integer.parseInt(DOB[0]), Integer.parseInt(DOB[1])-1, Integer.parseInt(DOB[2]));
		                    }
		                    // Any gender value other than "M" checks the female button.
		                    if(jo.getString("gender").contentEquals("M")) male.setChecked(true);
		                    else female.setChecked(true);
			            }
			        }
				} catch(Exception e) {
					// A malformed reply or a missing key closes the activity rather than showing a
					// half-filled form.
					finish();
				}	     
			}
		}.execute();
	}
	
	private class data_poster extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... args) {
			HttpClient httpclient = new DefaultHttpClient();
		    HttpPost httppost = new HttpPost(server_address+"/new_app_resources/edit_profile.php");
			// This message is returned unchanged if building or sending the request throws.
			String s= "There was a problem updating your profile.  Please try again later.  Sorry :/";
		    try {
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		        // Apostrophes are removed from the tagline and the location but not from the about
		        // text.
		        nameValuePairs.add(new	BasicNameValuePair("tagline", tagline.getText().toString().replace("'", "")));
		        nameValuePairs.add(new	BasicNameValuePair("location", location.getText().toString().replace("'", "")));
		        nameValuePairs.add(new	BasicNameValuePair("about", about.getText().toString()));
		        nameValuePairs.add(new	BasicNameValuePair("id", user_id));
		        nameValuePairs.add(new	BasicNameValuePair("sub", "2000"));
		        if(male.isChecked()) nameValuePairs.add(new	BasicNameValuePair("gender", "M"));
		        else nameValuePairs.add(new	BasicNameValuePair("gender", "F"));
		        // The month gets its one back and nothing is zero-padded: July 4, 1985 is sent as
		        // "1985-7-4".
		        nameValuePairs.add(new	BasicNameValuePair("birthday", Integer.toString(birthdate.getYear()) + "-" + 
		        		                                       Integer.toString(birthdate.getMonth()+1) + "-" +
		        		                                       Integer.toString(birthdate.getDayOfMonth())));
		        
			    nameValuePairs.add(new BasicNameValuePair("d", device_id));
			    nameValuePairs.add(new BasicNameValuePair("m", mac_address));
			    nameValuePairs.add(new BasicNameValuePair("pw", password));
				    
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        HttpResponse response = httpclient.execute(httppost);
		        // An empty reply counts as success; any other text, such as a server error, is
		        // shown as it is.
		        String reply = EntityUtils.toString(response.getEntity()).trim();
		        s= reply.length() > 0 ? reply : "Profile updated!";
		    } catch (Exception e) {}
		   return s;
		}
		
		protected void onPostExecute(String result) {
			Toast toast= Toast.makeText(Edit_Profile.this, result, Toast.LENGTH_LONG);
			toast.show();
			// The activity closes after every submit, whether or not it succeeded.
			finish();
		}
	}
	
	private class upload_image extends AsyncTask<String, Void, String> {
		private Dialog error_box;
		
		/**
		 * Shows a progress dialog on the UI thread before the upload starts; onPostExecute
		 * dismisses it.
		 */
		protected void onPreExecute() {
			error_box= new Dialog(Edit_Profile.this);
			error_box.setTitle("Uploading...");
			error_box.show();
			TextView error_message= new TextView(Edit_Profile.this);
			error_message.setText("Uploading photo, please wait...");
			error_box.setContentView(error_message);
		}
		
		protected String doInBackground(String... args) {
			try {
				// Opens the private file named by upload_pic, which onActivityResult wrote just
				// before starting this task.
				FileInputStream fis= openFileInput(upload_pic);
				HttpFileUploader htfu= new HttpFileUploader("http://www.forum-site.example/uploads/profile_upload.php?id=" + user_id, "pw=" + URLEncoder.encode(password, "UTF-8"),upload_pic);	
			    // The uploader gets the open stream and a file name built from the user id.
			    htfu.doStart(fis, user_id+".jpg");
			    return "success";
			} catch(Exception e) {
				// The exception text is returned so that onPostExecute can show it in the error
				// dialog.
				String s= e.toString();
				return s;
			}
		}
		
		protected void onPostExecute(String result) {
			// The dismiss is guarded so that a dialog already gone cannot stop the result display.
			try { error_box.dismiss(); } catch(Exception e) {}
			if(result!="success") {
				error_box= new Dialog(Edit_Profile.this);
				error_box.setTitle("Error");
				error_box.show();
				TextView error_message= new TextView(Edit_Profile.this);
				error_message.setText("Unable to submit image to the server:" + result);
				error_box.setContentView(error_message);
			}
		}
	}
}
