/*
 * Runs the app's screens under Robolectric against a local forum server, acting as a user on them;
 * as a JUnit rule it starts the server before each test and checks the logged requests after. The
 * app's background tasks run on one worker thread through a replaced AsyncTask executor. idle()
 * alternates between waiting for that worker and running the main looper, closing finished
 * screens, until both are quiet; every action ends with it. Texts are matched exactly, topmost
 * window first, and hold() with release() delays fetches so a test can see the screen before they
 * answer.
 */
package com.bravimex.discussions.mma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import forumserver.ForumServer;

import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Test helper: runs the app as a device would, against the forum server stand-in, and acts as a
 * user (taps, typed text, menus, gestures) on whatever the screen shows.
 */
public class Device extends ExternalResource {
	/**
	 * The forum server of this test; tests change its lists directly.
	 */
	public ForumServer server;
	/**
	 * The screen started by the last launch(), which tab() treats as the tab host.
	 */
	public Activity main;
	/**
	 * Controllers of started screens in start order; idle() destroys and drops those that are
	 * finishing.
	 */
	private final List<ActivityController<? extends Activity>> open = new ArrayList<>();
	private final ExecutorService background = Executors.newSingleThreadExecutor();
	/**
	 * Tasks handed to the worker and not yet finished; idle() waits while this is above zero.
	 */
	private final AtomicInteger running = new AtomicInteger();
	/**
	 * Tasks kept back while holding is set, in the order the app started them.
	 */
	private final List<Runnable> held = new ArrayList<>();
	private boolean holding;
	/**
	 * A refused main-thread connection, kept so after() fails the test even if the app caught the
	 * exception.
	 */
	private volatile RuntimeException networkOnMain;

