/*
 * Records the app's screens for a person to look at: one launch, then for each requested tap the
 * tap itself, any activity it started, and a fresh picture and text dump.
 */
package com.bravimex.discussions.mma;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Opens the app as a device would (the manifest's launcher) against the forum server stand-in,
 * writes target/screen-N.png and prints the texts on screen; then taps each text given in
 * -Dtap=A,B,... (opening the screen a tap starts) and does the same after each tap.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Rule
	public final Device device = new Device();

	@Test
	public void run() throws Exception {
		device.launch();
		show(0);
		// With no tap property the split yields one empty string, which the loop skips; screens
		// are numbered by list position, so an empty entry leaves a gap.
		String[] taps = System.getProperty("tap", "").split(",");
		for (int i = 0; i < taps.length; i++) {
			if (taps[i].isEmpty()) continue;
			device.tap(taps[i]);
			Intent screen = Device.started();
			// Robolectric records started activities without running them, so only an intent
			// naming a component class can be opened here.
			if (screen != null && screen.getComponent() != null) device.start(screen);
			show(i + 1);
		}
	}

	private static void show(int n) throws Exception {
		Device.picture("target/screen-" + n + ".png");
		System.out.println("screen-" + n + ".png: " + String.join(" | ", Device.texts()));
	}
}
