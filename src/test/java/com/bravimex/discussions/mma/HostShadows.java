/*
 * Swaps Robolectric's activity and tab shadows for thin ones, so the framework's own
 * ActivityGroup, TabActivity and TabHost code builds and runs the embedded screens. ActivityShadow
 * gives every activity a real parent lookup and sends finish through that parent, and the group
 * and tab shadows inherit this. The sandbox shadow keeps every intent start on the ordinary path.
 */
package com.bravimex.discussions.mma;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part (robolectric.properties): Robolectric's own tab fakes never create the child
 * activities, so these empty shadows let the real tab code run, as on a device.
 */
public class HostShadows {

	@Implements(Activity.class)
	public static class ActivityShadow extends ShadowActivity {
		/**
		 * The shadowed activity, needed to read its fields and to hand it to its parent.
		 */
		@RealObject private Activity real;

		@Implementation
		protected Activity getParent() {
			// Reads the framework's private parent field directly; it is null for a top-level
			// screen.
			return ReflectionHelpers.getField(real, "mParent");
		}

		/** As on a device, an embedded screen hands its finish to the parent that holds it. */
		@Implementation
		protected void finish() {
			Activity parent = getParent();
			// A top-level screen has no parent, so it falls through to Robolectric's own finish.
			if (parent != null) parent.finishFromChild(real); else super.finish();
		}
	}

	@Implements(ActivityGroup.class)
	public static class ActivityGroupShadow extends ActivityShadow {
	}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ActivityGroupShadow {
	}

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	@Implements(SdkSandboxActivityAuthority.class)
	public static class SandboxShadow {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Always false, so no intent started in these tests counts as a sandbox activity
			// intent.
			return false;
		}
	}
}
