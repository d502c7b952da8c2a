/*
 * Exercises the social parts of the app for a logged-in user: favorites, the status feed and wall,
 * the following list, and mail in both orientations. Each test launches, accepts and logs in with
 * a password full of special characters. The texts helper reads only the shown texts under one
 * view, so the inbox can be checked apart from an open conversation. Results are checked both on
 * screen and in the test server's lists.
 */
package com.bravimex.discussions.mma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import forumserver.ForumServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {
	@Rule
	public final Device device = new Device();

	@Before
	public void start() throws Exception {
		device.launch();
		device.tap("Accept");
		// The password uses &, # and %, characters with special meaning in URLs, so logging in
		// tests how the app sends credentials.
		device.server.users.get(2).password = "alice &#%pass";
		device.login("alice", "alice &#%pass");
	}

	/** The texts shown inside one part of a screen. */
	private static List<String> texts(View v, List<String> into) {
		// Walks depth first in child order, keeping only text views that are actually shown.
		if (v instanceof TextView && v.isShown()) into.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), into);
		return into;
	}

	private static List<String> inbox(Activity mail) {
		// Scoped to the inbox list, so the texts of an open conversation pane are left out.
		return texts(mail.findViewById(R.id.inbox_main), new ArrayList<>());
	}

	private void back(Activity screen) {
		screen.onBackPressed();
		device.idle();
	}

	private ForumServer.Mail lastMail() {
		// Takes the last entry of the server's mail list as the newest message sent.
		return device.server.mail.get(device.server.mail.size() - 1);
	}

	private Activity following() throws Exception {
		device.tab(2);
		// The label carries the follow count, so it matches only while two users are followed.
		device.tap("Following 2 Users");
		return device.next();
	}

	@Test
	public void favoritesListOpenAndRemove() throws Exception {
		device.tab(1);
		assertTrue(Device.texts().contains("Road"));
		device.press("Road");
		device.tap("Remove from Favorites");
		// One favorite is left on the server after the removal.
		assertEquals(List.of("102"), List.copyOf(device.server.favorites.get("5003")));
		assertFalse(Device.texts().contains("Road"));
		device.tap("Off Topic");
		Activity threads = device.next();
		assertTrue(Device.texts().contains("Welcome to Off Topic"));
		back(threads);
		device.press("Off Topic");
		device.tap("Remove from Favorites");
		assertTrue(Device.texts().contains("There were no items found on your favorites list :("));
	}

	@Test
	public void socialShowsTheFeedPostsAStatusAndOpensFollowingAndMyWall() throws Exception {
		Device.prefs().edit().putString("box_opacity", "8").commit();
		Activity social = device.tab(2);
		List<String> texts = Device.texts();
		assertTrue(texts.containsAll(List.of("Off for a ride", "Baking bread today", "Tidying up General Chat")));
		// One of the server's statuses must stay out of the feed.
		assertFalse(texts.contains("New forum software is live"));
		Device.type(social, R.id.social_status, "Climbing hills");
		device.tap("Update");
		// The new status lands at index 4 of the server's list and shows at once.
		assertEquals("Climbing hills", device.server.statuses.get(4).text);
		assertTrue(Device.texts().contains("Climbing hills"));
		device.tap("My Wall");
		Activity wall = device.next();
		assertTrue(Device.texts().containsAll(List.of("My Wall", "Hi Alice!")));
		back(wall);
		device.tap("Following 2 Users");
		assertTrue(device.next() instanceof Following);
	}

	@Test
	public void followingListsOpensAWallMessagesAndUnfollows() throws Exception {
		device.tab(2);
		// An empty file is placed in the cache first; the avatar view checked below must still end
		// up with a bitmap.
		new FileOutputStream(new File(device.main.getCacheDir(), "u5002.jpg")).close();
		device.tap("Following 2 Users");
		Activity following = device.next();
		assertEquals(List.of("bob", "Moddy"), texts(following.findViewById(R.id.layoutMain), new ArrayList<>()));
		assertNotNull(((BitmapDrawable) ((ImageView) ((View) Device.find("Moddy").getParent()).findViewById(R.id.user_avatar)).getDrawable()).getBitmap());
		device.tap("bob");
		Activity wall = device.next();
		assertTrue(Device.texts().contains("bob's Wall"));
		back(wall);
		device.press("bob");
		device.tap("Send Message");
		Activity conversation = device.next();
		assertTrue(Device.texts().contains("Great, see you there."));
		Device.type(conversation, R.id.conversation_message, "Saturday again?");
		device.tap("Send");
		ForumServer.Mail sent = lastMail();
		// Packs sender, recipient, text and read flag into one string; a message just sent is
		// unread.
		assertEquals("5003>5004 Saturday again? unread", sent.from + ">" + sent.to + " " + sent.text + (sent.read ? " read" : " unread"));
		assertTrue(Device.texts().contains("Saturday again?"));
		back(conversation);
		device.press("Moddy");
		device.tap("Unfollow");
		// Unfollowing removes the entry on the server and the row from the open list.
		assertEquals(List.of("5004"), List.copyOf(device.server.follows.get("5003")));
		assertEquals(List.of("bob"), texts(following.findViewById(R.id.layoutMain), new ArrayList<>()));
	}

	@Test
	public void mailOpensAConversationSendsGoesBackAndDeletes() throws Exception {
		Activity mail = device.tab(3);
		assertEquals(List.of("bob", "1 Unread Messages", "Admin", "1 Unread Messages"), inbox(mail));
		converseAndDelete(mail, true);
	}

	/**
	 * Landscape resources show the conversation beside the inbox.
	 */
	@Test
	@Config(qualifiers = "land")
	public void mailInLandscapeShowsTheConversationBesideTheInbox() throws Exception {
		converseAndDelete(device.tab(3), false);
	}

	/** Opens bob's conversation, sends to him and deletes it; in portrait the conversation takes the inbox's place until Back. */
	private void converseAndDelete(Activity mail, boolean portrait) {
		device.tap("bob");
		assertEquals(View.VISIBLE, mail.findViewById(R.id.conversation_wrapper).getVisibility());
		// In portrait the conversation replaces the inbox; in landscape both stay visible.
		assertEquals(portrait ? View.GONE : View.VISIBLE, mail.findViewById(R.id.inbox_layout).getVisibility());
		assertTrue(Device.texts().contains("Great, see you there."));
		Device.type(mail, R.id.conversation_message, "See you at 9");
		device.tap("Send");
		assertEquals("See you at 9", lastMail().text);
		assertTrue(Device.texts().contains("See you at 9"));
		if (portrait) {
			// Only portrait has a conversation pane for Back to close.
			back(mail);
			assertEquals(View.GONE, mail.findViewById(R.id.conversation_wrapper).getVisibility());
		}
		device.press("bob");
		device.tap("Delete Conversation");
		// No mail to or from that user is left on the server.
		assertTrue(device.server.mail.stream().noneMatch(m -> m.from.equals("5004") || m.to.equals("5004")));
		assertEquals(List.of("Admin", "1 Unread Messages"), inbox(mail));
	}

	@Test
	public void unreadConversationsComeFirstInTheInbox() throws Exception {
		// With that message read, its row reports 0 unread and stays after the row that still has
		// unread mail.
		device.server.mail.get(3).read = true;
		Activity mail = device.tab(3);
		assertEquals(List.of("bob", "1 Unread Messages", "Admin", "0 Unread Messages"), inbox(mail));
	}

	@Test
	public void blankStatusAndMessagesAreNotSent() throws Exception {
		Activity social = device.tab(2);
		Device.type(social, R.id.social_status, "  ");
		device.tap("Update");
		// Whitespace-only input is not sent and stays in the field. The same holds for the inbox
		// reply and the conversation screen below.
		assertEquals("  ", ((TextView) social.findViewById(R.id.social_status)).getText().toString());
		Activity mail = device.tab(3);
		device.tap("bob");
		Device.type(mail, R.id.conversation_message, " ");
		device.tap("Send");
		assertEquals(" ", ((TextView) mail.findViewById(R.id.conversation_message)).getText().toString());
		following();
		device.press("bob");
		device.tap("Send Message");
		Activity conversation = device.next();
		Device.type(conversation, R.id.conversation_message, " ");
		device.tap("Send");
		assertEquals(" ", ((TextView) conversation.findViewById(R.id.conversation_message)).getText().toString());
	}
}
