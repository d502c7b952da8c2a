/*
 * Checks that a build whose resources lock it to a subforum, or to a subforum and category, skips
 * the main screen. It opens straight into that subforum's categories or that category's threads. A
 * resource shadow answers the two lock strings from static fields that each test sets before
 * launch. startLocked drives the launch and returns the screen the main activity hands off to.
 */
package com.bravimex.discussions.mma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.res.Resources;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LockedBuildTest.LockedStrings.class)
public class LockedBuildTest {
	@Rule
	public final Device device = new Device();

	/** Test-only: answers R.string.subforum and R.string.category as a locked build's resources would. */
	@Implements(Resources.class)
	public static class LockedStrings extends ShadowResources {
		/**
		 * Static because Robolectric creates the shadow itself; startLocked must set both before
		 * launch reads them.
		 */
		static String subforum, category;
		@RealObject private Resources real;

		@Implementation
		protected CharSequence getText(int id) {
			if (id == R.string.subforum) return subforum;
			if (id == R.string.category) return category;
			// Every other id goes to the real Resources code; the Direct call skips this shadow,
			// so getText does not loop back into itself.
			return reflector(Real.class, real).getText(id);
		}
	}

	@ForType(Resources.class)
	interface Real {
		@Direct
		CharSequence getText(int id);
	}

	@Test
	public void aSubforumLockedBuildOpensStraightIntoItsCategories() throws Exception {
		// A category of "0" keeps the lock at the subforum level, so Categories opens rather than
		// Threads.
		Activity categories = startLocked("2003", "0");
		assertTrue(categories instanceof Categories);
		assertEquals("2003", categories.getIntent().getStringExtra("subforum_id"));
		assertTrue(Device.texts().containsAll(List.of("Road", "Mountain")));
	}

	@Test
	public void aCategoryLockedBuildOpensStraightIntoItsThreads() throws Exception {
		Activity threads = startLocked("2001", "102");
		assertTrue(threads instanceof Threads);
		assertEquals("102", threads.getIntent().getStringExtra("category_id"));
		assertEquals("2001", threads.getIntent().getStringExtra("subforum_id"));
		assertTrue(Device.texts().containsAll(List.of("Welcome to Off Topic", "The long thread")));
	}

	private Activity startLocked(String subforum, String category) throws Exception {
		LockedStrings.subforum = subforum;
		LockedStrings.category = category;
		device.launch();
		// The main screen must already be finishing, having handed off to the locked screen.
		assertTrue(device.main.isFinishing());
		Activity screen = device.next();
		// Accept is tapped only after the hand-off is checked and the screen is taken, so the
		// hand-off must not wait on it.
		device.tap("Accept");
		return screen;
	}
}