	/** Starts the stand-in on a free port; the app and its fixed hosts are pointed at it by settings. */
	@Override
	protected void before() throws Exception {
		// Port 0 lets the server pick a free port.
		server = ForumServer.start(0);
		// These proxy settings send the app's plain HTTP requests, whatever their host, to the
		// server.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		prefs().edit().putString("server_address", server.url()).commit();
		// the app's background tasks run in order on a thread of their own, as on a device
		ShadowPausedAsyncTask.overrideExecutor(this::run);
		// and, as on a device, a connection from the main thread is refused (NetworkOnMainThreadException);
		// a port of -1 is a name lookup that the JDK makes only because this check is installed
		Thread ui = Looper.getMainLooper().getThread();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkConnect(String host, int port) {
				// Only the main looper's thread is refused; the worker thread and lookups with
				// port -1 pass.
				if (port < 0 || Thread.currentThread() != ui) return;
				networkOnMain = new NetworkOnMainThreadException();
				throw networkOnMain;
			}

			// All other permission checks pass, so only connections are checked.
			@Override
			public void checkPermission(Permission perm) { }

			@Override
			public void checkPermission(Permission perm, Object context) { }
		});
	}

	public static SharedPreferences prefs() {
		// The preferences file named prefs, mode 0 (private), where tests read and write keys such
		// as server_address and logged_userid.
		return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0);
	}

	/** Opens the manifest's launcher activity, as a fresh start of the app. */
	public Activity launch() throws Exception {
		// Every open screen is finished, and idle() destroys them, so each launch starts with no
		// old screens.
		for (ActivityController<? extends Activity> c : open) c.get().finish();
		idle();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		main = start(launcher);
		return main;
	}

	public Activity start(Intent intent) throws Exception {
		// The intent must name a component; its class is built with setup(), which creates, starts
		// and resumes the screen and makes it visible.
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
		open.add(controller);
		idle();
		return controller.get();
	}

	/** Opens the screen that the app asked for last. */
	public Activity next() throws Exception {
		Intent intent = started();
		if (intent == null) throw new AssertionError("no screen was started");
		return start(intent);
	}

	/** What the app asked the system to start last (a screen or a link). */
	public static Intent started() {
		// Each call consumes one recorded start and returns null once none is left, so next() and
		// startedScreen() never see the same start twice.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The screen of the tab host's current tab. */
	public Activity tab() {
		return ((TabActivity) main).getCurrentActivity();
	}

	/**
	 * Clicks the tab's indicator view, as a touch would, and returns the tab's screen once the app
	 * is idle.
	 */
	public Activity tab(int index) {
		((TabActivity) main).getTabWidget().getChildTabViewAt(index).performClick();
		idle();
		return tab();
	}

	/** Lets the app run until it waits for the user; screens that finished are closed, as the system does. */
	public void idle() {
		// Polls every 5 ms until the worker has finished, then runs main-thread work due within
		// the next 500 ms of looper time, such as results the worker posted.
		do {
			while (running.get() > 0) LockSupport.parkNanos(5_000_000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			// Walks from the end so that removing an entry does not shift the ones still to visit.
			for (int i = open.size() - 1; i >= 0; i--) {
				if (open.get(i).get().isFinishing()) open.remove(i).pause().stop().destroy();
			}
			// Runs what the closing posted; the loop repeats if that started new background work.
			shadowOf(Looper.getMainLooper()).idle();
		} while (running.get() > 0);
	}

	private void run(Runnable task) {
		if (holding) {
			held.add(task);
			return;
		}
		// Counted before queueing, so idle() cannot miss the task; the finally lowers the count
		// even when the task throws.
		running.incrementAndGet();
		background.execute(() -> {
			try { task.run(); } finally { running.decrementAndGet(); }
		});
	}

	/** Keeps the background tasks that the app starts from now on waiting, until release(). */
	public void hold() {
		holding = true;
	}

	/** Runs the tasks that were held, in order, and whatever they start. */
	public void release() {
		holding = false;
		// Copied and cleared first; holding is off, so run() submits each task to the single
		// worker in the held order.
		List<Runnable> tasks = new ArrayList<>(held);
		held.clear();
		for (Runnable task : tasks) run(task);
		idle();
	}

	/** The windows on screen, topmost last. */
	public static List<View> windows() {
		// Only shown windows are kept; the sort is stable, so windows of equal type keep the
		// window manager's order.
		List<View> shown = new ArrayList<>();
		for (View w : WindowManagerGlobal.getInstance().getWindowViews()) if (w.isShown()) shown.add(w);
		// an activity's window lies below the dialogs shown over it, whenever they were added
		shown.sort(Comparator.comparingInt(w -> ((WindowManager.LayoutParams) w.getLayoutParams()).type));
		return shown;
	}

	/** Every text on screen, topmost window first. */
	public static List<String> texts() {
		List<String> all = new ArrayList<>();
		List<View> w = windows();
		// Topmost window first, each in depth-first order of its views.
		for (int i = w.size() - 1; i >= 0; i--) collect(w.get(i), all, null);
		return all;
	}

	private static View collect(View v, List<String> texts, String wanted) {
		// A hidden view is skipped with all its children.
		if (!v.isShown()) return null;
		if (v instanceof TextView) {
			String t = ((TextView) v).getText().toString();
			// Empty texts are not collected; with texts null only the search runs, and with wanted
			// null nothing matches, so the whole tree is collected.
			if (texts != null && !t.isEmpty()) texts.add(t);
			if (t.equals(wanted)) return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = collect(g.getChildAt(i), texts, wanted);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The shown view with exactly this text, in the topmost window that has one. */
	public static View find(String text) {
		List<View> w = windows();
		for (int i = w.size() - 1; i >= 0; i--) {
			View found = collect(w.get(i), null, text);
			if (found != null) return found;
		}
		// The failure lists every text on screen, to show what was there instead.
		throw new AssertionError("\"" + text + "\" is not on screen: " + texts());
	}

	/** Taps the view (or the list row, or the row holding the text) that shows this text. */
	public void tap(String text) {
		tap(find(text));
	}

	public void tap(View v) {
		// Climbs toward the root; the loop ends at the window's root view, whose parent is not a
		// View.
		for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
			// A view inside a list is clicked as an item of that list, at the position of its
			// direct child, as a touch on a row would be.
			if (row.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) row.getParent();
				int position = list.getPositionForView(row);
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
				idle();
				return;
			}
			// Otherwise the nearest clickable or long-clickable view, the view itself included,
			// gets the click; with none, the original view is clicked.
			if (row.isClickable() || row.isLongClickable()) {
				v = row;
				break;
			}
		}
		v.performClick();
		idle();
	}

	/** Long-presses a view, as for a context menu. */
	public void press(View v) {
		v.performLongClick();
		idle();
	}

	/** Long-presses the row that shows this text. */
	public void press(String text) {
		// Climbs to the nearest long-clickable ancestor, the one that owns the context menu.
		View v = find(text);
		while (!v.isLongClickable()) v = (View) v.getParent();
		press(v);
	}

	/** Types into a field of the screen. */
	public static void type(Activity screen, int field, String text) {
		((TextView) screen.findViewById(field)).setText(text);
	}

	/** The screen's options menu as the menu key shows it. */
	public static Menu options(Activity screen) {
		// Built fresh on each call and passed through create and prepare, so visibility follows
		// the screen's current state, such as the login.
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Picks an item of the screen's options menu; it must be shown. */
	public void menu(Activity screen, int item) {
		MenuItem picked = options(screen).findItem(item);
		// Fails the test rather than picking an item the user could not see.
		if (!picked.isVisible()) throw new AssertionError(picked.getTitle() + " is not in the menu");
		screen.onOptionsItemSelected(picked);
		idle();
	}

	/** Logs in through the Login screen, opened from the menu of the current tab. */
	public void login(String name, String password) throws Exception {
		// Login is picked from the current tab, so the caller must be logged out with a tab host
		// open; the agreement box is tapped before the login button.
		menu(tab(), R.id.menuLogin);
		Activity login = next();
		type(login, R.id.login_username, name);
		type(login, R.id.login_password, password);
		tap(login.findViewById(R.id.login_agreement));
		tap(login.findViewById(R.id.login_login));
	}

	/** Draws one of the gestures of the app's library on the screen's gesture overlay. */
	public void gesture(Activity screen, String name) {
		GestureLibrary library = GestureLibraries.fromRawResource(screen, R.raw.gestures);
		library.load();
		// The first stroke of the first gesture with this name, as x,y pairs.
		float[] points = library.getGestures(name).get(0).getStrokes().get(0).points;
		View overlay = screen.findViewById(R.id.gestures);
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < points.length; i += 2) {
			// The first pair is the touch down, the last the lift and the rest are moves; times
			// grow 8 ms per array index, 16 ms per point, e.g. three points at 0, 16 and 32 ms.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(down, down + i * 8, action, points[i], points[i + 1], 0);
			overlay.dispatchTouchEvent(e);
			e.recycle();
		}
		// Advances looper time two seconds, so work that the overlay posts with a delay after the
		// stroke runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		idle();
	}

	/** Writes a picture of every window on screen, dialogs centred over the screen below them. */
	public static void picture(String file) throws Exception {
		List<View> w = windows();
		// The lowest window sets the picture's size; every window, itself included, is drawn
		// centred on it over black.
		View base = w.get(0);
		Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLACK);
		for (View v : w) {
			canvas.save();
			canvas.translate((base.getWidth() - v.getWidth()) / 2f, (base.getHeight() - v.getHeight()) / 2f);
			v.draw(canvas);
			canvas.restore();
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Override
	protected void after() {
		// The security manager is removed and the worker and server stopped before the checks, so
		// a failing check leaves nothing running.
		System.setSecurityManager(null);
		background.shutdownNow();
		server.stop();
		if (networkOnMain != null) throw new AssertionError("the app used the network on the main thread", networkOnMain);
		// a password in a URL stands in the logs of the server and of every proxy on the way
		for (String request : server.log) {
			// Each query field of every logged request is compared with each user's URL-encoded
			// password; a request without '?' is checked whole, since indexOf gives -1 and
			// substring(0) keeps it all.
			for (String field : request.substring(request.indexOf('?') + 1).split("&")) {
				for (ForumServer.User u : server.users) {
					if (field.endsWith("=" + URLEncoder.encode(u.password, StandardCharsets.UTF_8))) throw new AssertionError("a password in the URL of " + request);
				}
			}
		}
	}
}
