/*
 * Exercises the recordings list of PlayBackVideoActivity, reached as the WIFI tab of a Table_Flow:
 * normal and locked recordings in two tabs, a pull-down refresh, locking and unlocking, the limit
 * of 25 locks and a live lock that gets no answer. Each test first calls open, which fills the
 * camera and sets tabs, video and list. close destroys the tabs after each test unless the test
 * already did and set tabs to null. Lock outcomes are read from the message of the dialog a button
 * press brings up.
 */
package com.jalviria.VacronGo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.jalviria.VacronGo.host.Host;
import com.jalviria.VacronGo.util.FlatTabGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest extends CameraTest {
	/**
	 * Null until open runs; close checks it so screens a test destroyed itself are not destroyed
	 * twice.
	 */
	private ActivityController<Table_Flow> tabs;
	private PlayBackVideoActivity video;
	private ListView list;

	/** The camera holds normal recordings and then locked ones, newest last. */
	private void open(int normal, int locked) throws Exception {
		// open(3, 2) records five files, and indexes 3 and 4 gain _P before .ts, so the newest two
		// are locked; the wait ends once both lists together hold all five.
		camera.record(normal + locked);
		File[] files = camera.recordings();
		for (int i = normal; i < files.length; i++)
			files[i].renameTo(new File(files[i].getParent(), files[i].getName().replace(".ts", "_P.ts")));
		tabs = Host.tableFlow(1);
		video = (PlayBackVideoActivity) tabs.get().getLocalActivityManager().getActivity(Table_Flow.strTabId.WIFI);
		list = video.findViewById(R.id.lv_pb_data);
		assertTrue(Host.idleUntil(() -> video.child_video_OnLock.size() + video.child_video_Lock.size() == normal + locked, 10000));
	}

	@After
	public void close() {
		if (tabs != null)
			tabs.pause().stop().destroy();
	}

	private RadioButton tab(int i) {
		return ((FlatTabGroup) video.findViewById(R.id.tabGroup)).getadioBtn().get(i);
	}

	/**
	 * Each row is a HashMap whose FILE_NAME holds the recording's file name.
	 */
	private String row(int position) {
		return (String) ((HashMap<?, ?>) list.getAdapter().getItem(position)).get("FILE_NAME");
	}

	@Test
	public void listsNormalAndLockedNewestFirstAndRefreshes() throws Exception {
		open(3, 2);
		File[] files = camera.recordings();
		// Only the three normal files list at first, newest first, and the locked tab reads
		// (02/25).
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(files[2].getName(), row(0));
		assertEquals(files[0].getName(), row(2));
		assertTrue(tab(1).getText().toString().endsWith("(02/25)"));

		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // a thumbnail task starts at once
		tab(1).performClick();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(files[4].getName(), row(0));
		// Every locked row must get an iv_iVideo thumbnail.
		assertTrue(Host.idleUntil(() -> video.child_video_Lock.stream().allMatch(m -> m.get("iv_iVideo") != null), 10000));
		tab(0).performClick();
		assertEquals(3, list.getAdapter().getCount());

		// Pull down from the top of the list.
		camera.record(1);
		// Down at the top, up 100 pixels below the list after 300 ms; the new recording shows as a
		// fourth row.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 10, list.getHeight() + 100, 0));
		assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() == 4, 10000));

		// Destroying the screens must end countTimeThread within five seconds; tabs is cleared so
		// close does nothing more.
		Thread controlsTimer = video.countTimeThread;
		tabs.pause().stop().destroy();
		tabs = null;
		controlsTimer.join(5000);
		assertFalse(controlsTimer.isAlive()); // ends with the screen
	}

	/** Plays the row, then presses the lock button of the player; returns the dialog's message. */
	private String lockButtonOn(int position) {
		// Clicking the row plays it; the latest dialog before the press is passed on so the
		// message returned is the one the press brought up.
		list.performItemClick(list.getChildAt(position), position, position);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		video.findViewById(R.id.ibtnlock).performClick();
		return newDialogMessage(before);
	}

	@Test
	public void lockAndUnlockMoveTheFileBetweenTabs() throws Exception {
		open(2, 0);
		String name = row(0);
		ImageView lock = video.findViewById(R.id.ibtnlock);
		// Locking adds _P to the file, moves the row to the locked list and switches the button to
		// pb_lock_up.
		assertEquals(video.getString(R.string.lock_OK), lockButtonOn(0));
		String locked = name.replace(".ts", "_P.ts");
		assertTrue(new File(camera.recordings()[0].getParent(), locked).exists());
		assertTrue(Host.idleUntil(() -> video.child_video_Lock.size() == 1, 10000));
		assertEquals(R.drawable.pb_lock_up, drawableOf(lock));
		assertEquals(1, list.getAdapter().getCount());

		tab(1).performClick();
		assertEquals(locked, row(0));
		// Unlocking reverses it: unlock_OK, no locked rows, two normal rows and pb_unlock_up.
		assertEquals(video.getString(R.string.unlock_OK), lockButtonOn(0));
		assertTrue(Host.idleUntil(() -> video.child_video_Lock.size() == 0, 10000));
		assertEquals(R.drawable.pb_unlock_up, drawableOf(lock));
		assertEquals(2, video.child_video_OnLock.size());
	}

	@Test
	public void aTwentySixthLockIsRefusedAndTheLiveLockAddsOne() throws Exception {
		// One normal and 24 locked; the live lock adds a 26th file and fills the locked tab to
		// 25/25.
		open(1, 24);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		video.findViewById(R.id.ibtnlock_live).performClick();
		assertEquals(video.getString(R.string.lock_OK), newDialogMessage(before));
		assertEquals(26, camera.recordings().length);
		assertTrue(Host.idleUntil(() -> video.child_video_Lock.size() == 25, 10000));
		assertTrue(tab(1).getText().toString().endsWith("(25/25)"));

		// At 25 both the player's lock and the live lock answer overLock, and no file is added or
		// moved.
		assertEquals(video.getString(R.string.overLock), lockButtonOn(0));
		assertEquals(1, video.child_video_OnLock.size());
		before = ShadowAlertDialog.getLatestAlertDialog();
		video.findViewById(R.id.ibtnlock_live).performClick();
		assertEquals(video.getString(R.string.overLock), newDialogMessage(before));
		assertEquals(26, camera.recordings().length);
	}

	@Test
	public void aRefusedLiveLockSaysSoAndHidesTheSpinner() throws Exception {
		open(1, 0);
		camera.stop();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		try (ServerSocket silent = new ServerSocket(80)) { // takes the request and never answers
			video.findViewById(R.id.ibtnlock_live).performClick();
			// The spinner shows while the request waits; once the socket closes the lock reports
			// lock_NG and the spinner hides.
			assertEquals(View.VISIBLE, video.pbar.getVisibility());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame is drawn, as on a phone
		}
		assertEquals(video.getString(R.string.lock_NG), newDialogMessage(before));
		assertEquals(View.GONE, video.pbar.getVisibility());
	}
}
