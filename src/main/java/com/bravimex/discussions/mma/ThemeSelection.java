/*
 * Runs the appearance settings screen. It loads stored look-and-feel values from the "prefs"
 * SharedPreferences, shows them in radio buttons and seek bars, and writes each change straight
 * back. Every listener writes one key with a fixed value, or the seek bar's progress as a decimal
 * string, commits it, then calls UpdateExample. UpdateExample re-reads the stored values and
 * rebuilds a sample category, thread and post, so the preview matches what was just committed. The
 * fields filled in onCreate only set the controls' initial state; the listeners change the store,
 * not those fields.
 */
package com.bravimex.discussions.mma;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ThemeSelection  extends Activity {
	
	//variables
	private String theme;
	/**
	 * Values as loaded in onCreate, kept as the stored strings: "Y" switches an option on, and
	 * theme "0" selects the light look while any other value selects the opposite.
	 */
	private String boxes;
	private String box_opacity;
	private String accent_color;
	private String box_coloring;
	private String box_background;
	private String use_icons;
	private String use_background;
	private String server_address;
	/**
	 * Parsed from stored decimal strings and used only as the initial seek bar positions.
	 */
	private Integer background_alpha;
	private Integer text_size_modifier;
	
	//controls
	RadioButton accent_blue;
	RadioButton accent_purple;
	RadioButton accent_gold;
	RadioButton accent_pink;
	RadioButton accent_green;
	RadioButton accent_red;
	RadioButton icons_on;
	RadioButton boxes_on;
	RadioButton boxes_off;
	RadioButton icons_off;
	RadioButton box_colors_off;
	RadioButton box_colors_on;
	RadioButton box_background_white;
	RadioButton box_background_black;
	RadioButton backgrounds_on;
	RadioButton backgrounds_off;
	RadioButton overall_light;
	RadioButton overall_dark;
	SeekBar text_size;
	SeekBar box_opacity_seek;
	SeekBar background_opacity;
    
	//preferences
	private SharedPreferences app_preferences;
	/**
	 * One editor is reused by every listener; each commit writes all pending changes
	 * synchronously, before the preview is rebuilt.
	 */
	private SharedPreferences.Editor editor;
	
    
    /**
     * Window flags are set first, before the base class runs and the content view is attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	//set fullscreen
        super.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //call the base version
        super.onCreate(savedInstanceState);
        
        //set the layout variable
        setContentView(R.layout.theme_selector);
        
        //preferences
        app_preferences = getSharedPreferences("prefs", 0);
        // Mode 0 is private mode. ThreadX reads the same "prefs" file, which is how the preview
        // picks up newly committed values.
        editor = app_preferences.edit();
        
        //initialize menu options
        theme = app_preferences.getString("theme", getString(R.string.theme_default));
        boxes = app_preferences.getString("use_boxes", getString(R.string.boxes_default));
        box_opacity = app_preferences.getString("box_opacity", getString(R.string.box_default_alpha));
        accent_color = app_preferences.getString("accent_color", getString(R.string.accent_color));
        box_coloring = app_preferences.getString("box_coloring", getString(R.string.box_coloring_default));
        box_background = app_preferences.getString("box_background", getString(R.string.box_default_color));
        use_icons = app_preferences.getString("show_icons", getString(R.string.show_icons));
        use_background = app_preferences.getString("use_background", getString(R.string.background_default));
        // parseInt throws NumberFormatException if the stored text is not a whole number; the
        // listeners here only ever store Integer.toString output.
        background_alpha = Integer.parseInt(app_preferences.getString("background_alpha", getString(R.string.background_default_opacity)));
        text_size_modifier = Integer.parseInt(app_preferences.getString("text_size", getString(R.string.text_size_modifier)));
        
        //wire up the controls
        overall_dark = (RadioButton) findViewById(R.id.theme_overall_dark);
        overall_light = (RadioButton) findViewById(R.id.theme_overall_light);
        // Any theme value other than "0" counts as dark, so exactly one button of the pair starts
        // checked.
        if (theme.contentEquals("0")) { overall_light.setChecked(true); } else { overall_dark.setChecked(true); }
        // The listener fields are instance initializers, so they are already built when onCreate
        // runs and are not null here.
        overall_dark.setOnClickListener(dark_theme_chosen);
        overall_light.setOnClickListener(light_theme_chosen);
        
        backgrounds_on = (RadioButton) findViewById(R.id.theme_backgrounds_on);
        backgrounds_off = (RadioButton) findViewById(R.id.theme_backgrounds_off);
        if (use_background.contentEquals("Y")) { backgrounds_on.setChecked(true); } else { backgrounds_off.setChecked(true); }
        backgrounds_on.setOnClickListener(backgrounds_on_chosen);
        backgrounds_off.setOnClickListener(backgrounds_off_chosen);
        
        background_opacity = (SeekBar) findViewById(R.id.theme_seek_bg_opacity);
        // setProgress runs before the listener is attached, and the listeners save only in
        // onStopTrackingTouch, so restoring the position writes nothing back.
        background_opacity.setProgress(background_alpha);
        background_opacity.setOnSeekBarChangeListener(bg_opacity_changed);
        
        boxes_on = (RadioButton) findViewById(R.id.theme_boxes_on);
        boxes_off = (RadioButton) findViewById(R.id.theme_boxes_off);
        if (boxes.contentEquals("Y")) { boxes_on.setChecked(true); } else { boxes_off.setChecked(true); }
        boxes_on.setOnClickListener(boxes_on_chosen);
        boxes_off.setOnClickListener(boxes_off_chosen);
        
        box_background_black = (RadioButton) findViewById(R.id.theme_box_bg_black);
        box_background_white = (RadioButton) findViewById(R.id.theme_box_bg_white);
        // Only "B" means black; any other stored value shows white as checked.
        if (box_background.contentEquals("B")) { box_background_black.setChecked(true); } else { box_background_white.setChecked(true); }
        box_background_black.setOnClickListener(box_bg_black_chosen);
        box_background_white.setOnClickListener(box_bg_white_chosen);
        
        box_opacity_seek = (SeekBar) findViewById(R.id.theme_seek_box_opacity);
        box_opacity_seek.setProgress(Integer.parseInt(box_opacity));
        box_opacity_seek.setOnSeekBarChangeListener(box_opacity_changed);
        
        box_colors_on = (RadioButton) findViewById(R.id.theme_box_color_on);
        box_colors_off = (RadioButton) findViewById(R.id.theme_box_color_off);
        if (box_coloring.contentEquals("Y")){ box_colors_on.setChecked(true); } else { box_colors_off.setChecked(true);}
        box_colors_on.setOnClickListener(box_color_on_chosen);
        box_colors_off.setOnClickListener(box_color_off_chosen);
        
        icons_on = (RadioButton) findViewById(R.id.theme_icons_on);
        icons_off = (RadioButton) findViewById(R.id.theme_icons_off);
        if (use_icons.contentEquals("Y")) { icons_on.setChecked(true); } else { icons_off.setChecked(true); }
        icons_on.setOnClickListener(icons_on_chosen);
        icons_off.setOnClickListener(icons_off_chosen);
        
        accent_gold = (RadioButton) findViewById(R.id.theme_accent_gold);
        accent_red = (RadioButton) findViewById(R.id.theme_accent_red);
        accent_blue = (RadioButton) findViewById(R.id.theme_accent_blue);
        accent_green = (RadioButton) findViewById(R.id.theme_accent_green);
        accent_purple = (RadioButton) findViewById(R.id.theme_accent_purple);
        accent_pink = (RadioButton) findViewById(R.id.theme_accent_pink);
        
        // Matching is exact and case-sensitive against the six strings the accent listeners store;
        // a value such as "#ffcc33" or any other colour leaves every accent button unchecked.
        if (accent_color.contentEquals("#FFCC33")){ accent_gold.setChecked(true); }
        if (accent_color.contentEquals("#FF0033")){ accent_red.setChecked(true); }
        if (accent_color.contentEquals("#3333FF")){ accent_blue.setChecked(true); }
        if (accent_color.contentEquals("#00CC00")){ accent_green.setChecked(true); }
        if (accent_color.contentEquals("#990099")){ accent_purple.setChecked(true); }
        if (accent_color.contentEquals("#FF3399")){ accent_pink.setChecked(true); }

        accent_gold.setOnClickListener(accent_gold_chosen);
        accent_red.setOnClickListener(accent_red_chosen);
        accent_blue.setOnClickListener(accent_blue_chosen);
        accent_green.setOnClickListener(accent_green_chosen);
        accent_purple.setOnClickListener(accent_purple_chosen);
        accent_pink.setOnClickListener(accent_pink_chosen);
        
        text_size = (SeekBar) findViewById(R.id.theme_seek_text_size);
        text_size.setProgress(text_size_modifier);
        text_size.setOnSeekBarChangeListener(text_size_changed);
        
        //update the test example
        UpdateExample();
        
    }
    /* Click Listeners for the crazy number of preferences */
    private OnClickListener dark_theme_chosen = new OnClickListener() {
    	// Each click handler writes its fixed value and commits it, so the freshly built preview
    	// views read it, and then refreshes the preview.
    	public void onClick(View v) {
    		editor.putString("theme", "1");
    		editor.commit();
    		UpdateExample();
    	}
    };
    private OnClickListener light_theme_chosen = new OnClickListener() {
    	public void onClick(View v) {
    		editor.putString("theme", "0");
    		editor.commit();
    		UpdateExample();
    	}
    };
    private OnClickListener backgrounds_on_chosen = new OnClickListener() {
    	public void onClick(View v) {
    		editor.putString("use_background", "Y");
    		editor.commit();
    		UpdateExample();
    	}
    };
    private OnClickListener backgrounds_off_chosen = new OnClickListener() {
    	public void onClick(View v) {
    		editor.putString("use_background", "N");
    		editor.commit();
    		UpdateExample();
    	}
    };
    private SeekBar.OnSeekBarChangeListener bg_opacity_changed = new SeekBar.OnSeekBarChangeListener() {
    	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
    	public void onStartTrackingTouch(SeekBar seekBar) {}
    	// Saving only when the touch ends avoids a write and a full preview rebuild for every
    	// progress step; the progress is stored as a decimal string, e.g. 128 becomes "128".
    	public void onStopTrackingTouch(SeekBar seekBar) {
    		editor.putString("background_alpha", Integer.toString(seekBar.getProgress()));
    		editor.commit();
    		UpdateExample();
    	}
    };
    private OnClickListener boxes_on_chosen = new OnClickListener() {
    	public void onClick(View v) {
    		editor.putString("use_boxes", "Y");
    		editor.commit();
    		UpdateExample();
    	}
    };
    private OnClickListener boxes_off_chosen = new OnClickListener() {
    	public void onClick(View v) {
    		editor.putString("use_boxes", "N");
    		editor.commit();
    		UpdateExample();
    	}
    };
    private OnClickListener box_bg_black_chosen = new OnClickListener() {
    	public void onClick(View v) {
    		editor.putString("box_background", "B");
    		editor.commit();
    		UpdateExample();
    	}
    };
    private OnClickListener box_bg_white_chosen = new OnClickListener() {
    	public void onClick(View v) {
    		editor.putString("box_background", "W");
    		editor.commit();
    		UpdateExample();
    	}
    };
    private OnClickListener box_color_on_chosen = new OnClickListener() {
    	public void onClick(View v) {
    		editor.putString("box_coloring", "Y");
    		editor.commit();
    		UpdateExample();
    	}
    };
    private OnClickListener box_color_off_chosen = new OnClickListener() {
    	public void onClick(View v) {
    		editor.putString("box_coloring", "N");
    		editor.commit();
    		UpdateExample();
    	}
    };
    private SeekBar.OnSeekBarChangeListener box_opacity_changed = new SeekBar.OnSeekBarChangeListener() {
    	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
    	public void onStartTrackingTouch(SeekBar seekBar) {}
    	public void onStopTrackingTouch(SeekBar seekBar) {
    		editor.putString("box_opacity", Integer.toString(seekBar.getProgress()));
    		editor.commit();
    		UpdateExample();
    	}
    };
    private OnClickListener icons_on_chosen = new OnClickListener() {
    	public void onClick(View v) {
    		editor.putString("show_icons", "Y");
    		editor.commit();
    		UpdateExample();
    	}
    };
    private OnClickListener icons_off_chosen = new OnClickListener() {
    	public void onClick(View v) {
    		editor.putString("show_icons", "N");
    		editor.commit();
    		UpdateExample();
    	}
    };
    private OnClickListener accent_gold_chosen = new OnClickListener() {
    	public void onClick(View v) {
    		// These hex strings must stay identical to the ones compared in onCreate, or the saved
    		// choice will not show as checked when the screen reopens.
    		editor.putString("accent_color", "#FFCC33");
    		editor.commit();
    		UpdateExample();
    	}
    };
    private OnClickListener accent_red_chosen = new OnClickListener() {
    	public void onClick(View v) {
    		editor.putString("accent_color", "#FF0033");
    		editor.commit();
    		UpdateExample();
    	}
    };
    private OnClickListener accent_blue_chosen = new OnClickListener() {
    	public void onClick(View v) {
    		editor.putString("accent_color", "#3333FF");
    		editor.commit();
    		UpdateExample();
    	}
    };
    private OnClickListener accent_green_chosen = new OnClickListener() {
    	public void onClick(View v) {
    		editor.putString("accent_color", "#00CC00");
    		editor.commit();
    		UpdateExample();
    	}
    };
    private OnClickListener accent_purple_chosen = new OnClickListener() {
    	public void onClick(View v) {
    		editor.putString("accent_color","#990099");
    		editor.commit();
    		UpdateExample();
    	}
    };
    private OnClickListener accent_pink_chosen = new OnClickListener() {
    	public void onClick(View v) {
    		editor.putString("accent_color","#FF3399");
    		editor.commit();
    		UpdateExample();
    	}
    };
    private SeekBar.OnSeekBarChangeListener text_size_changed = new SeekBar.OnSeekBarChangeListener() {
    	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
    	public void onStartTrackingTouch(SeekBar seekBar) {}
    	public void onStopTrackingTouch(SeekBar seekBar) {
    		editor.putString("text_size", Integer.toString(seekBar.getProgress()));
    		editor.commit();
    		UpdateExample();
    	}
    };
    /**
     * Reads the stored values again rather than relying on the fields, because the listeners
     * change only the store. The theme and accent_color fields are refreshed here, while
     * use_background and background_alpha are read into locals that shadow the fields.
     */
    private void UpdateExample() {
        /* 
         * helper method to sort/monkey with a bunch of stuff
         */
    	String use_background = app_preferences.getString("use_background", getString(R.string.background_default));
	    Integer background_alpha = Integer.parseInt(app_preferences.getString("background_alpha", getString(R.string.background_default_opacity)));
	    theme = app_preferences.getString("theme", getString(R.string.theme_default));
        accent_color = app_preferences.getString("accent_color", getString(R.string.accent_color));
       	TextView main_title = (TextView) findViewById(R.id.tvPageTitle);
   	    // The typeface is loaded from assets on every refresh, from the fonts folder under the
   	    // name held in the font_name string resource.
   	    main_title.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/"+getString(R.string.font_name)));
    	// Color.parseColor throws IllegalArgumentException for text it cannot read, so the stored
    	// accent must be a #RRGGBB or #AARRGGBB string.
    	main_title.setTextColor(Color.parseColor(accent_color));
	    if (use_background.contentEquals("Y")) {
	        Bitmap bmImg = BitmapFactory.decodeResource(getResources(),R.drawable.background);
	        ImageView forum_background = (ImageView) findViewById(R.id.forum_background);
	        forum_background.setImageBitmap(bmImg);
	        // ImageView.setAlpha(int) takes 0 (transparent) to 255 (opaque).
	        forum_background.setAlpha(background_alpha);
	    } else {
	        ImageView forum_background = (ImageView) findViewById(R.id.forum_background);
	        // Clearing the bitmap hides the image when backgrounds are off.
	        forum_background.setImageBitmap(null);
	    }
	    LinearLayout main_layout = (LinearLayout) findViewById(R.id.theme_example_main);
    	// Removing the old sample views first keeps repeated refreshes from stacking copies of the
    	// preview.
    	main_layout.removeAllViews();
    	//background
	    RelativeLayout overlay = (RelativeLayout) findViewById(R.id.example_overlay_background);
    	if (theme.contentEquals("0")) { 
    		overlay.setBackgroundColor(Color.WHITE);	
    	} else {
    		overlay.setBackgroundColor(Color.BLACK);
    	}
       	// New sample views are built on every refresh; ThreadX, for one, reads its settings in its
       	// constructor, so an old instance would still show the previous settings.
       	Category ca = new Category(this);
       	ca.subforum_icon = "n/a";
       	ca.category_name = "Fun Category";
       	ca.category_description = "2011-09-23 11:23:00 : I like to eat pie";
       	ca.setup_category();
       	main_layout.addView(ca);
      	ThreadX tx = new ThreadX(this);
       	tx.thread_subject = "Important Thread";
       	// "User42" has six characters, under the 13-character limit, so setup_thread shows it
       	// unchanged.
       	tx.thread_author = "User42";
       	tx.thread_lastupdate = "2011-09-23 11:23:00";
       	tx.thread_replies = "2";
       	// Sticky "1" with the default unlocked state shows the sticky style: a red-tinted box when
       	// boxes and box colouring are both "Y", otherwise red subject text.
       	tx.thread_sticky = "1";
       	tx.setup_thread();
       	main_layout.addView(tx);
    	Post po = new Post(this);
    	po.post_author = "Mr. Cool!";
    	po.post_timestamp = "2011-09-23 11:23:00";
    	po.post_body = "Hey guys I'm new, how do I get colored text?";
    	po.post_tagline = "My Awesome Tagline!";
    	po.post_avatar = "n/a";
    	po.post_color = "#0033ff";
    	po.post_picture = "0";
    	// As with the other samples, the fields are assigned before the setup call that renders
    	// them.
    	po.setup_post();
       	main_layout.addView(po);
    }
}
