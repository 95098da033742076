/*
 * Walks the app's activities one after another under Robolectric. It starts the launcher intent,
 * lets the main looper run until the activity asks for another, prints the visible view tree and
 * any showing dialog, then starts the requested activity, and stops when none is asked for. On the
 * guide with no pending start it pages forward and taps Start to get the next intent. Each
 * controller built is kept in started so the finally block can tear down the live ones before the
 * servers stop.
 */
package com.jalviria.VacronGo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalviria.VacronGo.GuideActivity;
import com.jalviria.VacronGo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.Camera;
import standin.VersionServer;

/**
 * Starts the app with Robolectric as its host: `mvn -q test -Dtest=StartApp`. The camera stand-in
 * runs beside it on 127.0.0.1:80 (recordings in target/camera), the version-server stand-in on
 * 8088. The host's part only: Wi-Fi's gateway is this machine, the activities the app starts are
 * started, and each screen's visible views are printed. On the guide it acts as the user would:
 * pages to the end and taps Start.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	/**
	 * Every controller built by start, in order, so the finally block in run can pause, stop and
	 * destroy those still alive.
	 */
	private final List<ActivityController<Activity>> started = new ArrayList<ActivityController<Activity>>();

	@Test
	public void run() throws Exception {
		Camera camera = new Camera(new File("target/camera"), 80);
		// Recordings already in the folder are reused; only an empty folder gets three new ones.
		if (camera.recordings().length == 0)
			camera.record(3);
		camera.start();
		VersionServer versions = new VersionServer("1.0", 8088);
		versions.start();
		Host.phone();
		Host.gatewayToThisMachine();
		try {
			Activity a = start(new Intent(Intent.ACTION_MAIN).setClassName("com.jalviria.VacronGo", "com.jalviria.VacronGo.WelcomeActivity"));
			while (a != null) {
				Intent next = null;
				// Up to 50 rounds of 100 ms looper time plus 100 ms real time (about 5 s of each)
				// let delayed posts and background threads start the next activity; the loop ends
				// at the first intent found.
				for (int i = 0; i < 50 && next == null; i++) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
					Thread.sleep(100);
					next = shadowOf(a).getNextStartedActivity();
				}
				show(a);
				if (a instanceof GuideActivity && next == null) {
					System.out.println("[user] pages to the last guide page and taps Start");
					((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(4);
					// The click's start is read at once, with no looper idling in between.
					a.findViewById(R.id.ibStart).performClick();
					next = shadowOf(a).getNextStartedActivity();
				}
				// A null next ends the walk.
				a = next == null ? null : start(next);
			}
		} finally {
			for (ActivityController<Activity> s : started) {
				// Activities that already called finish are left alone.
				if (!s.get().isFinishing())
					s.pause().stop().destroy();
			}
			camera.stop();
			versions.stop();
		}
	}

	private Activity start(Intent intent) throws ClassNotFoundException {
		@SuppressWarnings("unchecked")
		Class<Activity> c = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		System.out.println("\n== " + c.getSimpleName() + " ==");
		ActivityController<Activity> a = Robolectric.buildActivity(c, intent).setup();
		started.add(a);
		return a.get();
	}

	private static void show(Activity a) {
		print(a.getWindow().getDecorView(), "");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing())
			System.out.println("dialog: " + shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage());
	}

	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Only ids in the app's own package range are named, e.g. 0x7f0a0012 >>> 24 is 0x7f;
		// platform ids print with no name.
		String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : "";
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + v.getClass().getSimpleName() + " " + id + ": " + ((TextView) v).getText());
		else if (v instanceof ImageView)
			System.out.println(indent + v.getClass().getSimpleName() + " " + id + ": " + drawableName(((ImageView) v).getDrawable(), v));
		else if (v instanceof ListView)
			System.out.println(indent + "ListView " + id + ": " + ((ListView) v).getCount() + " rows");
		if (v instanceof ViewGroup) {
			// Children indent two more spaces only under a named view, so unnamed wrapper layouts
			// do not deepen the printout.
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + (id.equals("") ? "" : "  "));
		}
	}

	private static String drawableName(Drawable d, View v) {
		// A null drawable, or one not loaded from a resource, gives 0 here and prints as
		// (picture).
		int res = d == null ? 0 : shadowOf(d).getCreatedFromResId();
		return res > 0 ? v.getResources().getResourceEntryName(res) : "(picture)";
	}
}
