/*
 * Robolectric tests of the app's tab host, options menus, gestures and startup checks, driven
 * through Device as a user would drive them. Each test starts on a launched app whose opening
 * dialog was accepted, and changes what the app will fetch by editing device.server's lists before
 * a refresh, reload or relaunch. device.next() and startedScreen() both consume the recorded
 * start, so each started screen is checked once. device.login opens Login from the current tab's
 * menu, so tests log out before logging in again.
 */
package com.bravimex.discussions.mma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import forumserver.ForumServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
	/**
	 * Starts the forum server before each test; after it, fails the test if the app used the
	 * network on the main thread or put a user's password in a request URL.
	 */
	@Rule
	public final Device device = new Device();

	@Before
	public void start() throws Exception {
		// Every test begins on the tab host after the opening dialog's Accept is tapped.
		device.launch();
		device.tap("Accept");
	}

	private static String startedScreen() {
		Intent i = Device.started();
		// A screen start gives its short class name without the leading dot, such as Mail for
		// .Mail; a link gives the action and the data, separated by one space.
		return i.getComponent() != null ? i.getComponent().getShortClassName().substring(1) : i.getAction() + " " + i.getDataString();
	}

	private static boolean shows(String text) {
		// True only for a shown text that equals this one exactly; part of a longer text does not
		// match.
		return Device.texts().contains(text);
	}

	private void draw(Activity screen, String gesture) {
		device.gesture(screen, gesture);
		device.idle();
	}

	private ForumServer.Post post(String id) {
		// The post is looked up in the server's live list, so edits to it change what the next
		// fetch returns; get() throws if no post has this id.
		return device.server.posts.stream().filter(p -> p.id.equals(id)).findFirst().get();
	}

	/** Subforums, Categories (General Chat), Threads (Off Topic) and Posts (The long thread). */
	private List<Activity> lists() throws Exception {
		// The Subforums tab is the first screen; each tap opens the screen below it, and all four
		// stay open so their menus can be read side by side.
		List<Activity> screens = new ArrayList<>(List.of(device.tab(0)));
		for (String row : new String[] {"General Chat", "Off Topic", "The long thread"}) {
			device.tap(row);
			screens.add(device.next());
		}
		return screens;
	}

	private static String visible(Activity screen) {
		Menu menu = Device.options(screen);
		List<String> titles = new ArrayList<>();
		// Titles are joined in menu order with commas and no spaces, e.g.
		// Refresh,Login,Settings,More Apps when logged out.
		for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) titles.add(menu.getItem(i).getTitle().toString());
		return String.join(",", titles);
	}

	@Test
	public void adminSearchesUsersWithSpacesAndBansOneWhoThenCannotLogIn() throws Exception {
		// A user whose name holds a space, appended after the server's users, so the search must
		// match the whole two-word name.
		device.server.users.add(new ForumServer.User("5009", "bob smith", "bigpass", "smith@mail.example", "N", "0", "default", "", "", "", "0000-00-00", "M"));
		device.login("Admin", "adminpass");
		Activity admin = device.tab(4);
		assertTrue(shows("Admins Only"));
		((TextView) admin.findViewById(R.id.admin_search_query)).setText("bob smith");
		device.tap("Search");
		ViewGroup results = admin.findViewById(R.id.admin_main_layout);
		// Exactly one result row: a User view whose user_name is the full name.
		assertEquals(1, results.getChildCount());
		assertEquals("bob smith", ((User) results.getChildAt(0)).user_name);
		device.tap(results.getChildAt(0));
		// Tapping the row opens a window; the second text on screen, counting from the topmost
		// window, is tapped, and the ban is checked on the server and in the toast.
		device.tap(Device.texts().get(1));
		// Index 4 is the user appended above, since the list held four users before.
		assertTrue(device.server.users.get(4).banned);
		assertEquals("BANNED!", ShadowToast.getTextOfLatestToast());
		// Logging out shows the Login item again, which device.login needs.
		device.menu(device.tab(0), R.id.menuLogout);
		device.login("bob smith", "bigpass");
		assertTrue(shows("Your account has been banned."));
		// The stored user id still reads as "0", so the banned user is not logged in.
		assertEquals("0", Device.prefs().getString("logged_userid", "0"));
	}

	@Test
	public void adminsOnlyRoomIsForModeratorsAndAdminsAndOnlyAdminsGetTheBanDialog() throws Exception {
		device.login("Moddy", "modpass");
		Activity admin = device.tab(4);
		// A moderator reaches the Admins Only room, which opens as its own screen showing the
		// moderation notes.
		device.tap("Admins Only");
		device.next();
		assertTrue(shows("Admins Only") && shows("Moderation notes"));
		((TextView) admin.findViewById(R.id.admin_search_query)).setText("alice");
		device.tap("Search");
		device.tap(((ViewGroup) admin.findViewById(R.id.admin_main_layout)).getChildAt(0));
		// For a moderator, the first text on screen after tapping a result must not begin with
		// WARNING!.
		assertFalse(Device.texts().get(0).startsWith("WARNING!"));
		device.menu(device.tab(0), R.id.menuLogout);
		device.login("alice", "alicepass");
		// The relaunch rebuilds the tabs for alice's login, and her admin tab must not offer the
		// room.
		device.launch();
		device.tab(4);
		assertFalse(shows("Admins Only"));
	}

	@Test
	public void listMenusShowItemsByLoginAndEachPickOpensItsScreen() throws Exception {
		List<Activity> screens = lists();
		for (Activity screen : screens) assertEquals("Refresh,Login,Settings,More Apps", visible(screen));
		device.login("Admin", "adminpass");
		// Logged in as an admin, the items differ by screen: Favorites only on Subforums and
		// Posts, Post only on Threads and Posts.
		assertEquals("Refresh,Logout,Inbox,Social,Favorites,Profile,Admin,Settings,More Apps", visible(screens.get(0)));
		assertEquals("Refresh,Logout,Inbox,Social,Profile,Admin,Settings,More Apps", visible(screens.get(1)));
		assertEquals("Refresh,Post,Logout,Inbox,Social,Profile,Admin,Settings,More Apps", visible(screens.get(2)));
		assertEquals("Refresh,Post,Logout,Inbox,Social,Favorites,Profile,Admin,Settings,More Apps", visible(screens.get(3)));
		// The More Apps target of each list screen, in the order of lists(); only the first
		// screen's differs.
		String[] more = {"http://catalog.example", "http://market.example", "http://market.example", "http://market.example"};
		// picks[p] must start the screen named opened[p]; items hidden on a screen are skipped by
		// the visibility check in the loop.
		int[] picks = {R.id.menuInbox, R.id.menuSocial, R.id.menuFavorites, R.id.menuProfile, R.id.menuAdmin, R.id.menuSettings, R.id.menuPost};
		String[] opened = {"Mail", "Social", "Favorites", "Edit_Profile", "Administration", "Settings", "New_Post"};
		for (int s = 0; s < 4; s++) {
			Activity screen = screens.get(s);
			for (int p = 0; p < picks.length; p++) {
				if (!Device.options(screen).findItem(picks[p]).isVisible()) continue;
				device.menu(screen, picks[p]);
				assertEquals(opened[p], startedScreen());
			}
			device.menu(screen, R.id.menuMoreApps);
			assertEquals(Intent.ACTION_VIEW + " " + more[s], startedScreen());
		}
		// Server data under each screen changes, and Refresh on screen s must bring fresh[s] onto
		// the screen.
		device.server.subforums.get(0).name = "Fresh Chat";
		device.server.categories.get(1).name = "Fresh Topic";
		post("3").subject = "Fresh thread";
		post("3").text = "Fresh start";
		String[] fresh = {"Fresh Chat", "Fresh Topic", "Fresh thread", "Fresh start"};
		for (int s = 0; s < 4; s++) {
			device.menu(screens.get(s), R.id.menuRefresh);
			assertTrue(fresh[s], shows(fresh[s]));
		}
		// Logs out from the innermost screen outward and logs in again except after the last,
		// because the next screen shows Logout only while logged in and menu() fails on a hidden
		// item.
		for (int s = 3; s >= 0; s--) {
			device.menu(screens.get(s), R.id.menuLogout);
			assertEquals("0", Device.prefs().getString("logged_userid", "0"));
			device.menu(screens.get(s), R.id.menuLogin);
			assertEquals("Login", startedScreen());
			if (s > 0) device.login("Admin", "adminpass");
		}
	}

	@Test
	public void onlyLevelsDAAndMSeeTheAdminMenuItem() throws Exception {
		List<Activity> screens = lists();
		// The fourth server user gets level A before anyone logs in.
		device.server.users.get(3).level = "A";
		// Each row holds a name, a password and whether the Admin item must be visible.
		String[][] logins = {{"alice", "alicepass", "false"}, {"Moddy", "modpass", "true"}, {"bob", "bobpass", "true"}};
		for (String[] login : logins) {
			device.login(login[0], login[1]);
			for (Activity screen : screens) assertEquals(login[0], Boolean.parseBoolean(login[2]), Device.options(screen).findItem(R.id.menuAdmin).isVisible());
			// Logging out shows the Login item again for the next row's login.
			device.menu(screens.get(0), R.id.menuLogout);
		}
	}

	@Test
	public void nextAndPrevGesturesStepRoundTheTabScreensInOrder() throws Exception {
		device.login("alice", "alicepass");
		device.launch();
		// The order in which the next gesture walks the tab screens; prev walks it backwards.
		Class<?>[] ring = {Subforums.class, Favorites.class, Social.class, Mail.class, Administration.class, Settings.class};
		Activity screen = device.tab();
		for (int step = 1; step <= 12; step++) {
			draw(screen, step <= 6 ? "next" : "prev");
			// A screen inside the tab host has the host as its parent, and the gesture must finish
			// the host; a screen opened alone has no parent and must finish itself.
			assertTrue((screen.getParent() != null ? screen.getParent() : screen).isFinishing());
			screen = device.next();
			// Steps 1 to 6 go forward with step % 6, so step 6 wraps to Subforums; steps 7 to 12
			// go back with 12 - step, e.g. step 7 gives Settings and step 12 Subforums.
			assertEquals(ring[step <= 6 ? step % 6 : 12 - step], screen.getClass());
		}
	}

	@Test
	public void listGesturesReloadStartAPostTurnPagesAndLogOut() throws Exception {
		device.login("alice", "alicepass");
		// Turns on the option behind rbnTGOn in the Settings tab's Look and Feel dialog and saves
		// it before relaunching.
		device.tab(5);
		device.tap("Look and Feel");
		device.tap(ShadowDialog.getLatestDialog().findViewById(R.id.rbnTGOn));
		device.tap("Save");
		device.launch();
		device.server.subforums.add(new ForumServer.Subforum("2005", "Fresh Chat", "", "n/a", "Hobbies", "n/a"));
		// Each reload runs twice, so a reload whose answer has not changed must still leave the
		// new row on screen.
		draw(device.tab(), "reload");
		assertTrue(shows("Fresh Chat"));
		draw(device.tab(), "reload");
		assertTrue(shows("Fresh Chat"));
		device.tap("General Chat");
		Activity categories = device.next();
		device.server.categories.get(0).name = "Fresh Intros";
		draw(categories, "reload");
		assertTrue(shows("Fresh Intros"));
		draw(categories, "reload");
		assertTrue(shows("Fresh Intros"));
		device.tap("Fresh Intros");
		Activity threads = device.next();
		post("125").subject = "Fresh thread";
		draw(threads, "reload");
		assertTrue(shows("Fresh thread"));
		// Next shows the second page of threads, from which the first page's Fresh thread is gone.
		draw(threads, "next");
		assertTrue(shows("Hello from member 5") && !shows("Fresh thread"));
		draw(threads, "prev");
		assertTrue(shows("Fresh thread"));
		draw(threads, "new");
		assertEquals("New_Post", startedScreen());
		// Prev on the first page leaves the list, finishing the threads screen.
		draw(threads, "prev");
		assertTrue(threads.isFinishing());
		// Next on a categories screen starts Social and finishes the categories screen; prev on
		// one starts Settings.
		draw(categories, "next");
		assertEquals("Social", startedScreen());
		assertTrue(categories.isFinishing());
		device.tap("General Chat");
		draw(device.next(), "prev");
		assertEquals("Settings", startedScreen());
		List<Activity> screens = lists();
		Activity posts = screens.get(3);
		post("3").text = "Fresh start";
		draw(posts, "reload");
		assertTrue(shows("Fresh start"));
		draw(posts, "next");
		assertTrue(shows("Reply number 22.") && !shows("Fresh start"));
		draw(posts, "prev");
		assertTrue(shows("Fresh start"));
		draw(posts, "new");
		assertEquals("New_Post", startedScreen());
		// The logout gesture on categories, threads and posts asks for confirmation, logs out and
		// restarts the same screen while the old one finishes; alice logs in again before the next
		// one.
		for (Activity screen : screens.subList(1, 4)) {
			draw(screen, "logout");
			device.tap("Yes");
			assertEquals("0", Device.prefs().getString("logged_userid", "0"));
			assertEquals(screen.getClass().getSimpleName(), startedScreen());
			assertTrue(screen.isFinishing());
			device.login("alice", "alicepass");
		}
		Activity mail = device.tab(3);
		device.server.mail.add(new ForumServer.Mail("5002", "5003", "2024-06-01 10:00:00", "0", "Hi"));
		draw(mail, "reload");
		assertTrue(shows("Moddy"));
		device.tab(2);
		device.tap("Following 2 Users");
		Activity following = device.next();
		// A follow is added and the first server user renamed, so the reloaded list must show
		// Chief.
		device.server.follows.get("5003").add("5001");
		device.server.users.get(0).name = "Chief";
		draw(following, "reload");
		assertTrue(shows("Chief"));
		Activity favorites = device.tab(1);
		device.server.favorites.get("5003").add("401");
		draw(favorites, "reload");
		assertTrue(shows("Recipes"));
		draw(favorites, "reload");
		assertTrue(shows("Recipes"));
		draw(favorites, "logout");
		device.tap("Yes");
		assertEquals("0", Device.prefs().getString("logged_userid", "0"));
		// Logging out from the Favorites tab restarts the app from Main.
		assertEquals("Main", startedScreen());
	}

	@Test
	public void theLogoutGestureOfFavoritesOrSubforumsShownAloneRestartsThatScreenLoggedOut() throws Exception {
		// Favorites is shown alone by a next gesture from Subforums; Subforums alone by a prev
		// gesture from that Favorites screen.
		for (String alone : new String[] {"Favorites", "Subforums"}) {
			device.login("alice", "alicepass");
			device.launch();
			draw(device.tab(), "next");
			Activity screen = device.next();
			if (alone.equals("Subforums")) {
				draw(screen, "prev");
				screen = device.next();
			}
			draw(screen, "logout");
			device.tap("Yes");
			assertEquals("0", Device.prefs().getString("logged_userid", "0"));
			assertEquals(alone, startedScreen());
			assertTrue(screen.isFinishing());
			// Relaunching gives the next round the tab host that device.login needs.
			device.launch();
		}
	}

	@Test
	public void aNewerVersionOffersTheDownloadAndAPaidUserSeesNoAds() throws Exception {
		device.server.versions.put("discussions", "2.0");
		device.server.markPaid("5003");
		device.login("alice", "alicepass");
		device.launch();
		assertTrue(shows("There is an update available for this app!  Download?"));
		device.tap("Download");
		assertEquals(Intent.ACTION_VIEW + " http://market.updates.example/download.php?app=discussions", startedScreen());
		// A paid user's ad view in the Favorites tab is gone, not just invisible.
		assertEquals(View.GONE, device.tab(1).findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void theUpdateIsOfferedOnlyForAnotherVersion() throws Exception {
		assertFalse(shows("Update Available"));
		// The padded " 1.0 " must not count as another version, while the older 0.9 must be
		// offered, so only inequality matters.
		for (String version : new String[] {" 1.0 ", "0.9"}) {
			device.server.versions.put("discussions", version);
			device.launch();
			assertEquals(version, version.equals("0.9"), shows("Update Available"));
		}
	}

	@Test
	public void onlyATrimmedOneFromTheNoAdsCheckHidesTheAds() throws Exception {
		// A one-element array, so the handler lambda reads whatever reply the loop last set.
		String[] answer = {""};
		// Port 0 binds a free loopback port; a backlog of 0 leaves the system default.
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", ex -> {
			byte[] body = answer[0].getBytes();
			// A length of -1 sends no body, which is how the empty reply is served.
			ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		http.start();
		try {
			// Every request from the app, the no-ads check included, now gets the reply under
			// test.
			Device.prefs().edit().putString("server_address", "http://localhost:" + http.getAddress().getPort()).commit();
			// Only replies that trim to 1 hide the ads: " 1 \n" hides them, while "0\n", the empty
			// reply and "11\n" keep them visible.
			for (String reply : new String[] {" 1 \n", "0\n", "1\n", "", "11\n"}) {
				answer[0] = reply;
				device.launch();
				assertEquals(reply, reply.trim().equals("1") ? View.GONE : View.VISIBLE, device.tab(1).findViewById(R.id.adView).getVisibility());
			}
		} finally {
			// Stops the server at once, even when an assertion failed.
			http.stop(0);
		}
	}
}
