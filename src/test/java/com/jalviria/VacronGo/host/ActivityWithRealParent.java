package com.jalviria.VacronGo.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Host configuration: a child activity's getParent() is the group that started it. */
@Implements(Activity.class)
public class ActivityWithRealParent extends ShadowActivity {
	@Implementation
	protected Activity getParent() {
		// When the shadow has no parent, falls back to the activity's own mParent, so a child
		// started by a LocalActivityManager sees its group.
		Activity p = super.getParent();
		return p != null ? p : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
	}
}
