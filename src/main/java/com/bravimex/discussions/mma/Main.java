/*
 * Builds the app's tabbed start screen: onCreate adds six tabs through add_tab(), which labels
 * each tab and embeds the activity that its intent starts.
 */
package com.bravimex.discussions.mma;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * The start: a tab host that embeds the screens, in the order the gestures step through them.
 */
public class Main extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		TabHost tabs = getTabHost();
		add_tab(tabs, "Discussions", R.drawable.tab_discussions, Subforums.class);
		add_tab(tabs, "Favorites", R.drawable.tab_favorites, Favorites.class);
		add_tab(tabs, "Social", R.drawable.tab_social, Social.class);
		add_tab(tabs, "Mail", R.drawable.tab_mail, Mail.class);
		add_tab(tabs, "Admin", R.drawable.tab_administration, Administration.class);
		add_tab(tabs, "Settings", R.drawable.tab_settings, Settings.class);
	}

	private void add_tab(TabHost tabs, String label, int indicator, Class<?> screen) {
		// The label also serves as the tab's tag, so tags are unique only while the labels are.
		tabs.addTab(tabs.newTabSpec(label).setIndicator(label, getResources().getDrawable(indicator)).setContent(new Intent(this, screen)));
	}
}
