/*
 * Covers the settings tab and the screens it opens: the server address, look and feel with
 * gestures, the entry links, profile editing, password change, avatar upload and theme selection.
 * Each test starts from a launched, accepted app. Dialogs are reached through their latest
 * instance. Helpers stand in for parts of the device: Gallery answers the media lookup for a
 * picked image, preview snapshots the theme preview, drag slides a seek bar, and row finds a list
 * row. Results are checked on the server, in the saved preferences and on relaunched screens.
 */
package com.bravimex.discussions.mma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import forumserver.ForumServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Rule
	public final Device device = new Device();

	@Before
	public void start() throws Exception {
		device.launch();
		device.tap("Accept");
	}

	private static View dialog(int id) {
		// Looks inside the most recently shown dialog, so callers must use it while the dialog
		// they mean is still the latest.
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	@Test
	public void serverSettingsShowSaveRestoreTheDefaultAndCancel() throws Exception {
		ForumServer second = ForumServer.start(0);
		try {
			// Renamed so that a relaunch shows which server the app talks to.
			second.subforums.get(0).name = "Second Server Chat";
			device.tab(5);
			device.tap("Server Settings");
			assertEquals(device.server.url(), text(dialog(R.id.settings_dialog_server_address)));
			((TextView) dialog(R.id.settings_dialog_server_address)).setText(second.url());
			device.tap("Cancel");
			// Cancel keeps the saved address as it was.
			assertEquals(device.server.url(), Device.prefs().getString("server_address", ""));
			device.tap("Server Settings");
			device.tap("Default");
			// Default puts the built-in server_location string back in the field.
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.server_location), text(dialog(R.id.settings_dialog_server_address)));
			((TextView) dialog(R.id.settings_dialog_server_address)).setText(second.url());
			device.tap("Save");
			device.launch();
			// Only after Save and a relaunch does the list come from the second server.
			assertTrue(Device.texts().contains("Second Server Chat"));
		} finally {
			second.stop();
		}
	}

	@Test
	public void lookAndFeelOpensWithTheSavedChoicesAndSavedGesturesWorkOnAThreadList() throws Exception {
		device.tab(5);
		device.tap("Look and Feel");
		device.tap(dialog(R.id.rbnLight));
		device.tap(dialog(R.id.rbnBGOff));
		device.tap(dialog(R.id.rbnTGOff));
		device.tap("Save");
		device.tap("Look and Feel");
		// Reopening the dialog shows the three saved choices checked.
		for (int id : new int[] {R.id.rbnLight, R.id.rbnBGOff, R.id.rbnTGOff}) assertTrue(((CompoundButton) dialog(id)).isChecked());
		device.tap(dialog(R.id.rbnTGOn));
		device.tap("Save");
		assertEquals("Restart app for all settings to take effect!", ShadowToast.getTextOfLatestToast());
		device.tab(0);
		device.tap("General Chat");
		device.next();
		device.tap("Introductions");
		Activity threads = device.next();
		assertFalse(Device.texts().contains("Hello from member 5"));
		// With gestures on, a next gesture on the thread list brings in a thread that was not
		// shown before.
		device.gesture(threads, "next");
		device.idle();
		assertTrue(Device.texts().contains("Hello from member 5"));
	}

	@Test
	public void lookAndFeelOnAFreshInstallShowsAndSavesTheDefaultsThatTheScreensUse() throws Exception {
		device.tab(5);
		device.tap("Look and Feel");
		assertTrue(((CompoundButton) dialog(R.id.rbnBGOn)).isChecked() && ((CompoundButton) dialog(R.id.rbnTGOff)).isChecked());
		device.tap("Save");
		// Saving the untouched defaults writes use_background Y and gestures N, joined here as "Y
		// N".
		assertEquals("Y N", Device.prefs().getString("use_background", "") + " " + Device.prefs().getString("gestures", ""));
	}

	@Test
	public void settingsEntriesOpenTheirScreensDialogsAndLinks() throws Exception {
		device.tab(5);
		device.tap("Edit My Profile");
		// Each entry is checked by the class named in the last started intent.
		assertEquals(Edit_Profile.class.getName(), Device.started().getComponent().getClassName());
		device.tap("Theme Selection");
		assertEquals(ThemeSelection.class.getName(), Device.started().getComponent().getClassName());
		device.tap("Change Password");
		assertTrue(ShadowDialog.getLatestDialog() instanceof Settings_Password && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		device.tap("License Agreement");
		device.tap("Close");
		// The links sit at the end of the list, which is scrolled to row 8 below. A ListView only
		// builds the rows in view, so tapping by text would not find them otherwise.
		String[][] links = {{"Donate", "http://www.vendor.example/donatem.html"}, {"Discussions Online", "http://www.forum-portal.example"}, {"Ape Market", "http://market.vendor.example"}};
		((ListView) device.tab().findViewById(R.id.layoutMain)).setSelection(8);
		device.idle();
		for (String[] link : links) {
			device.tap(link[0]);
			Intent view = Device.started();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			// Each link starts a view intent for its own address.
			assertEquals(link[1], view.getDataString());
		}
	}

	private Activity editProfile() throws Exception {
		device.login("alice", "alicepass");
		device.tab(5);
		device.tap("Edit My Profile");
		// Needs a logged-in user, since the profile screen shows that user's server fields and
		// submits them.
		return device.next();
	}

	@Test
	public void editProfileShowsTheServersFieldsAndSubmitsNewOnes() throws Exception {
		Activity profile = editProfile();
		assertEquals("alice", text(profile.findViewById(R.id.edit_profile_username)));
		assertEquals("Hello there", text(profile.findViewById(R.id.edit_profile_tagline)));
		assertEquals("Ogdenville", text(profile.findViewById(R.id.edit_profile_location)));
		assertEquals("Just a regular who likes cycling.", text(profile.findViewById(R.id.edit_profile_about)));
		DatePicker birthday = profile.findViewById(R.id.edit_profile_birthday);
		// DatePicker months count from 0, so the month is printed here plus 1.
		assertEquals("1992-1-5", birthday.getYear() + "-" + (birthday.getMonth() + 1) + "-" + birthday.getDayOfMonth());
		assertTrue(((CompoundButton) profile.findViewById(R.id.edit_profile_female)).isChecked());
		((TextView) profile.findViewById(R.id.edit_profile_tagline)).setText("Faster every day");
		((TextView) profile.findViewById(R.id.edit_profile_location)).setText("Capital City");
		((TextView) profile.findViewById(R.id.edit_profile_about)).setText("Rides at dawn.");
		// Month 6 is July, which the server stores as 1993-7-20.
		birthday.updateDate(1993, 6, 20);
		device.tap(profile.findViewById(R.id.edit_profile_male));
		device.tap("Submit");
		// Index 2 in the server's user list is the user logged in by editProfile.
		ForumServer.User alice = device.server.users.get(2);
		assertEquals("Faster every day|Capital City|Rides at dawn.|M|1993-7-20", String.join("|", alice.tagline, alice.location, alice.about, alice.gender, alice.birthday));
		assertEquals("Profile updated!", ShadowToast.getTextOfLatestToast());
		assertTrue(profile.isFinishing());
	}

	@Test
	public void changePasswordOnlyChangesItWhenTheOldOneMatches() throws Exception {
		Activity profile = editProfile();
		// The wrong old password runs first, so the second pass still starts from the original
		// password.
		for (String old : new String[] {"wrongpass", "alicepass"}) {
			device.tap(profile.findViewById(R.id.btnChangePassword));
			((TextView) dialog(R.id.password_old)).setText(old);
			((TextView) dialog(R.id.passsword_new)).setText("newpass");
			device.tap(dialog(R.id.change_password_submit));
			// After the wrong password, the server and the stored login keep the original; after
			// the right one, both hold newpass.
			assertEquals(old.equals("wrongpass") ? "alicepass" : "newpass", device.server.users.get(2).password);
			assertEquals(device.server.users.get(2).password, Device.prefs().getString("logged_password", ""));
			assertEquals(old.equals("wrongpass") ? "Your old password does not match." : "Password changed!", ShadowToast.getTextOfLatestToast());
		}
	}

	/** Stands in for the system's media store that the gallery's answer points into. */
	public static class Gallery extends ContentProvider {
		/**
		 * Set by the test before the provider is registered; every query returns it.
		 */
		static String path;
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(columns);
			// The row holds only the file path, and MatrixCursor needs one value per column, so a
			// query must ask for exactly one column.
			c.addRow(new Object[] {path});
			return c;
		}
		public String getType(Uri uri) { return "image/png"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String where, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	@Test
	public void aNewAvatarFromTheCameraOrTheGalleryIsUploaded() throws Exception {
		Activity profile = editProfile();
		File picked = new File(profile.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			// A 12 by 9 PNG stands for the gallery pick; its width of 12 tells it apart from the
			// camera's 8-wide bitmap.
			Bitmap.createBitmap(12, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Gallery.path = picked.getPath();
		Robolectric.setupContentProvider(Gallery.class, "media");
		ShadowActivity shadow = shadowOf(profile);
		for (String source : new String[] {"From Camera", "From Gallery"}) {
			device.tap("Set Avatar");
			device.tap(source);
			Intent request = shadow.getNextStartedActivityForResult().intent;
			Intent result = source.equals("From Camera") ? new Intent().putExtra("data", Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888))
					: new Intent().setData(Uri.parse("content://media/external/images/media/7"));
			// Robolectric does not deliver activity results by itself, so each request is answered
			// by hand, and idle lets the upload finish.
			shadow.receiveResult(request, Activity.RESULT_OK, result);
			device.idle();
			Bitmap avatar = BitmapFactory.decodeByteArray(device.server.files.get("/images/icons/u5003.jpg"), 0, device.server.files.get("/images/icons/u5003.jpg").length);
			// The uploaded image's width shows its source: 8 for the camera, 12 for the gallery.
			assertEquals(source, source.equals("From Camera") ? 8 : 12, avatar.getWidth());
		}
	}

	private static Bitmap preview(Activity screen) {
		View title = screen.findViewById(R.id.tvPageTitle), example = screen.findViewById(R.id.example_overlay_background);
		// The bitmap is as wide as the example area and tall enough for the title above it. For
		// example, a 40 px title over a 300 px example gives 340 px.
		Bitmap shot = Bitmap.createBitmap(example.getWidth(), title.getHeight() + example.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		title.draw(canvas);
		canvas.translate(0, title.getHeight());
		example.draw(canvas);
		return shot;
	}

	private void drag(SeekBar bar) {
		long t = SystemClock.uptimeMillis();
		float[] xs = {bar.getWidth() * 0.2f, bar.getWidth() * 0.8f, bar.getWidth() * 0.8f};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		// Presses at 20% of the width, moves to 80% and lifts there, 50 ms apart at mid-height. On
		// a 200 px bar, x goes 40, 160, 160.
		for (int i = 0; i < 3; i++) bar.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], xs[i], bar.getHeight() / 2f, 0));
		device.idle();
	}

	/**
	 * Climbs to the enclosing Category row; the view passed in must lie inside one.
	 */
	private static View row(View v) {
		while (!(v instanceof Category)) v = (View) v.getParent();
		return v;
	}

	@Test
	public void everyThemeControlSavesAtOnceThePreviewFollowsAndOtherScreensUseTheLook() throws Exception {
		device.tab(5);
		device.tap("Theme Selection");
		Activity theme = device.next();
		// Each row holds the control's id, the preference it must save and the value expected. A
		// null value means the seek bar's own progress.
		Object[][] controls = {{R.id.theme_overall_light, "theme", "0"}, {R.id.theme_overall_dark, "theme", "1"},
				{R.id.theme_backgrounds_off, "use_background", "N"}, {R.id.theme_backgrounds_on, "use_background", "Y"},
				{R.id.theme_seek_bg_opacity, "background_alpha", null},
				{R.id.theme_boxes_off, "use_boxes", "N"}, {R.id.theme_boxes_on, "use_boxes", "Y"},
				{R.id.theme_box_bg_white, "box_background", "W"}, {R.id.theme_box_bg_black, "box_background", "B"},
				{R.id.theme_seek_box_opacity, "box_opacity", null},
				{R.id.theme_box_color_on, "box_coloring", "Y"}, {R.id.theme_box_color_off, "box_coloring", "N"},
				{R.id.theme_icons_off, "show_icons", "N"}, {R.id.theme_icons_on, "show_icons", "Y"},
				{R.id.theme_accent_red, "accent_color", "#FF0033"}, {R.id.theme_accent_blue, "accent_color", "#3333FF"},
				{R.id.theme_accent_green, "accent_color", "#00CC00"}, {R.id.theme_accent_purple, "accent_color", "#990099"},
				{R.id.theme_accent_gold, "accent_color", "#FFCC33"}, {R.id.theme_accent_pink, "accent_color", "#FF3399"},
				{R.id.theme_seek_text_size, "text_size", null}};
		// Rows run in table order, so each key ends on its last value: dark theme, boxes on, black
		// boxes, pink accent, and so on.
		for (Object[] control : controls) {
			Bitmap before = preview(theme);
			View v = theme.findViewById((Integer) control[0]);
			if (v instanceof SeekBar) drag((SeekBar) v); else device.tap(v);
			String saved = control[2] != null ? (String) control[2] : String.valueOf(((SeekBar) v).getProgress());
			assertEquals(saved, Device.prefs().getString((String) control[1], null));
			// Every control, taken alone, must change the preview snapshot.
			assertFalse(control[1] + " left the preview as it was", before.sameAs(preview(theme)));
		}
		device.launch();
		// After a relaunch, the page title uses the last accent chosen.
		assertEquals(Color.parseColor("#FF3399"), ((TextView) device.tab().findViewById(R.id.tvPageTitle)).getCurrentTextColor());
		device.tap("General Chat");
		device.next();
		int opacity = Integer.parseInt(Device.prefs().getString("box_opacity", ""));
		// Category rows use the black box background with the saved slider value as alpha: opacity
		// 120 gives argb(120, 0, 0, 0).
		assertEquals(Color.argb(opacity, 0, 0, 0), ((ColorDrawable) row(Device.find("Off Topic")).getBackground()).getColor());
	}
}
