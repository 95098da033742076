package com.jalviria.VacronGo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jalviria.VacronGo.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import standin.Camera;

/** LiveActivity, MenuActivity, PlayBackActivity and DownloadActivity, each opened by an explicit intent. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Camera camera;

	@Before
	public void setUp() throws Exception {
		Host.phone();
		Host.gatewayToThisMachine();
		camera = new Camera(tmp.newFolder("camera"), 80);
		camera.start();
	}

	@After
	public void tearDown() {
		camera.stop();
	}

	private static File[] videos(String suffix) {
		File[] f = new File(Environment.getExternalStorageDirectory(), "VacronGo/videos").listFiles((d, n) -> n.endsWith(suffix));
		return f == null ? new File[0] : f;
	}

	private static int color(View v) {
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	private static void swipe(View v, float dx) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10 + dx / 2, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10 + dx, 100, 0));
	}

	@Test
	public void liveViewPlaysSwitchesRecordsAndLocks() throws Exception {
		ActivityController<Table_Flow> tabs = Host.tableFlow(1);
		ActivityController<LiveActivity> c = Robolectric.buildActivity(LiveActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LiveActivity.class)).setup();
		LiveActivity live = c.get();
		View ch1 = live.findViewById(R.id.ibtn_ch1), ch2 = live.findViewById(R.id.ibtn_ch2), video = live.findViewById(R.id.sfv_video_live);
		View progress = live.findViewById(R.id.progressBar), rec = live.findViewById(R.id.tvRec);
		int lit = 0xff00ced1;
		try {
			assertTrue(Host.idleUntil(() -> progress.getVisibility() == View.GONE, 10000)); // the first frame is shown
			assertEquals(lit, color(ch1));
			assertEquals(0, color(ch2));

			live.findViewById(R.id.ibtn_record).performClick(); // no external storage
			assertEquals(live.getString(R.string.insert_sd), ShadowToast.getTextOfLatestToast());
			live.findViewById(R.id.ibtn_record).performClick();

			int width = live.getResources().getDisplayMetrics().widthPixels;
			swipe(video, width / 8f);
			assertEquals(lit, color(ch1));
			swipe(video, -width / 2f);
			assertEquals(lit, color(ch2));
			assertEquals(0, color(ch1));
			assertTrue(Host.idleUntil(() -> progress.getVisibility() == View.GONE, 10000));

			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			live.findViewById(R.id.ibtn_record).performClick();
			assertTrue(Host.idleUntil(() -> rec.getVisibility() == View.VISIBLE, 5000));
			Host.idleUntil(() -> false, 1500);
			live.findViewById(R.id.ibtn_record).performClick();
			assertTrue(Host.idleUntil(() -> rec.getVisibility() == View.GONE && videos("_ch2_L.mp4").length == 1, 10000));
			assertEquals(0, videos(".h264").length);

			ch1.performClick();
			assertEquals(lit, color(ch1));
			assertEquals(0, color(ch2));

			live.findViewById(R.id.ibtn_lock).performClick();
			assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));
			assertEquals(live.getString(R.string.lock_OK), shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
			assertTrue(Arrays.stream(camera.recordings()).anyMatch(f -> f.getName().endsWith("_P.ts")));
			camera.stop();
			ShadowDialog.reset();
			live.findViewById(R.id.ibtn_lock).performClick();
			assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));
			assertEquals(live.getString(R.string.lock_NG), shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage());

			Configuration land = new Configuration(live.getResources().getConfiguration());
			land.orientation = Configuration.ORIENTATION_LANDSCAPE;
			c.configurationChange(land);
			assertEquals(View.GONE, live.findViewById(R.id.ll_ch).getVisibility());
			assertEquals(View.GONE, tabs.get().findViewById(R.id.ll_tabbtn).getVisibility());
		} finally {
			c.pause().stop().destroy();
			tabs.pause().stop().destroy();
		}
	}
}
