/*
 * Tests the startup version check and the about dialog. A VersionServer on port 8088 answers with
 * a version. open starts a screen, waits up to 5 seconds until no versionCheckThread is alive,
 * then idles the main looper so the result is shown. A server version newer than the app's gives a
 * non-cancelable dialog whose button finishes the screen, and that version is saved to
 * ServerVersionNum. With no server, the saved value decides.
 */
package com.jalviria.VacronGo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.jalviria.VacronGo.host.Host;
import com.jalviria.VacronGo.util.Util;
import com.jalviria.VacronGo.util.versionCheckThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.VersionServer;

@RunWith(RobolectricTestRunner.class)
public class VersionAboutTest {
	private VersionServer server;

	@Before
	public void setUp() {
		Host.phone();
	}

	@After
	public void tearDown() throws Exception {
		// Only tests that called serverAt have a server to stop.
		if (server != null)
			server.stop();
	}

	private void serverAt(String version) throws Exception {
		server = new VersionServer(version, 8088);
		server.start();
	}

	/** Starts the screen and lets its version check answer. */
	private static <T extends Activity> ActivityController<T> open(Class<T> screen) {
		ActivityController<T> c = screen == Table_Flow.class ? (ActivityController<T>) Host.tableFlow(1)
				: Robolectric.buildActivity(screen).setup();
		// Every versionCheckThread must end before the idle, so that whatever it posted to the
		// main thread is handled before the test inspects dialogs.
		assertTrue(Host.idleUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof versionCheckThread), 5000));
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	private static String saved() {
		return Util.ReadStringFromFile("ServerVersionNum", RuntimeEnvironment.getApplication());
	}

	@Test
	public void newerServerVersionClosesEachScreen() throws Exception {
		serverAt("1.0.1");
		for (Class<? extends Activity> screen : new Class[] { Table_Flow.class, MenuActivity.class, LiveActivity.class }) {
			// reset clears the previous screen's dialog, so the latest dialog belongs to this
			// screen.
			ShadowAlertDialog.reset();
			ActivityController<? extends Activity> c = open(screen);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(c.get().getString(R.string.VersionCheckMsg), shadowOf(d).getMessage());
			assertFalse(shadowOf(d).isCancelable());
			// Pressing the positive button and then idling must finish the screen.
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(screen.getSimpleName(), c.get().isFinishing());
			c.pause().stop().destroy();
		}
		assertEquals("1.0.1", saved());
	}

	@Test
	public void serverVersionOverridesTheSavedOneAndWithoutServerTheSavedOneDecides() throws Exception {
		// With a saved 2.0 and no server running, Table_Flow must still show the version message.
		Util.WriteStringToFile("ServerVersionNum", "2.0", RuntimeEnvironment.getApplication());
		ActivityController<Table_Flow> c = open(Table_Flow.class);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.VersionCheckMsg),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		c.pause().stop().destroy();

		ShadowAlertDialog.reset();
		// Once the server answers 1.0, no dialog appears and 1.0 replaces the saved 2.0.
		serverAt("1.0");
		c = open(Table_Flow.class);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("1.0", saved());
		c.pause().stop().destroy();
	}

	@Test
	public void versionCompareReadsDottedVersionsOfAnyLength() {
		// versionCompare returns Y when the first version is not lower, N when it is lower, and E
		// for a non-numeric or empty part. Parts compare as numbers, so 1.10 beats 1.9.9, 1.9 is
		// below 1.10, and 1.0 equals 1.0.0.
		assertEquals("Y", Util.versionCompare("1.0", "1.0.0"));
		assertEquals("Y", Util.versionCompare("1.10", "1.9.9"));
		assertEquals("N", Util.versionCompare("1.0", "1.0.1"));
		assertEquals("N", Util.versionCompare("1.9", "1.10"));
		assertEquals("E", Util.versionCompare("1.0", "1.0b"));
		assertEquals("E", Util.versionCompare("", "1.0"));
	}

	@Test
	public void aboutShowsNameAndVersion() {
		for (Class<? extends Activity> screen : new Class[] { Table_Flow.class, MenuActivity.class }) {
			ActivityController<? extends Activity> c = open(screen);
			c.get().findViewById(R.id.ibtn_about).performClick();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(c.get().getString(R.string.about_title), shadowOf(d).getTitle());
			String[] lines = shadowOf(d).getMessage().toString().split("\n");
			assertEquals("VacronGo", lines[0]);
			assertEquals("Version 1.0", lines[1]);
			assertEquals("Dash camera viewer", lines[2]);
			assertEquals("Copyright Jalviria. All rights reserved.", lines[3]);
			c.pause().stop().destroy();
		}
	}
}
