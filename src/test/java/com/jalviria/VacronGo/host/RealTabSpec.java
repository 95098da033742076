package com.jalviria.VacronGo.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Host configuration: the platform's TabSpec instead of Robolectric's fake. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
