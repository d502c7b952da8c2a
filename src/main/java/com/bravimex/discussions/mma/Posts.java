/*
 * Shows one page of a forum thread as a column of Post views. Each page comes from the configured
 * server in the background, and its JSON text is cached in shared preferences under the page
 * number and thread id, so a cached copy appears at once and the network answer replaces it.
 * onCreate reads preferences and the launching extras, starts the optional background and icon
 * downloads, then calls load_posts and load_pagecount. The page-count answer sets total_pages and
 * reveals the navigation bar through handle_nav. Buttons, gestures and the compose result all
 * change page_number, the shared state every download reads, and then call load_posts.
 */
package com.bravimex.discussions.mma;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The download tasks below are inner classes, so on completion they read and write this activity's
 * fields and views directly on the UI thread.
 */
public class Posts extends Activity
{        
   	/**
   	 * Request code that start_post, edit_post and quote_post pass to startActivityForResult;
   	 * onActivityResult matches it to jump to the last page and reload.
   	 */
   	static final int POST_RESPONSE = 1;  
   	
   	/**
   	 * Loaded from a raw resource in onCreate; the gesture listener matches drawn gestures against
   	 * it.
   	 */
   	private GestureLibrary gLib;
    private static final String TAG = "com.hascode.android.gesture";

   	/**
   	 * The post whose context menu was opened most recently. It is set in onCreateContextMenu and
   	 * read by every menu action, so an action always targets the last long-pressed post.
   	 */
   	private Post selected_post;
   	
   	/**
   	 * Each field keeps only the most recently started task of its kind; starting a new task
   	 * overwrites the earlier reference.
   	 */
   	private AsyncTask<String, Void, String> post_fetcher;
   	private AsyncTask<String, Void, String> pagecount_loader;
   	private AsyncTask<String, Void, String> background_downloader;
   	private AsyncTask<String, Void, String> icon_fetcher;

   	/**
   	 * The first five values come from shared preferences in onCreate; subforum_id through
   	 * subforum_icon come from the launching intent's extras.
   	 */
   	private String server_address;
   	private String userid;
   	private String subforum_id;
   	private String category_id;
   	private String thread_id;
   	private String theme;
   	private String background;
   	private String accent_color;
   	private Integer background_alpha;
   	private String subforum_icon;
   	
   	/**
   	 * "1" marks a locked thread: onCreate shows a toast for it and start_post refuses to open the
   	 * composer.
   	 */
   	private String lock;
   	
   	/**
   	 * Counts every post added by parse_out_posts on any page and is never reset here.
   	 * download_posts retries automatically only while it is still 0.
   	 */
   	private int loaded_post_count = 0;
   	/**
   	 * Caps automatic retries: refresh runs when the count reaches 1 and 2, but not at 3.
   	 */
   	private int retry_count = 0;
   	private LinearLayout main_layout;
   	
   	/**
   	 * Both are 1-based and start at 1 in onCreate. total_pages is replaced by the server's answer,
   	 * and the navigation methods keep page_number between 1 and total_pages.
   	 */
   	private Integer total_pages;
   	private Integer page_number;
   	
   	private ImageView ivFirst;
	private ImageView ivPrevious;
	private ImageView ivNext;
	private ImageView ivLast;
   	
   	/**
   	 * The four page-button listeners only forward to the navigation methods, so the buttons and
   	 * gestures share one code path.
   	 */
   	private View.OnClickListener load_first_page = new View.OnClickListener() {
		public void onClick(View v)
		{
			first_page();
		}
	};
	
   	private View.OnClickListener load_previous_page = new View.OnClickListener() {
		public void onClick(View v)
		{
			prev_page();
		}
	};

	private View.OnClickListener load_next_page = new View.OnClickListener() {
		public void onClick(View v)
		{
			next_page();
		}
	};
	
   	private View.OnClickListener load_last_page = new View.OnClickListener() {
		public void onClick(View v)
		{
			last_page();
		}
	};
   	
