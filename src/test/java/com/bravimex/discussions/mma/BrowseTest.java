/*
 * Robolectric tests of browsing from subforums through categories and threads to posts, driven
 * through Device. They check that a cached list is drawn before the server answers and kept when
 * the answer matches it, and that icons, backgrounds and post pictures equal the server's files
 * pixel for pixel. Other tests cover paging, thread colours and the fallbacks when downloads fail.
 * Each test launches and accepts the opening dialog itself, mostly through open(). The row, rows
 * and bitmap helpers read views under the screen's layoutMain list.
 */
package com.bravimex.discussions.mma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import forumserver.ForumServer;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	@Rule
	public final Device device = new Device();

	@Test
	public void subforumsDrawTheCachedListThenTheServersAndATapOpensItsCategories() throws Exception {
		// A cached subforum list saved before launch; hold() keeps the app's fetch waiting, so
		// only the cached row can show.
		Device.prefs().edit().putString("subforum_list", "[{\"idsubforums\":\"7\",\"name\":\"Old Cached\",\"description\":\"\",\"icon\":\"n/a\",\"category\":\"Cached\",\"app_background\":\"n/a\"}]").commit();
		device.hold();
		device.launch();
		device.tap("Accept");
		assertTrue(Device.texts().contains("Old Cached"));
		// Releasing the fetch lets the server's list replace the cached row.
		device.release();
		assertFalse(Device.texts().contains("Old Cached"));
		device.tap("Cycling");
		Activity categories = device.next();
		assertEquals("Cycling", title(categories));
		assertEquals(List.of("Road", "Mountain"), List.of(name(categories, 0), name(categories, 1)));
	}

	@Test
	public void categoriesShowTheSubforumsIconAndBackgroundAndALongPressAddsAFavorite() throws Exception {
		device.launch();
		device.tap("Accept");
		device.login("bob", "bobpass");
		device.tap("General Chat");
		Activity categories = device.next();
		// The categories screen's icon and background must equal the decoded server images pixel
		// for pixel.
		assertTrue(image("/images/icons/general.png").sameAs(bitmap(categories, R.id.imIcon)));
		assertTrue(image("/images/app_backgrounds/forest.png").sameAs(bitmap(categories, R.id.forum_background)));
		// The long press opens a menu whose Add to Favorites item stores the category on the
		// server under the key 5004.
		device.press(row("Off Topic"));
		device.tap("Add to Favorites");
		assertEquals("Added to favorites!", ShadowToast.getTextOfLatestToast());
		assertTrue(device.server.favorites.get("5004").contains("102"));
	}

	@Test
	public void aCategorysOwnBackgroundAndIconReachItsThreadsFromFavoritesAndCategories() throws Exception {
		device.launch();
		device.tap("Accept");
		device.login("alice", "alicepass");
		// Off Topic is reached from alice's Favorites tab, not through its subforum.
		device.tab(1);
		device.tap("Off Topic");
		Activity threads = device.next();
		assertTrue(image("/images/app_backgrounds/sunset.png").sameAs(bitmap(threads, R.id.forum_background)));
		assertTrue(image("/images/icons/chat.png").sameAs(bitmap(threads, R.id.imIcon)));
		// The first category's background changes on the server, and after a relaunch the walk to
		// Introductions must show the new one.
		device.server.categories.get(0).background = "ocean.png";
		device.launch();
		device.tap("General Chat");
		device.next();
		device.tap("Introductions");
		assertTrue(image("/images/app_backgrounds/ocean.png").sameAs(bitmap(device.next(), R.id.forum_background)));
	}

	@Test
	public void threadsComeInPagesOfTwentyAndATapOpensTheThread() throws Exception {
		Activity threads = open("General Chat", "Introductions");
		// Twenty threads a page: 25 threads give a first page of 20 rows and a second of 5, each
		// announced by a toast.
		assertEquals("Page 1 of 2", ShadowToast.getTextOfLatestToast());
		assertEquals(20, rows(threads).getChildCount());
		device.tap(threads.findViewById(R.id.imNext));
		assertEquals("Page 2 of 2", ShadowToast.getTextOfLatestToast());
		assertEquals(5, rows(threads).getChildCount());
		device.tap("Hello from member 1");
		Activity posts = device.next();
		assertEquals("Hello from member 1", title(posts));
		// The posts screen is titled with the thread's subject, and its first row shows the first
		// post's body.
		assertEquals("Hi all, I am new here (1).", ((TextView) rows(posts).getChildAt(0).findViewById(R.id.post_body)).getText().toString());
	}

	@Test
	public void postsShowAvatarsLoadAnAttachedPictureOnTapAndALockedThreadSaysSo() throws Exception {
		open("General Chat", "Off Topic", "Look at my bike");
		// A post whose author has no avatar shows no drawable.
		assertNull(bitmap(row("Here is a picture of my new bike."), R.id.post_avatar));
		assertTrue(image("/images/icons/u5003.jpg").sameAs(bitmap(row("Nice colour!"), R.id.post_avatar)));
		View bike = row("Here is a picture of my new bike.");
		device.tap("[contains image]");
		assertEquals(View.VISIBLE, bike.findViewById(R.id.post_picture).getVisibility());
		// The loaded picture is shown at half the width of the server's image, and the tap label
		// disappears.
		assertEquals(image("/uploads/discussions/bike1.jpg").getWidth() / 2, bitmap(bike, R.id.post_picture).getWidth());
		assertFalse(Device.texts().contains("[contains image]"));
		device.tap("LOCKED: Old rules thread");
		device.next();
		assertEquals("Thread is locked!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void thePageBarDisablesTheArrowsThatLeadNowhereOnTheFirstAndLastPage() throws Exception {
		// Twenty more posts for the long thread make three pages.
		for (int i = 0; i < 20; i++) device.server.posts.add(new ForumServer.Post("" + (300 + i), "2001", "102", "3", "5001", "2024-05-02 13:00:00", "", "More " + i, "0", "0", "0"));
		Activity posts = open("General Chat", "Off Topic", "The long thread");
		assertEquals("Page 1 of 3", ShadowToast.getTextOfLatestToast());
		// On the first page only the forward arrows work, in the middle both, on the last only the
		// back arrows.
		assertArrows(posts, false, true);
		device.tap(posts.findViewById(R.id.imNext));
		assertArrows(posts, true, true);
		device.tap(posts.findViewById(R.id.imLast));
		assertEquals("Page 3 of 3", ShadowToast.getTextOfLatestToast());
		assertArrows(posts, true, false);
		device.tap(posts.findViewById(R.id.imFirst));
		assertArrows(posts, false, true);
	}

	@Test
	public void anAnswerEqualToTheCachedListIsNotRedrawn() throws Exception {
		open("General Chat", "Off Topic");
		// The relaunch's fetch is held while the cached row is read; after release the very same
		// View must remain, so an answer equal to the cache redraws nothing.
		device.hold();
		device.launch();
		View subforum = row("General Chat");
		device.release();
		assertSame(subforum, row("General Chat"));
		device.tap("General Chat");
		device.next();
		device.tap("Off Topic");
		// The threads screen is held the same way; its cache comes from the visit at the start of
		// the test.
		device.hold();
		device.next();
		View thread = row("The long thread");
		device.release();
		assertSame(thread, row("The long thread"));
	}

	@Test
	public void stickyThreadsShowRedAndLockedOnesGreyWithAPrefixOrInTheirBoxColours() throws Exception {
		Activity threads = open("General Chat", "Off Topic");
		assertEquals(Color.RED, subject("Welcome to Off Topic").getCurrentTextColor());
		assertEquals(Color.GRAY, subject("LOCKED: Old rules thread").getCurrentTextColor());
		// Plain threads use the colour FFCC33, sticky ones red and locked ones grey.
		assertEquals(Color.parseColor("#FFCC33"), subject("The long thread").getCurrentTextColor());
		// With box colouring on, the refresh paints each row's wrapper instead: red, grey or black
		// with alpha 0x80, half transparent.
		Device.prefs().edit().putString("box_coloring", "Y").commit();
		device.menu(threads, R.id.menuRefresh);
		assertEquals(0x80ff0000, box("Welcome to Off Topic"));
		assertEquals(0x80999999, box("LOCKED: Old rules thread"));
		assertEquals(0x80000000, box("The long thread"));
	}

	@Test
	public void aBackgroundOrIconThatFailsToDownloadFallsBackToTheDefaultBackgroundAndNoIcon() throws Exception {
		// Removing every image from the server makes each icon and background download fail.
		device.server.files.keySet().removeIf(k -> k.startsWith("/images/"));
		device.launch();
		device.tap("Accept");
		assertNull(bitmap(row("General Chat"), R.id.subforum_icon));
		// The background bundled with the app, decoded for comparison.
		Bitmap standard = BitmapFactory.decodeResource(device.main.getResources(), R.drawable.background);
		for (String tap : new String[] {"General Chat", "Off Topic", "The long thread"}) {
			device.tap(tap);
			Activity screen = device.next();
			assertNull(bitmap(screen, R.id.imIcon));
			assertTrue(standard.sameAs(bitmap(screen, R.id.forum_background)));
		}
	}

	private Activity open(String... taps) throws Exception {
		// Each tap opens the next screen; the last one opened is returned, or null when there are
		// no taps.
		device.launch();
		device.tap("Accept");
		Activity screen = null;
		for (String tap : taps) {
			device.tap(tap);
			screen = device.next();
		}
		return screen;
	}

	/** The list row (a direct child of the screen's list) that shows this text. */
	private static View row(String text) {
		// Climbs from the text's view until its parent is the list, so the result is the list's
		// direct child.
		View v = Device.find(text);
		while (((View) v.getParent()).getId() != R.id.layoutMain) v = (View) v.getParent();
		return v;
	}

	private static ViewGroup rows(Activity screen) {
		return screen.findViewById(R.id.layoutMain);
	}

	private static String title(Activity screen) {
		return ((TextView) screen.findViewById(R.id.tvPageTitle)).getText().toString();
	}

	private static String name(Activity categories, int i) {
		return ((TextView) rows(categories).getChildAt(i).findViewById(R.id.category_name)).getText().toString();
	}

	private static TextView subject(String text) {
		return (TextView) Device.find(text);
	}

	private static int box(String subject) {
		return ((ColorDrawable) row(subject).findViewById(R.id.thread_wrapper).getBackground()).getColor();
	}

	private static void assertArrows(Activity screen, boolean back, boolean forward) {
		assertEquals(View.VISIBLE, screen.findViewById(R.id.llNavLayout).getVisibility());
		assertEquals(back, screen.findViewById(R.id.imFirst).isEnabled());
		assertEquals(back, screen.findViewById(R.id.imPrevious).isEnabled());
		assertEquals(forward, screen.findViewById(R.id.imNext).isEnabled());
		assertEquals(forward, screen.findViewById(R.id.imLast).isEnabled());
	}

	private Bitmap image(String path) {
		byte[] data = device.server.files.get(path);
		// Decodes the file as the server holds it, for a comparison with sameAs.
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	private static Bitmap bitmap(Object in, int id) {
		ImageView v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		// Null when the view has no drawable, otherwise the bitmap it shows.
		return v.getDrawable() == null ? null : ((BitmapDrawable) v.getDrawable()).getBitmap();
	}
}
