/*
 * Follows the launch path. The welcome screen finishes after SPLASH_TIME and starts the guide. On
 * the guide's last page, ticking the check box and pressing start opens Table_Flow. A second
 * launch then skips the guide and opens Table_Flow on tab 0 with PlayBackVideoActivity as its
 * first child. splash builds the welcome screen, advances the main looper by the splash time, and
 * returns the intent that screen started.
 */
package com.jalviria.VacronGo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.jalviria.VacronGo.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() {
		Host.phone();
	}

	private Intent splash() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Idling for exactly SPLASH_TIME runs the delayed transition, after which the welcome
		// screen must be finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WelcomeActivity.SPLASH_TIME));
		assertTrue(welcome.isFinishing());
		return shadowOf(welcome).getNextStartedActivity();
	}

	@Test
	public void guideOptOutLeadsStraightToTheFirstTab() {
		Intent next = splash();
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());

		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
		((ViewPager) guide.findViewById(R.id.viewpager)).setCurrentItem(4);
		assertTrue(guide.findViewById(R.id.ibStart).isShown());
		// The check is ticked before start is pressed; the second splash below then goes straight
		// to Table_Flow.
		guide.findViewById(R.id.ibCheck).performClick();
		guide.findViewById(R.id.ibStart).performClick();
		Intent tabs = shadowOf(guide).getNextStartedActivity();
		assertEquals(Table_Flow.class.getName(), tabs.getComponent().getClassName());
		assertTrue(guide.isFinishing());

		next = splash();
		assertEquals(Table_Flow.class.getName(), next.getComponent().getClassName());
		ActivityController<Table_Flow> c = Robolectric.buildActivity(Table_Flow.class, next).setup();
		assertEquals(0, c.get().getTabHost().getCurrentTab());
		assertTrue(c.get().getLocalActivityManager().getActivity(Table_Flow.strTabId.WIFI) instanceof PlayBackVideoActivity);
		c.pause().stop().destroy();
	}
}
