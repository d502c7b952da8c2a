/*
 * Drives the app against the test forum server to check posting and moderation. It covers new
 * threads, replies, edits and quotes, the post and thread menus, the author's wall, which menu
 * items each kind of user gets, and actions the server refuses. Each test starts from a launched,
 * accepted app. open restarts the app as a chosen user, write fills the editor, submits it and
 * returns its result, and items reads a long-press menu. Assertions check both the shown texts and
 * the server's own lists.
 */
package com.bravimex.discussions.mma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import forumserver.ForumServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PostingTest {
	/**
	 * Expected menu items in the order shown: for a reader, for a moderator on a post, and for a
	 * moderator on a thread. NONE means the long-press opens no menu.
	 */
	private static final List<String> NONE = List.of(), READER = List.of("Quote", "Follow Author", "Message Author"),
			MODERATOR = List.of("Delete", "Quote", "Follow Author", "Message Author"), THREAD = List.of("Sticky", "Lock", "Delete", "Move");
	@Rule
	public final Device device = new Device();

	@Before
	public void start() throws Exception {
		device.launch();
		device.tap("Accept");
	}

	/** Restarts the app as this user (null: logged out) and taps through the screens, each tap opening the next. */
	private Activity open(String user, String password, String... taps) throws Exception {
		device.launch();
		// A stored user id other than "0" means someone is still logged in, so they are logged out
		// first. "0" is also the default when nothing is stored.
		if (!Device.prefs().getString("logged_userid", "0").equals("0")) device.menu(device.tab(), R.id.menuLogout);
		if (user != null) device.login(user, password);
		Activity screen = device.tab();
		for (String t : taps) {
			device.tap(t);
			// Each tap must open a new screen, which becomes the current one.
			screen = device.next();
		}
		return screen;
	}

	/** Writes in the New_Post screen (%s: the text it came with), submits, and hands its result to the caller. */
	private void write(Activity caller, Activity editor, String subject, String body) {
		TextView text = editor.findViewById(R.id.new_post_body);
		if (subject != null) ((TextView) editor.findViewById(R.id.new_post_subject)).setText(subject);
		// The body is a format string. With "%sAgreed." and a prefilled quote Q, the field becomes
		// Q followed by Agreed. A body without %s replaces the prefilled text.
		text.setText(String.format(body, text.getText()));
		device.tap(editor.findViewById(R.id.new_post_submit));
		// Submitting must close the editor. Robolectric does not pass its result back by itself,
		// so the next line hands the caller the editor's result code, and idle lets the caller
		// reload.
		assertTrue(editor.isDestroyed());
		shadowOf(caller).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), null);
		device.idle();
	}

	/** The context menu items a long-press on the row shows; the menu is then closed. */
	private List<String> items(String text) {
		int before = Device.texts().size();
		device.press(text);
		// The menu items are taken as the first new entries of Device.texts(). With 10 texts
		// before and 14 after, entries 0 to 3 are the items.
		List<String> shown = new ArrayList<>(Device.texts().subList(0, Device.texts().size() - before));
		// Only a menu that was shown is cancelled; with no menu, the latest dialog would be some
		// older one.
		if (!shown.isEmpty()) ShadowDialog.getLatestDialog().cancel();
		device.idle();
		return shown;
	}

	private static boolean shows(String part) {
		return Device.texts().stream().anyMatch(t -> t.contains(part));
	}

	private ForumServer.Post post(String text) {
		// Matches a post by body or by subject; returns null once the server no longer holds it.
		return device.server.posts.stream().filter(p -> p.text.equals(text) || p.subject.equals(text)).findFirst().orElse(null);
	}

	@Test
	public void newThreadReplyQuoteAndEditReloadTheLists() throws Exception {
		Activity threads = open("alice", "alicepass", "General Chat", "Off Topic");
		device.menu(threads, R.id.menuPost);
		Activity editor = device.next();
		int count = device.server.posts.size();
		device.tap(editor.findViewById(R.id.new_post_submit));
		// An empty submit is refused: the editor stays open and the server gets no post.
		assertFalse(editor.isFinishing());
		assertEquals(count, device.server.posts.size());
		write(threads, editor, "Training plans", "Who has one?");
		assertTrue(shows("Training plans"));
		device.tap("Training plans");
		Activity posts = device.next();
		device.menu(posts, R.id.menuPost);
		write(posts, device.next(), null, "Mine is short.");
		assertTrue(shows("Mine is short."));
		device.press("Mine is short.");
		device.tap("Edit");
		write(posts, device.next(), null, "Mine is long.");
		assertTrue(shows("Mine is long."));
		assertFalse(shows("Mine is short."));
		device.press("Mine is long.");
		device.tap("Quote");
		// Quote prefills the editor with the quoted post, so the reply begins with the quote
		// header checked below.
		write(posts, device.next(), null, "%sAgreed.");
		assertTrue(shows("alice said:"));
	}

	@Test
	public void postMenuFollowsMessagesAndDeletes() throws Exception {
		open("Moddy", "modpass", "General Chat", "Off Topic", "Look at my bike");
		device.press("Nice colour!");
		device.tap("Follow Author");
		assertEquals("Now following alice", ShadowToast.getTextOfLatestToast());
		assertTrue(device.server.follows.getOrDefault("5002", Set.of()).contains("5003"));
		device.press("Nice colour!");
		device.tap("Message Author");
		Activity conversation = device.next();
		assertEquals("alice", ((TextView) conversation.findViewById(R.id.conversation_username)).getText().toString());
		conversation.finish();
		// Closing the conversation and idling brings the posts screen back before the next
		// long-press.
		device.idle();
		device.press("Nice colour!");
		device.tap("Delete");
		assertFalse(shows("Nice colour!"));
		assertNull(post("Nice colour!"));
	}

	@Test
	public void threadMenuStickiesLocksDeletesAndMoves() throws Exception {
		open("Moddy", "modpass", "General Chat", "Off Topic");
		device.press("Look at my bike");
		device.tap("Sticky");
		assertTrue(post("Look at my bike").sticky);
		assertTrue(Device.texts().indexOf("Look at my bike") < Device.texts().indexOf("Welcome to Off Topic"));
		device.press("Look at my bike");
		device.tap("Lock");
		assertTrue(post("Look at my bike").locked);
		assertTrue(shows("LOCKED: Look at my bike"));
		device.press("The long thread");
		device.tap("Delete");
		// Deleting a thread asks first: No keeps the thread, and Yes removes it from both the
		// screen and the server.
		device.tap("No");
		assertTrue(shows("The long thread"));
		device.press("The long thread");
		device.tap("Delete");
		device.tap("Yes");
		assertFalse(shows("The long thread"));
		assertNull(post("The long thread"));
		device.press("LOCKED: Look at my bike");
		device.tap("Move");
		device.tap("Introductions");
		// The moved thread's category on the server now holds the id of the category chosen.
		assertEquals("101", post("Look at my bike").cat);
		// Here the admin account deletes the only thread in another category, which leaves the
		// empty-list message.
		open("Admin", "adminpass", "Cycling", "Road");
		device.press("Best road bikes?");
		device.tap("Delete");
		device.tap("Yes");
		assertTrue(shows("There were no threads found in this category"));
	}

	@Test
	public void authorsWallShowsTheProfileCardAndAbout() throws Exception {
		Activity wall = open(null, null, "General Chat", "Off Topic", "Look at my bike", "alice");
		// The count comes from the server's seeded posts, so the expected Post Count follows the
		// data.
		long count = device.server.posts.stream().filter(p -> p.author.equals("5003")).count();
		assertTrue(Device.texts().containsAll(List.of("alice's Wall", "Birthday: 1992-01-05", "Gender: F", "Post Count: " + count, "Followers: 1")));
		device.tap(wall.findViewById(R.id.wall_profile_area));
		assertTrue(Device.texts().containsAll(List.of("About alice", "Just a regular who likes cycling.")));
	}

	@Test
	public void contextItemsFollowWhoIsAsking() throws Exception {
		open(null, null, "General Chat", "Off Topic");
		assertEquals(NONE, items("The long thread"));
		device.tap("Look at my bike");
		device.next();
		assertEquals(NONE, items("Nice colour!"));

		open("alice", "alicepass", "General Chat", "Off Topic");
		assertEquals(NONE, items("The long thread"));
		device.tap("Look at my bike");
		device.next();
		// An author gets Delete, Edit and Quote on their own post, but only the reader items on
		// anyone else's.
		assertEquals(List.of("Delete", "Edit", "Quote"), items("Nice colour!"));
		assertEquals(READER, items("Here is a picture of my new bike."));
		device.tap("alice");
		device.next();
		// On the wall reached by tapping their own name, the owner gets Sticky, Lock and Delete on
		// a wall thread and the moderator items on its replies.
		assertEquals(List.of("Sticky", "Lock", "Delete"), items("Hi Alice!"));
		device.tap("Hi Alice!");
		device.next();
		assertEquals(MODERATOR, items("Great ride today."));

		open("bob", "bobpass", "General Chat", "Off Topic", "Look at my bike", "alice");
		// Another member on that wall gets no thread menu, and only the reader items on replies.
		assertEquals(NONE, items("Hi Alice!"));
		device.tap("Hi Alice!");
		device.next();
		assertEquals(READER, items("Thanks Bob!"));

		open("Moddy", "modpass", "General Chat", "Off Topic");
		assertEquals(THREAD, items("The long thread"));
		device.tap("Look at my bike");
		device.next();
		assertEquals(MODERATOR, items("Nice colour!"));
		open("Moddy", "modpass", "Cycling", "Road");
		// The moderator account's rights stop outside General Chat: in Cycling it gets no thread
		// menu and only the reader items.
		assertEquals(NONE, items("Best road bikes?"));
		device.tap("Best road bikes?");
		device.next();
		assertEquals(READER, items("A light one."));

		open("Admin", "adminpass", "Cycling", "Road");
		assertEquals(THREAD, items("Best road bikes?"));
		device.tap("Best road bikes?");
		device.next();
		assertEquals(MODERATOR, items("A light one."));
	}

	@Test
	public void refusedActionsLeaveTheScreenAsItWas() throws Exception {
		Activity posts = open("alice", "alicepass", "General Chat", "Off Topic", "LOCKED: Old rules thread");
		device.press("These rules are closed for discussion.");
		device.tap("Quote");
		write(posts, device.next(), null, "%sI disagree.");
		// The server refuses a reply to a locked thread: a toast reports it and the list stays
		// unchanged.
		assertEquals("That thread is locked or gone.", ShadowToast.getTextOfLatestToast());
		assertFalse(shows("I disagree."));
		open("Moddy", "modpass", "General Chat", "Off Topic", "Look at my bike");
		// Changing the password on the server makes the app's stored credentials stale, so the
		// delete is refused and the post stays.
		device.server.users.stream().filter(u -> u.name.equals("Moddy")).findFirst().get().password = "changed elsewhere";
		device.press("Nice colour!");
		device.tap("Delete");
		assertTrue(shows("Nice colour!"));
	}
}
