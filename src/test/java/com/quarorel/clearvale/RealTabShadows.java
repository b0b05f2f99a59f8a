package com.quarorel.clearvale;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric's own TabHost and TabActivity shadows only record tabs and never start the tab
 * activities. These empty shadows take their place, so the real TabHost and LocalActivityManager
 * start, switch and draw the tabs (robolectric.properties lists them for the whole suite).
 */
public class RealTabShadows {

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	/**
	 * ShadowActivity answers getParent() from a field of its own, so a tab's activity would see no
	 * parent: this gives the real one. Its showDialog asks only onCreateDialog(int), so a dialog
	 * that an activity makes in onCreateDialog(int, Bundle) is asked for next, as Android does.
	 */
	@Implements(Activity.class)
	public static class ActivityShadow extends ShadowActivity {
		@RealObject
		private Activity real;

		@Implementation
		protected Activity getParent() {
			return ReflectionHelpers.getField(real, "mParent");
		}

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			if (super.showDialog(id, args)) {
				return true;
			}
			Dialog d = ReflectionHelpers.callInstanceMethod(real, "onCreateDialog",
					ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
			if (d != null) {
				d.show();
			}
			return d != null;
		}
	}

	@Implements(ActivityGroup.class)
	public static class ActivityGroupShadow extends ActivityShadow {
	}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ActivityGroupShadow {
	}

	/** ActivityThread asks this with a null context when the tab host starts an activity. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class SdkSandboxShadow {
		@Implementation
		public static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