    /**
     * Only the best prediction is used, and only when its score exceeds 1.0. Names are tested by
     * substring in independent ifs, so a name that contains several keywords runs each matching
     * action in the order written.
     */
    private GestureOverlayView.OnGesturePerformedListener handleGestureListener = new GestureOverlayView.OnGesturePerformedListener() {
        public void onGesturePerformed(GestureOverlayView gestureView,
                Gesture gesture) {
            // recognize returns its predictions ordered best first, which is why index 0 is taken
            // as the match.
            ArrayList<Prediction> predictions = gLib.recognize(gesture);
            if (predictions.size() > 0) {
                Prediction prediction = predictions.get(0);    
                if (prediction.score > 1.0) {  
                	if (prediction.name.contains("reload")) {    
                		refresh();
                	}
                	if (prediction.name.contains("new")) {    
                		start_post();
                	}
                	// Logging out asks for confirmation first; nothing changes until "Yes" is
                	// pressed.
                	if (prediction.name.contains("logout"))
                	{        						   					    			
	   					AlertDialog.Builder  builder = new AlertDialog.Builder(Posts.this);
		   				builder.setTitle("Logout");
		   				builder.setCancelable(true);
		   				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		   					public void onClick(DialogInterface dialog, int which) {
		   					// Writes "0" into every stored credential field; each login check in
		   					// this activity treats "0" as logged out.
		   					SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
		     				SharedPreferences.Editor editor = app_preferences.edit();	      				
		     				editor.putString("logged_userid", "0");
		     				editor.putString("logged_password", "0");
		     				editor.putString("logged_userlevel", "0");
		     				editor.putString("logged_modpower", "0");
		     				editor.commit();
		     				
		     	   			// Finishes and restarts this activity with its own intent and extras,
		     	   			// so the same thread is rebuilt in the logged-out state.
		     	   			Posts.this.finish();
	   						Posts.this.startActivity(Posts.this.getIntent());
		   				}});
		   				// "No" and a cancel both just dismiss the dialog, with no other effect.
		   				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
		   					public void onClick(DialogInterface dialog, int which) {}});
	
		   				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
		   					public void onCancel(DialogInterface dialog) {}});	
		
		   				builder.setMessage("Are you sure you want to log out?");	
		   				AlertDialog dialog = builder.create();

		   				dialog.show();
                	} 
                	if (prediction.name.contains("next")) {
                		next_page();
                	}
                	if (prediction.name.contains("prev")) {
                		prev_page();
                	}
                }
            }
        }
    };

	
	/**
	 * Only Post views receive this listener, in parse_out_posts, so the cast always holds. It
	 * opens Threads as the author's wall: subforum "1000", category id equal to the author id, and
	 * icon "u"+id+".jpg", so author id 42 gives icon "u42.jpg".
	 */
	private View.OnClickListener load_profile = new View.OnClickListener() {
		public void onClick(View v)
		{
			Post sender = (Post) v;
			
		  	 Intent myIntent = new Intent(Posts.this, Threads.class);			  	       		  	
		  	 Bundle bundle = new Bundle();
		      
			    // Add data to the Intent
		  	bundle.putString("category_name", sender.post_author + "'s Wall");
		  	bundle.putString("category_id", sender.post_author_id);		
		  	bundle.putString("subforum_id", "1000");	
		  	bundle.putString("background", "n/a");
		  	bundle.putString("icon", "u" + sender.post_author_id + ".jpg");
		  	
		      	// We start the new Activity passing it our Intent
		  	myIntent.putExtras(bundle);
	    		startActivity(myIntent);
				}		
			};
			    
	   /** Called when the activity is first created. */
	   @Override
    public void onCreate(Bundle savedInstanceState) {
		   
    	   		// Preferences are read before super.onCreate because setTheme has to be applied
    	   		// before the content view is inflated.
    	   		SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
		   		server_address = app_preferences.getString("server_address", getString(R.string.server_location));
		   		userid = app_preferences.getString("logged_userid", "0");
	   			String use_gestures = app_preferences.getString("gestures", "N");
	   			theme = app_preferences.getString("theme", getString(R.string.theme_default));
	   			String use_background = app_preferences.getString("use_background", getString(R.string.background_default));
	   			// The opacity is stored as text, so a non-numeric stored value makes parseInt
	   			// throw out of onCreate.
	   			background_alpha = Integer.parseInt(app_preferences.getString("background_alpha", getString(R.string.background_default_opacity)));
	   			accent_color = app_preferences.getString("accent_color", getString(R.string.accent_color));
		       
	   			// Theme "0" selects the light theme; handle_nav tests the same value to choose the
	   			// "blk" icon set.
	   			if (theme.contentEquals("0"))
	   			{
	   				setTheme(android.R.style.Theme_Light_NoTitleBar);
	   			} else {
	   				setTheme(android.R.style.Theme_NoTitleBar);
	   			}
	   			
	   			// Fullscreen is requested before setContentView so the window is laid out without
	   			// the status bar.
	   			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	   	                WindowManager.LayoutParams.FLAG_FULLSCREEN); 
	   			
	   			super.onCreate(savedInstanceState); 
		   	    setContentView(R.layout.forums);
		   	    
		   	    // Ads are hidden only when the value is exactly "N"; any other value leaves the
		   	    // AdView showing.
		   	    String show_ads = app_preferences.getString("show_ads", "Y");
		   		  if (show_ads.contentEquals("N")) 
		   		  {
		   			AdView adview = (AdView) findViewById(R.id.adView);
		   			adview.setVisibility(View.GONE);
		   		  }
		   	    
		   	    // The extras are required: sticky, lock and icon are dereferenced below, so a
		   	    // launch without any of them throws NullPointerException.
		   	    Bundle bundle = this.getIntent().getExtras();
		   	    		   	    
		   	    subforum_id = bundle.getString("subforum_id");
		   	    category_id = bundle.getString("category_id");
		   	    thread_id = bundle.getString("thread_id");
		   	    background = bundle.getString("background");
		   	    lock = bundle.getString("lock");
		   	    subforum_icon = bundle.getString("icon");   
		   	    
		   	    String subject = bundle.getString("subject");
		   	    String sticky = bundle.getString("sticky");
		   	    
		   	    TextView titlebar = (TextView)findViewById(R.id.tvPageTitle);		   	    
		   	    titlebar.setText(subject);
		   	    
		   	    titlebar.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/" + getString(R.string.font_name)));
		   	    titlebar.setTextColor(Color.parseColor(accent_color));
		   	    
		   	    ImageView topper = (ImageView)findViewById(R.id.imNextIcon);
		   	    topper.setVisibility(View.GONE);
		   	    
		   	    // Runs after the accent colour is set, so a sticky thread's red title overrides
		   	    // the accent colour.
		   	    if (sticky.contentEquals("1"))
		   	    {
		   	    	titlebar.setTextColor(Color.RED);
		   	    }	        	   
		   	    
		   	    if (lock.contentEquals("1"))
		   	    {
		   	    	Toast toast = Toast.makeText(this, "Thread is locked!", Toast.LENGTH_LONG);
		   	         toast.show();		   	    	
		   	    }
		   	    
		   	    // The background task runs only when the preference is "Y"; otherwise the layout's
		   	    // own background stays.
		   	    if (use_background.contentEquals("Y"))
		   	    {
		   	    	background_downloader = new download_background();
		   	    	background_downloader.execute();
		   	    } 		
		   	    
		   	    // "n/a" means the thread has no icon; the wall launch from load_profile passes
		   	    // "u<id>.jpg" instead.
		   	    if (!subforum_icon.contentEquals("n/a"))
		   	    {
		   	    	icon_fetcher = new fetch_subforum_icon();
		   	    	icon_fetcher.execute(); 
		   	    }
		   	    
		   	    // Set before load_posts and load_pagecount because both build their cache keys and
		   	    // URLs from page_number.
		   	    page_number = 1;
		   	    total_pages = 1;
		   	    
		   	    // finish only schedules the close, so the remaining setup still runs when the
		   	    // library fails to load.
		   	    gLib = GestureLibraries.fromRawResource(this, R.raw.gestures);
				    if (!gLib.load()) {
				    	Log.w(TAG, "could not load gesture library");
				        finish();
				    }		   
		        
		   	    main_layout = (LinearLayout)findViewById(R.id.layoutMain);
		   	    
		   	    GestureOverlayView gestures = (GestureOverlayView)findViewById(R.id.gestures); 
		        gestures.addOnGesturePerformedListener(handleGestureListener);		        
		        if (use_gestures.contentEquals("N"))
		        {
		        	gestures.setEnabled(false);
		        }
		        
		        // The four navigation buttons; their enabled state and icons are managed only by
		        // handle_nav.
		        ivFirst = (ImageView) findViewById(R.id.imFirst);
		        ivPrevious = (ImageView) findViewById(R.id.imPrevious);
		        ivNext = (ImageView) findViewById(R.id.imNext);
		        ivLast = (ImageView) findViewById(R.id.imLast);
		        
		        // Watch for button clicks.
		        ivFirst.setOnClickListener(load_first_page);   	       
		        ivPrevious.setOnClickListener(load_previous_page);
		        ivNext.setOnClickListener(load_next_page);   	       
		        ivLast.setOnClickListener(load_last_page);
		        
		        // The bar stays hidden until download_post_pagecount reports more than one page
		        // and calls handle_nav, so a single-page thread never shows it.
		        LinearLayout nav_layout = (LinearLayout)findViewById(R.id.llNavLayout);
		        nav_layout.setVisibility(View.GONE);
		        		   	 
		   	    // The cached page is drawn first and the network copy second, while the page count
		   	    // is fetched in parallel.
		   	    load_posts();
		   	    load_pagecount();
    } 
    
	/**
	 * The cache key joins the page number, "post_list" and the thread id, so page 2 of thread 57
	 * uses "2post_list57". A cached value that fails to parse is ignored silently. A download is
	 * always started, even when the cached copy was shown, so a newer answer can replace it.
	 */
	private void load_posts()
		{		
			SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
			String cached_posts = app_preferences.getString(page_number.toString() + "post_list" + thread_id, "n/a"); 		
  		
			if (!cached_posts.contentEquals("n/a"))
			{
				try
				{				
					JSONArray ja = new JSONArray(cached_posts);
					parse_out_posts(ja);
	    		} catch (Exception e) { }			
			}
			
	    	post_fetcher = new download_posts();
	        post_fetcher.execute();         
	    }	
		
		/**
		 * Asks the server for the page count; the answer arrives in
		 * download_post_pagecount.onPostExecute.
		 */
		private void load_pagecount()
		{ 
			pagecount_loader = new download_post_pagecount();
	        pagecount_loader.execute();         
	    }	

		/**
		 * Re-enables all four buttons with themed icons, then disables the ends. Page 1 of 1
		 * disables all four, page 1 of 5 disables first and previous, and page 3 of 5 leaves all
		 * enabled.
		 */
		private void handle_nav() {	
			LinearLayout nav_layout = (LinearLayout)findViewById(R.id.llNavLayout);
		    nav_layout.setVisibility(View.VISIBLE);
			
			ivFirst.setEnabled(true);
			ivPrevious.setEnabled(true);
			ivNext.setEnabled(true);
			ivLast.setEnabled(true);
			
			if (theme.contentEquals("0")) 
	         {
	        	 ivFirst.setImageResource(R.drawable.firstpageblk);
		         ivPrevious.setImageResource(R.drawable.prevpageblk);
		         ivNext.setImageResource(R.drawable.nextpageblk);
		         ivLast.setImageResource(R.drawable.lastpageblk);
	         } else {
		         ivFirst.setImageResource(R.drawable.firstpage);
		         ivPrevious.setImageResource(R.drawable.prevpage);
		         ivNext.setImageResource(R.drawable.nextpage);
		         ivLast.setImageResource(R.drawable.lastpage);
	         }
			
			// page_number is unboxed to compare with the int literal, so this is a value test.
			if (page_number == 1)
			{
				ivFirst.setImageResource(R.drawable.firstpagedis);
				ivPrevious.setImageResource(R.drawable.prevpagedis);
				ivFirst.setEnabled(false);
				ivPrevious.setEnabled(false);
			}
			// intValue is needed here: == between two Integer objects compares references, not
			// values.
			if (page_number.intValue() == total_pages.intValue())
			{
				ivNext.setImageResource(R.drawable.nextpagedis);
				ivLast.setImageResource(R.drawable.lastpagedis);
				ivNext.setEnabled(false);
				ivLast.setEnabled(false);
			}
		}
	    
	    /**
	     * Replaces the layout's contents with one Post per array element. If an element lacks a
	     * field, getString throws and the loop stops. The error text is then appended below the
	     * posts already built.
	     */
	    private void parse_out_posts(JSONArray ja)
	    {
	      	 main_layout.removeAllViews();
		     
	        	  // An empty array shows a message in place of posts rather than a blank page.
	        	  if (ja.length() == 0)
	        	  { 
	        		  TextView tvError = new TextView(this);
	       	    	  tvError.setText("There were no threads found in this category :(");
	       	    	  main_layout.addView(tvError);	       	    	 	       	    	
	        	  } else {      
	        	 
	        		  try
	        		  { 
	        			  for (int i=0; i< ja.length() ; i++){
	        	  
	        				  JSONObject jo = (JSONObject)ja.get(i);     			
	        		
	        				  Post po = new Post(this);	
	        		 
	        				  po.post_author = jo.getString("username");	
	        				  po.category_id = category_id;
	        				  po.subforum_id = subforum_id;
	        				  po.thread_id = thread_id;
	        				  po.post_author_id = jo.getString("submitter_id");        	   	
		   	       	      	po.post_avatar = jo.getString("thumbnail");
		   	       	      	po.post_body = jo.getString("post");
		   	       	      	po.post_color = jo.getString("color");
		   	       	      	po.post_id = jo.getString("idposts");
		   	       	      	po.post_tagline = jo.getString("tagline");
		   	       	      	po.post_timestamp = jo.getString("submit_time");
		   	       	      	po.post_picture = jo.getString("picture");
		   	       	      	po.post_author_level = jo.getString("account_type");
		   	       	      	po.post_author_modfor = jo.getString("moderator_for");
	       	        
		   	       	      	// setup_post is called only after every field has been assigned from
		   	       	      	// the JSON object.
		   	       	      	po.setup_post();
		   	       	      	po.setOnClickListener(load_profile);

		   	       	      	// Registering makes a long-press call onCreateContextMenu with this
		   	       	      	// Post as v, which is where selected_post is set.
		   	       	      	registerForContextMenu(po);		   	       	      	
		   	       	      	main_layout.addView(po);           
		   	       	      	loaded_post_count++;
						}       		 
	        		  } catch (Exception e) {    	    			
	        			  TextView tvError = new TextView(this);
	       	    		  tvError.setText("Unable to connect to server!  Check the server address in Settings.");
	       	    		  main_layout.addView(tvError);        		 
	        		  }        	 
        }
	        
	    } 
	    
	    /**
	     * Puts up a loading placeholder and reloads the current page; a cached copy, if present,
	     * replaces the placeholder immediately.
	     */
	    private void refresh() { 
		   	 main_layout.removeAllViews();
		   	 TextView tvError = new TextView(this);
		   	 tvError.setText("Loading, please wait...");
		     main_layout.addView(tvError);
		     load_posts();
	    }
	    
	    /**
	     * Does nothing on the last page; otherwise shows a placeholder, advances, and redraws the
	     * navigation bar for the new page.
	     */
	    private void next_page() {
	    	if (page_number < total_pages)
	    	{
	    		main_layout.removeAllViews();
			   	 TextView tvError = new TextView(this);
			   	 tvError.setText("Loading, please wait...");
			     main_layout.addView(tvError);
	    	 
	    		page_number++;
	    		load_posts();
	    		handle_nav();
	    	}
	    }
	    
	    /**
	     * On page 1 handle_nav has disabled the previous button, so the finish branch is reached
	     * through the "prev" gesture and closes the thread.
	     */
	    private void prev_page() {
	    	if (page_number > 1)
	    	{
	    		main_layout.removeAllViews();
	    		TextView tvError = new TextView(this);
	    		tvError.setText("Loading, please wait...");
	    		main_layout.addView(tvError);
	    		page_number--;
	    		load_posts();
	    		handle_nav();
	    	} else { finish(); }
	    }
	    
	    /**
	     * Unlike next_page, no placeholder is shown, so the current posts stay until the new page
	     * is drawn.
	     */
	    private void first_page() {
	    	page_number = 1;
    		load_posts();
    		handle_nav();
	    }	    
	    
	    /**
	     * Jumps to the page count last reported by the server.
	     */
	    private void last_page() {
	    	page_number = total_pages;
    		load_posts();
    		handle_nav();
	    }
	    
	    /**
	     * Opens the composer as a new reply: post_type 2 with the thread id as parent. edit_post
	     * uses type 3 with the post id, and quote_post uses type 2 with prefilled text.
	     */
	    private void start_post() {  
	    	if (lock.contentEquals("1"))
	    	{
	    		Toast toast = Toast.makeText(this, "Thread is locked!", Toast.LENGTH_LONG);
	   	        toast.show();		
	    	} else {	  
			  	SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
				String the_userid = app_preferences.getString("logged_userid", "0");	   
				if (the_userid.contentEquals("0"))
				{
					Toast toast = Toast.makeText(this, "You must be logged in to post!", Toast.LENGTH_LONG);
			        toast.show(); 
				} else {   
			  	 Intent myIntent = new Intent(Posts.this, New_Post.class);			  	       		  	
			  	 Bundle bundle = new Bundle();
			      
				    // Add data to the Intent
				    bundle.putString("parent", thread_id);
			    	bundle.putString("category", category_id);		
			    	bundle.putString("subforum_id", subforum_id);
			    	bundle.putString("original_text", "");
			    	bundle.putString("picture", "n/a");
			    	bundle.putInt("post_type", 2);
			    	
			    	// We start the new Activity passing it our Intent
			    	myIntent.putExtras(bundle);
	      		startActivityForResult(myIntent, POST_RESPONSE);	
				}
	    	}
	    }
	    
	    /**
	     * Edits selected_post: the composer receives its id as parent plus its current body and
	     * picture, with post_type 3.
	     */
	    private void edit_post() {		  	 
		  	 
		  	SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
			String the_userid = app_preferences.getString("logged_userid", "0");	   
			if (the_userid.contentEquals("0"))
			{
				Toast toast = Toast.makeText(this, "You must be logged in to post!", Toast.LENGTH_LONG);
		        toast.show(); 
			} else {   
			  	 Intent myIntent = new Intent(Posts.this, New_Post.class);			  	       		  	
			  	 Bundle bundle = new Bundle();
			      
				    // Add data to the Intent
				    bundle.putString("parent", selected_post.post_id);
			    	bundle.putString("category", category_id);		
			    	bundle.putString("subforum_id", subforum_id);
			    	bundle.putString("original_text", selected_post.post_body);
			    	bundle.putString("picture", selected_post.post_picture);
			    	bundle.putInt("post_type", 3);
			    	
			    	// We start the new Activity passing it our Intent
			    	myIntent.putExtras(bundle);
	      		startActivityForResult(myIntent, POST_RESPONSE);	
			}
	    }
	    
	    /**
	     * Wraps the selected post in quote markup as the composer's starting text. Author "u1"
	     * with body "hi" gives "<quote><b>u1 said:</b><br /><br />hi</quote><br /><br />".
	     */
	    private void quote_post() {		  	
	    			  		 
		  	SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
			String the_userid = app_preferences.getString("logged_userid", "0");	   
			if (the_userid.contentEquals("0"))
			{
				Toast toast = Toast.makeText(this, "You must be logged in to post!", Toast.LENGTH_LONG);
		        toast.show(); 
			} else {   
			  	 Intent myIntent = new Intent(Posts.this, New_Post.class);			  	       		  	
			  	 Bundle bundle = new Bundle();
			      
				    // Add data to the Intent
				    bundle.putString("parent", thread_id);
			    	bundle.putString("category", category_id);		
			    	bundle.putString("subforum_id", subforum_id);
			    	bundle.putString("original_text", "<quote><b>" + selected_post.post_author + " said:</b><br /><br />" + selected_post.post_body + "</quote><br /><br />");
			    	bundle.putString("picture", "n/a");
			    	bundle.putInt("post_type", 2);
			    	
			    	// We start the new Activity passing it our Intent
			    	myIntent.putExtras(bundle);
	      		startActivityForResult(myIntent, POST_RESPONSE);	
			}
	    }
	    
	    /**
	     * The arguments after the URL alternate between a name and its value, carrying the
	     * subforum, device id, MAC address, user id, password and post id. The reply's content is
	     * not checked; any answer triggers a reload.
	     */
	    private void delete_post() {	  	 
		  	 
		  	SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
		  	String the_userid = app_preferences.getString("logged_userid", "0");
		  	String the_password = app_preferences.getString("logged_password", "0");
		  	String the_deviceid = app_preferences.getString("android_id", "n/a");
		  	String the_macaddress = app_preferences.getString("mac_address", "n/a");
		  	
		  	// Sent in the background; the posts are reloaded when the server has answered
		  	new ServerRequest() {
		  		protected void onPostExecute(String reply) {
		  			load_posts();
		  		}
		  	}.execute(server_address + "/new_app_resources/delete_post.php", "sub", subforum_id, "d", the_deviceid, "m", the_macaddress, "id", the_userid, "pw", the_password, "po", selected_post.post_id);
	    }
	    
	    /**
	     * Opens a conversation with the selected post's author, passing the author's id and name.
	     */
	    private void send_message()
		 {		  
	    		Intent myIntent = new Intent(Posts.this, Conversation.class);			  	       		  	
	    		Bundle bundle = new Bundle();
	      
		    	// Add data to the Intent
	    		bundle.putString("id", selected_post.post_author_id);		
	    		bundle.putString("name", selected_post.post_author);
	    		
	      	// We start the new Activity passing it our Intent
	    		myIntent.putExtras(bundle);
	    		startActivity(myIntent);		  
		 } 
	    	    
	    /**
	     * The result code is not checked, so a cancelled composer also jumps to the last page and
	     * reloads it.
	     */
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {       
	    	// This is the result of the post being returned from the new_post activity
	    	if (requestCode == POST_RESPONSE) {  
	    		
	    		page_number = total_pages;
	     		load_posts();     		
	        }
	    } 
	    
	 	/**
	 	 * Visibility is set on top of the inflated menu. Levels A, M, D and N show quote, follow
	 	 * and message, and the user's own post shows edit but hides follow and message. Delete
	 	 * depends on a level rewritten below: a moderator of subforum 7 gets delete there, but on
	 	 * a wall (1000) only the wall owner or the post's author does.
	 	 */
	 	@Override
	 	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	 	super.onCreateContextMenu(menu, v, menuInfo);
	 	MenuInflater inflater = getMenuInflater();
	 	inflater.inflate(R.menu.posts_context, menu);
	 	
	 	SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
	 	String the_userid = app_preferences.getString("logged_userid", "0");	 
	 	String the_userlevel = app_preferences.getString("logged_userlevel", "0");	    
	 	String the_modfor = app_preferences.getString("logged_modpower", "0");	 	
	 	// The view is always a Post, because parse_out_posts registers only Post views for context
	 	// menus.
	 	selected_post = (Post)v;
	 	
	 	if (the_userlevel.contentEquals("A") || the_userlevel.contentEquals("M") || the_userlevel.contentEquals("D") || the_userlevel.contentEquals("N"))
	 	{
	 		menu.findItem(R.id.posts_quote).setVisible(true);
	 		menu.findItem(R.id.posts_follow).setVisible(true);
	 		menu.findItem(R.id.posts_message).setVisible(true);

	 	}
	 	
	 	if (the_userid.contentEquals(selected_post.post_author_id))
	 	{
	 		menu.findItem(R.id.posts_edit).setVisible(true);
	 		menu.findItem(R.id.posts_follow).setVisible(false);
	 		menu.findItem(R.id.posts_message).setVisible(false);
	 	}
	 	
	 	/* This causes the usergroup list to filter down to it's intended admin power level
	 	 */
	 	
	 	if (the_userlevel.contentEquals("D")) { the_userlevel = "A"; } //Administrator
	 	// The rewrites run in order and later ones win: the wall rule overrides the D and
	 	// moderator promotions, and the two rules after it can restore A.
	 	if (the_modfor.contentEquals(subforum_id)) { the_userlevel = "A"; } //Moderator for this forum
	 	if (subforum_id.contentEquals("1000")) { the_userlevel = "N"; } //Profile wall forum: only the wall owner or the post author can delete
	 	// load_profile sets a wall's category id to the owner's user id, so this grants delete to
	 	// the owner of the wall being viewed.
	 	if (the_userid.contentEquals(category_id)) { the_userlevel = "A"; } 
	 	if (the_userid.contentEquals(selected_post.post_author_id)) { the_userlevel = "A"; } //Author of post gets admin abilities, so they can delete post
	 	
	 	
	 	if (the_userlevel.contentEquals("A")) //Admin for this category/forum
	 	{
	 		menu.findItem(R.id.posts_delete).setVisible(true);
	 	}
		}

	    /**
	     * Each known id calls one action; any other id falls through to the superclass.
	     */
	    @Override
	    public boolean onContextItemSelected(MenuItem item) {
	      boolean handled = false;
	      switch (item.getItemId()) {     
	        case R.id.posts_quote:		        	
	        	quote_post();	        	
			    handled = true;		
			    break;
			 
	        case R.id.posts_edit:		        	
	        	edit_post();	        	
			    handled = true;		
			    break;
			    
	        case R.id.posts_delete:		        	
	        	delete_post();	      	
			    handled = true;		
			    break;
			    
	        case R.id.posts_message:		        	
	        	send_message();	        	
			    handled = true;		
			    break;			   
			    
	        case R.id.posts_follow:
	        	// The author is captured as final before the request, because selected_post can
	        	// change if another menu opens before the answer arrives.
	        	final String author = selected_post.post_author;
	        	// Sent in the background; the answer is told when the server has given it
			  	new ServerRequest() {
			  		protected void onPostExecute(String reply) {
			  			// A null reply is the only case reported as an error; any other reply is
			  			// shown as success.
			  			if (reply == null) {
			  				Toast toast = Toast.makeText(Posts.this, "Error adding friend!", Toast.LENGTH_LONG);
			  				toast.show();
			  				return;
			  			}
			  			Toast toast = Toast.makeText(Posts.this, "Now following " + author, Toast.LENGTH_LONG);
			  			toast.show();
			  		}
			  	}.execute(server_address + "/new_app_resources/add_friend.php?sub=2000&friend=" + selected_post.post_author_id + "&id=" + userid);

			    handled = true;
			    break;
	      }
	 
	    return handled || super.onContextItemSelected(item);
	    }
	    
	    /**
	     * Inflates the shared main menu; onPrepareOptionsMenu adjusts item visibility each time it
	     * opens.
	     */
	    @Override
	    public boolean onCreateOptionsMenu(Menu menu) {

		    MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.main_menu, menu);
		    return true;  	
}	    
	    
	    /**
	     * Reads fresh preferences each time the menu opens, so a login or logout made elsewhere is
	     * reflected. The local userid shadows the field, which keeps the value from onCreate.
	     */
	    @Override
	  	public boolean onPrepareOptionsMenu(Menu menu) {		
	  		super.onPrepareOptionsMenu(menu);
	  		SharedPreferences app_preferences = getSharedPreferences("prefs", 0);
			String userid = app_preferences.getString("logged_userid", "0");
			String userlevel = app_preferences.getString("logged_userlevel", "0");					
			
			if (userlevel.contentEquals("D") || userlevel.contentEquals("A") || userlevel.contentEquals("M"))
			{
				MenuItem item = menu.findItem(R.id.menuAdmin);	
				item.setVisible(true);				
			} else { 
				MenuItem item = menu.findItem(R.id.menuAdmin);	
				item.setVisible(false);								
			}
			
			if (!userid.contentEquals("0"))
			{
				menu.findItem(R.id.menuLogin).setVisible(false);
				menu.findItem(R.id.menuLogout).setVisible(true);
				menu.findItem(R.id.menuFavorites).setVisible(true);
				menu.findItem(R.id.menuInbox).setVisible(true);
				menu.findItem(R.id.menuProfile).setVisible(true);
				menu.findItem(R.id.menuSocial).setVisible(true);
				menu.findItem(R.id.menuPost).setVisible(true);
	    	} else {
	    		menu.findItem(R.id.menuLogin).setVisible(true);
				menu.findItem(R.id.menuLogout).setVisible(false);
				menu.findItem(R.id.menuFavorites).setVisible(false);
				menu.findItem(R.id.menuInbox).setVisible(false);
				menu.findItem(R.id.menuProfile).setVisible(false);
				menu.findItem(R.id.menuSocial).setVisible(false);
				menu.findItem(R.id.menuPost).setVisible(false);
	    	} 
	
	  		return true;
	  	}	
	    
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	  	                                                        
	      boolean handled = false;
	      switch (item.getItemId()) {
	      
	      case R.id.menuRefresh:
	        	refresh();
	        	handled = true;
		    break;
		    
	      case R.id.menuPost:
	      	start_post();
	      	handled = true;
		  break;
        
	      case R.id.menuLogin: 		
	    	    Intent loginIntent = new Intent(this, Login.class);
	    	    startActivity (loginIntent);	    	    
	    	    handled = true;		
	    	break;	
	    	
	      // Clears the stored credentials like the gesture does, but without restarting; the menu
	      // shows the logged-out items the next time it opens.
	      case R.id.menuLogout:     		  			      
	   			  SharedPreferences preferences = getSharedPreferences("prefs", 0);
	   			  SharedPreferences.Editor editor = preferences.edit();
	     				editor.putString("logged_userid", "0");
	     				editor.putString("logged_password", "0");
	     				editor.putString("logged_userlevel", "0");
	     				editor.putString("logged_modpower", "0");
	     				editor.commit();
	    		handled = true;		
	    		break;
	    		
	     case R.id.menuInbox: 
     	 Intent inboxIntent = new Intent(this, Mail.class);
     	 Bundle inboxBundle = new Bundle();
     	 inboxBundle.putString("shownext", "no");
     	 inboxIntent.putExtras(inboxBundle);
     	 startActivity (inboxIntent);
    	 handled = true;		
    	break;	
    	
	     case R.id.menuSocial: 
	    	 Intent socialIntent = new Intent(this, Social.class);
	    	 Bundle socialBundle = new Bundle();
 	    	 socialBundle.putString("shownext", "no");
 	    	 socialIntent.putExtras(socialBundle);
	    	 startActivity (socialIntent);
			 handled = true;		
			break;	
			
	     case R.id.menuFavorites: 
	    	 Intent favoritesIntent = new Intent(this, Favorites.class);
	    	 Bundle favoritesBundle = new Bundle();
 	    	 favoritesBundle.putString("shownext", "no");
 	    	 favoritesIntent.putExtras(favoritesBundle);
	    	 startActivity (favoritesIntent);
			 handled = true;		
			break;	
	    		
	     case R.id.menuProfile: 
	    	 Intent profileIntent = new Intent(this, Edit_Profile.class);
	    	 startActivity (profileIntent);
			 handled = true;		
			break;	
			
	     case R.id.menuAdmin: 
	    	 Intent adminIntent = new Intent(this, Administration.class);
	    	 Bundle adminBundle = new Bundle();
 	    	 adminBundle.putString("shownext", "no");
 	    	 adminIntent.putExtras(adminBundle);
	    	 startActivity (adminIntent);
			 handled = true;		
			break;	
			
	     case R.id.menuSettings: 
	    	 Intent settingsIntent = new Intent(this, Settings.class);
	    	 Bundle settingsBundle = new Bundle();
 	    	 settingsBundle.putString("shownext", "no");
 	    	 settingsIntent.putExtras(settingsBundle);
	    	 startActivity (settingsIntent);
			 handled = true;		
			break;		
			
	     // Hands the fixed address to whichever app handles ACTION_VIEW.
	     case R.id.menuMoreApps: 				
				String url = "http://market.example";				
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
				handled = true;
				
			break;
	    		
	      }	      
	    return handled || super.onOptionsItemSelected(item);
	  }
    
    /**
     * Downloads one page of posts. The field initializer captures page_number when load_posts
     * creates the task, so a late answer can be matched against the page now shown.
     */
    private class download_posts extends AsyncTask<String, Void, String>
    { 	   
   	      private BufferedReader in;
   	      // The page asked for; the user may move to another one before the answer is back
   	      private Integer page = page_number;
    	  @Override
    	  protected String doInBackground(String... params)
    	  {
    		  String result = "fail";
    		  
    		  try
    			{				
    		  		// The pg parameter is an offset of 20 posts per page, so page 3 sends pg=40.
    		  		URL post_list = new URL(server_address + "/new_app_resources/fetch_posts_new.php?sub=" + subforum_id + "&cat=" + category_id + "&thr=" + thread_id + "&pg=" + Integer.toString((page - 1) * 20) + "&dir=asc");    		  			  			  
    		  		URLConnection conn = post_list.openConnection();    		  		
    		  		in = FileDownloader.read(conn);
    		  		  		  		
    		  	    // "pass" is returned only when no exception occurred; the reader is then
    		  	    // consumed on the UI thread in onPostExecute.
    		  	    result = "pass";
    			} catch(Exception e) { }    		  	           	
    		  
    		  return result;    		  
    	  }	  
    	  
    	  protected void onPostExecute(String result)
    	  {  
    		  // Integer.equals compares values, so an answer for a page the user has left is
    		  // dropped without touching the screen.
    		  if (!page.equals(page_number))
    		  {
    			  return; // an answer for a page that the user has left
    		  }
    		  if (result.contentEquals("fail"))
    	      {
      			Toast toast = Toast.makeText(Posts.this, "Connection Error!", Toast.LENGTH_LONG);
       	        toast.show();
    	      } else { 
    	    	  
    	    		try  
    	        	{ 	        	   		
    		  			// Reads lines until the stream ends. A line equal to the cached copy stops
    		  			// at once, since load_posts already drew it. A line starting with "[" is
    		  			// cached and drawn, and reading continues. Any other line stops without
    		  			// caching.
    		  			while (true)
    		  			{    
    		  				String cached_posts;
	              	   		String line = in.readLine();
	              	   		
	              	   		if (line == null)
	              	   		{
	              	   			// The page toast and the retry check run only at end of stream, so
	              	   			// they are skipped when a line matched the cache or was rejected.
	              	   			if (total_pages > 1) 
	              	   			{				    		      
	              	   				Toast toast = Toast.makeText(Posts.this, "Page " + Integer.toString(page_number) + " of " + Integer.toString(total_pages), Toast.LENGTH_SHORT);
	              	   				toast.show();      	
	              	   			}  
	              	   			
	              	   			// Nothing was shown yet, so try loading again a few times
	              	   			if (loaded_post_count == 0)
	              	   			{
	              	   				// Each refresh starts a new download_posts, so at most two
	              	   				// extra attempts are made before giving up.
	              	   				retry_count++;
	              	   				if (retry_count < 3) { refresh(); }
	              	   			}
	              	   			return;
	              	   		}   		              	   		    		  				
	              	   			
	              	   		SharedPreferences app_preferences = getSharedPreferences("prefs", 0);	
             	   			// The key uses page_number, which equals page here because of the
             	   			// check at the top.
             	   			cached_posts = app_preferences.getString(page_number.toString() + "post_list" + thread_id, "n/a"); 	            							            	
     							
     						if (cached_posts.contentEquals(line))
	  		  				{
     							return;
     					    } else {
	  		  				   // Only text that starts like a JSON array is cached, so a server
	  		  				   // error page is never stored as a page.
	  		  				   if(line.startsWith("[")) 
	  		  				   {
	  		  				      SharedPreferences.Editor editor = app_preferences.edit();	      	      	       
	  		  				      editor.putString(page_number.toString() + "post_list" + thread_id, line);	      	       
	  		  				      editor.commit();
	  		  				   } else {
	  		  					  return;
	    	            	 	   }     					  	
     					    }		    		              	   		    		
		    		              	   		    		              	   		   	  	            	  		        	  	        	            	   		 
		    		           	   		// A cached line that is not valid JSON throws here and is
		    		           	   		// reported by the catch as a connection error.
		    		           	   		JSONArray ja = new JSONArray(line);
		    		           	   		parse_out_posts(ja);        	        	   
     					   }
     				  
    				   } catch (Exception e) {		    		    
    					   Toast toast = Toast.makeText(Posts.this, "Connection Error!", Toast.LENGTH_LONG);
                	       toast.show();
    				   } 
    	      }
    	  } 
    } 
    
    /**
     * Fetches the thread's page count as the first line of the server's answer.
     */
    private class download_post_pagecount extends AsyncTask<String, Void, String> 
    { 
    	      private BufferedReader in;
    	  
    	      @Override
    	      protected String doInBackground(String... params)
    	      {
    	    	  String result = "fail";

    	    	  try
    	    	  {	
    	    		  // page_number is read on the background thread when the task runs, not
    	    		  // captured when the task is created.
    	    		  URL post_pagecount = new URL(server_address + "/new_app_resources/fetch_post_pagecount.php?sub=" + subforum_id + "&cat=" + category_id + "&thr=" + thread_id + "&pg=" + Integer.toString((page_number - 1) * 20));	    		  			  			  
    	    		  URLConnection conn = post_pagecount.openConnection();    	    		  
    	    		  in = FileDownloader.read(conn);
    	    		  
    	    		  result = "pass";
    	    	  } catch (Exception e) { }    		            	   
    		  
    	    	  return result;
    	      }
    	  
    	    	protected void onPostExecute(String result)
    	    	{
    	    		if (!result.contentEquals("fail"))
    	    		{
    	    			
    	    			try {					
		    				String line = in.readLine();	    				            	
		    				
		    				// An empty stream makes readLine return null, and parseInt(null)
		    				// throws NumberFormatException, leaving total_pages unchanged.
		    				total_pages = Integer.parseInt(line);   				                   
		    			} catch (NumberFormatException e) {
		    				e.printStackTrace();
		    				return;
		    			} catch (IOException e) {
		    				e.printStackTrace();
		    				return;
						} 
    	    			
    	    			// With one page the navigation bar stays hidden and only the page state is
    	    			// updated.
    	    			if (total_pages > 1) 
    	    		  	{			    	   		      	
    	    		  		Toast toast = Toast.makeText(Posts.this, "Page " + Integer.toString(page_number) + " of " + Integer.toString(total_pages), Toast.LENGTH_SHORT);
    	    	      	    toast.show(); 
    	    	      	    
    	    		  		handle_nav();
    	    		  	}
    	    		}
    	    	} 	
    	}
    
  /**
   * Loads the thread icon from the cache directory first and from the server otherwise. The result
   * string says where the icon came from, so only downloaded icons are written back to the cache.
   */
  private class fetch_subforum_icon extends AsyncTask<String, Void, String>
  {
	  private InputStream is;
	  private BufferedInputStream buf;
	  private Bitmap bmImg;
	  
	  @Override
	  protected String doInBackground(String... params)
	  {
		  String result = "fail";
		  
		   try
          {
       	
              File file = new File(getCacheDir(), subforum_icon);	
              FileInputStream fis = new FileInputStream(file);
              buf = new BufferedInputStream(fis);									                     
              
              // decodeStream returns null rather than throwing on undecodable data, so an
              // unreadable cached file still yields "file" with no image.
              bmImg = BitmapFactory.decodeStream(buf);
              
              result = "file";
            
          } catch (Exception e) {
        	  
        	  // Reached when the cached file is missing or unreadable.
        	  try { 			  
              FileDownloader filedownloader = new FileDownloader();	            	
              is = filedownloader.downloadFile(server_address + "/images/icons/" + subforum_icon);	   				                    
              
              bmImg = BitmapFactory.decodeStream(is);
   				   
              result = "web";    
       		  } catch (Exception e2) { }
          }   	
		  
		  return result;
	  }
	  
	  protected void onPostExecute(String result)
	  {
		  if (!result.contentEquals("fail"))
  		  {
			  ImageView ivSubforumIcon = (ImageView)findViewById(R.id.imIcon);
			  ivSubforumIcon.setImageBitmap(bmImg);
			  
			  // A "file" result is already cached, so only a "web" result is saved, as PNG under
			  // the icon's own name.
			  if (!result.contentEquals("file"))
	          {
			  
				  	try
			          {        		
			  	  	    File file = new File(getCacheDir(), subforum_icon);
			        	OutputStream os = new FileOutputStream(file);
			        	// A null bitmap makes compress throw; the catch logs it and leaves no
			        	// cache file.
			        	bmImg.compress(Bitmap.CompressFormat.PNG, 100, os);
			        	os.close();       
			          } catch (Exception e) {
			        	e.printStackTrace();
			          }
		          }  
  		  }
	  }
  }
    
   /**
    * Loads the forum background: "n/a" uses the bundled drawable, otherwise the cache, then the
    * server, then the bundled drawable again. onPostExecute always applies whatever bitmap was
    * chosen.
    */
   private class download_background extends AsyncTask<String, Void, String>
   {
	  private InputStream is;
	  private BufferedInputStream buf;
	  private Bitmap bmImg;
	  
	  @Override
	  protected String doInBackground(String... params)
	  {
		  String result = "fail";  		  
		  
		  if (background.contentEquals("n/a"))
		  {
			  bmImg = BitmapFactory.decodeResource(getResources(), R.drawable.background);	    			    				 
			  result = "file";	
		  } else {
		  
	      try
	      {
	   	
	          // The "bg" prefix keeps backgrounds apart from icons in the same cache directory;
	          // background "x.jpg" is stored as "bgx.jpg".
	          File file = new File(getCacheDir(), "bg" + background);	
	          FileInputStream fis = new FileInputStream(file);
	          buf = new BufferedInputStream(fis);									                     
	          
	          bmImg = BitmapFactory.decodeStream(buf);
	          
	          result = "file";
	        
	      } catch (Exception e) {
	    	  
	    	  try { 
	          FileDownloader filedownloader = new FileDownloader();	            	
	          is = filedownloader.downloadFile(server_address + "/images/app_backgrounds/" + background);	  
	          
	          bmImg = BitmapFactory.decodeStream(is);
				   
	          result = "web";    
		  } catch (Exception e2) {
			  // Falls back to the bundled image but still returns "fail", so this fallback is
			  // never cached under the background's name.
			  bmImg = BitmapFactory.decodeResource(getResources(), R.drawable.background);	    			    				 
			  result = "fail";	}
	      }
		  }
		  
		  return result;
	  }	
	  
	  protected void onPostExecute(String result)
	  {  
		  ImageView forum_background = (ImageView)findViewById(R.id.forum_background);   	    
		  forum_background.setImageBitmap(bmImg);
			 // ImageView alpha ranges from 0 for transparent to 255 for opaque; the value comes
			 // from the background_alpha preference.
			 forum_background.setAlpha(background_alpha);
			 // Only a downloaded background is cached, as JPEG at quality 60, which keeps the file
			 // smaller than a lossless copy.
			 if (!result.contentEquals("fail") && !result.contentEquals("file"))
	          {
			  
				  	try
			          {        		
			  	  	    File file = new File(getCacheDir(), "bg" + background);
			        	OutputStream os = new FileOutputStream(file);
			        	bmImg.compress(Bitmap.CompressFormat.JPEG, 60, os);
			        	os.close();       
			          } catch (Exception e) {
			        	e.printStackTrace();
			          }
		          }  
	  }
   }

}
