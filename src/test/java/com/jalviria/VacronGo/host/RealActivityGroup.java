package com.jalviria.VacronGo.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Host configuration: ActivityGroup runs as the platform's own class. */
@Implements(ActivityGroup.class)
public class RealActivityGroup extends ShadowActivity {
}
