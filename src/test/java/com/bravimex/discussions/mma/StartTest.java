/*
 * Drives the first-start flow through the Device rule and judges it by the texts on screen, the
 * shared preferences and the activity state: accepting or refusing the licence, subforum ordering,
 * and logout by gesture.
 */
package com.bravimex.discussions.mma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public final Device device = new Device();

	@Test
	public void firstStartShowsTheLicenceThenTheSubforumsUnderTheirHeadings() throws Exception {
		device.launch();
		assertTrue(Device.texts().contains("Accept"));
		device.tap("Accept");
		List<String> texts = Device.texts();
		assertFalse(texts.contains("Accept"));
		// indexOf returns -1 for absent text, so each of these checks needs the later entry on
		// screen.
		assertTrue(texts.indexOf("Community") < texts.indexOf("General Chat"));
		assertTrue(texts.indexOf("General Chat") < texts.indexOf("Hobbies"));
		assertTrue(texts.indexOf("Hobbies") < texts.indexOf("Cycling"));
		assertTrue(device.tab() instanceof Subforums);
	}

	@Test
	public void refusingTheLicenceClosesTheApp() throws Exception {
		device.launch();
		device.tap("Refuse");
		assertTrue(device.main.isFinishing());
	}

	@Test
	public void logoutGestureRestartsTheTabHostLoggedOut() throws Exception {
		device.launch();
		device.tap("Accept");
		device.login("alice", "alicepass");
		assertEquals("5003", Device.prefs().getString("logged_userid", "0"));
		// Opens the app anew, now with the logged-in user id already stored in the preferences.
		device.launch();
		Activity subforums = device.tab();
		device.gesture(subforums, "logout");
		device.tap("Yes");
		// The logged-out value equals the default given to getString, so this holds whether the
		// key was reset to "0" or removed.
		assertEquals("0", Device.prefs().getString("logged_userid", "0"));
		assertTrue(device.next() instanceof Main);
		assertTrue(device.main.isDestroyed());
	}
}
