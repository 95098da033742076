package com.jalviria.VacronGo.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/** Host configuration: TabActivity starts its tabs' activities as on a device. */
@Implements(TabActivity.class)
public class RealTabActivity extends RealActivityGroup {
}
