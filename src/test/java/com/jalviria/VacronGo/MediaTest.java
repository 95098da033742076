package com.jalviria.VacronGo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackBox;
import com.jalviria.VacronGo.host.AudioOut;
import com.jalviria.VacronGo.host.Host;
import com.jalviria.VacronGo.util.FlatTabGroup;
import com.jalviria.VacronGo.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The media jobs through Table_Flow's tabs, with the camera stand-in at 127.0.0.1:80. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioOut.class)
public class MediaTest extends CameraTest {
	private ActivityController<Table_Flow> tabs;
	/**
	 * This is the folder deleteDownloadTmpFile cleans under external storage.
	 */
	private final File videos = new File(Environment.getExternalStorageDirectory(), "VacronGo/videos");

	@Before
	public void setUp() throws Exception {
		// written is static and outlives each test, so it is cleared first.
		AudioOut.written.clear();
		// listed() then expects exactly two rows.
		camera.record(2);
	}

	@After
	public void tearDown() {
		// tabs stays null in tests that never open Table_Flow.
		if (tabs != null)
			tabs.pause().stop().destroy();
	}

	/** The picture a row's image view shows, or null while it shows a drawable resource. */
	private static Bitmap bitmap(View row, int id) {
		ImageView v = row.findViewById(id);
		// A bitmap set in code has no resource id, while a placeholder resource has one.
		return drawableOf(v) > 0 ? null : ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	private PlayBackVideoActivity firstTab() {
		tabs = Host.tableFlow(1);
		return (PlayBackVideoActivity) tabs.get().getLocalActivityManager().getActivity(Table_Flow.strTabId.WIFI);
	}

	/** The first tab once Table_Flow has found the camera and the list shows every thumbnail. */
	private PlayBackVideoActivity listed() {
		PlayBackVideoActivity a = firstTab();
		ImageView wifi = tabs.get().findViewById(R.id.ibtn_wifi);
		// The list only loads after the link, so the link icon comes first.
		assertTrue(Host.idleUntil(() -> drawableOf(wifi) == R.drawable.link_wifi, 20000));
		ListView list = a.findViewById(R.id.lv_pb_data);
		assertTrue(Host.idleUntil(() -> {
			for (int i = 0; i < list.getChildCount(); i++)
				if (bitmap(list.getChildAt(i), R.id.iv_iVideo) == null)
					return false;
			// A row still showing its placeholder, a visible progress bar, or a row count other
			// than two keeps waiting.
			return a.pbar.getVisibility() == View.GONE && list.getChildCount() == 2;
		}, 30000));
		return a;
	}

	private static void tap(PlayBackVideoActivity a, int row) {
		ListView list = a.findViewById(R.id.lv_pb_data);
		// Position and id are both the row index.
		list.performItemClick(list.getChildAt(row), row, row);
	}

	/** Taps download, picks the stream (0 main, 1 sub) and waits for the toast. */
	private static String download(PlayBackVideoActivity a, int stream, boolean cancel) {
		int toasts = ShadowToast.shownToastCount();
		a.findViewById(R.id.ibtnDown).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(stream);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		if (cancel) {
			// A short wait so the download has started before the cancel.
			Host.idleUntil(() -> false, 500);
			progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		// a cancel ends the download at its next read (4 s timeout at most), not after three attempts
		assertTrue(Host.idleUntil(() -> ShadowToast.shownToastCount() > toasts, cancel ? 8000 : 60000));
		// The progress dialog must be gone once the result toast appears.
		assertFalse(progress.isShowing());
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void liveViewDropsThePlaceholderOnTheFirstFrameAndPlaysAac() {
		PlayBackVideoActivity a = firstTab();
		assertTrue(Host.idleUntil(() -> a.findViewById(R.id.iv_pb_background).getVisibility() == View.INVISIBLE
				&& a.findViewById(R.id.progressBar).getVisibility() == View.GONE && AudioOut.written.size() > 5, 20000));
		// Live AAC audio goes out as 16000/2 on every write; the G.711 path below uses 8000/1.
		assertTrue(AudioOut.written.toString(), AudioOut.written.stream().allMatch(w -> w.startsWith("16000/2/")));
	}

	@Test
	public void eachListedRecordingShowsItsSnapshotAtQuarterSize() {
		ListView list = listed().findViewById(R.id.lv_pb_data);
		for (int i = 0; i < 2; i++) {
			Bitmap b = bitmap(list.getChildAt(i), R.id.iv_iVideo);
			// A quarter of 176 x 144 is 44 x 36.
			assertEquals(176 / 4, b.getWidth());
			assertEquals(144 / 4, b.getHeight());
			// At least two sampled pixels differ, so a one-colour blank image fails.
			assertTrue(b.getPixel(0, 0) != b.getPixel(b.getWidth() / 2, b.getHeight() / 2) || b.getPixel(0, 0) != b.getPixel(b.getWidth() - 1, 0));
		}
	}

	@Test
	public void tappedRecordingPlaysPausesSeeksAndEnds() {
		PlayBackVideoActivity a = listed();
		SeekBar bar = a.findViewById(R.id.seekBar1);
		ImageView play = a.findViewById(R.id.ibtnAction);
		tap(a, 0);
		// Cleared after the tap, so only playback audio counts.
		AudioOut.written.clear();
		long now = SystemClock.uptimeMillis();
		// A touch on the video surface shows the tool bar.
		a.findViewById(R.id.sfv_video_pb).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_tool).getVisibility());
		assertEquals(4, bar.getMax());
		assertTrue(Host.idleUntil(() -> bar.getProgress() == 1, 10000));

		// Pause shows the play icon and freezes progress, which still reads 1 after 1.5 s.
		play.performClick();
		assertEquals(R.drawable.playback_play, drawableOf(play));
		Host.idleUntil(() -> false, 1500);
		assertEquals(1, bar.getProgress());
		play.performClick();
		assertEquals(R.drawable.playback_stop, drawableOf(play));
		assertTrue(Host.idleUntil(() -> bar.getProgress() == 2, 3000));

		SeekBar.OnSeekBarChangeListener user = shadowOf(bar).getOnSeekBarChangeListener();
		// Seek from progress 2 back to 1 the way a user drag does: start, move, stop.
		user.onStartTrackingTouch(bar);
		Host.idleUntil(() -> false, 300);
		bar.setProgress(1);
		user.onStopTrackingTouch(bar);
		List<Integer> shown = new ArrayList<Integer>();
		assertTrue(Host.idleUntil(() -> {
			// != on Integer compares references. It works here because values 0-4 lie in the
			// cached range -128..127.
			if (shown.isEmpty() || shown.get(shown.size() - 1) != bar.getProgress())
				shown.add(bar.getProgress());
			return drawableOf(play) == R.drawable.playback_play && a.findViewById(R.id.iv_pb_background).getVisibility() == View.VISIBLE;
		}, 10000));
		// After the seek, playback must step through every value to the end without skipping and
		// then restore the play icon and placeholder.
		assertEquals(Arrays.asList(1, 2, 3, 4), shown);
		assertTrue(AudioOut.written.size() > 0 && AudioOut.written.stream().allMatch(w -> w.startsWith("16000/2/")));
	}

	@Test
	public void downloadSavesMainOrSubStreamAsMp4WithVideoAndAudio() throws Exception {
		Util.setLiveEvent("127.0.0.1"); // a third recording, locked
		PlayBackVideoActivity a = listed();
		tap(a, 0); // the newest normal one
		assertEquals(a.getString(R.string.File_download_success), download(a, 0, false));
		((FlatTabGroup) a.findViewById(R.id.tabGroup)).getadioBtn().get(1).performClick();
		tap(a, 0);
		assertEquals(a.getString(R.string.File_download_success), download(a, 1, false));

		File[] rec = camera.recordings();
		// "VID_0001_X.ts" becomes "X_M.mp4". The sub file comes from the locked recording, so its
		// name ends _P_S.mp4.
		String main = rec[1].getName().replaceFirst("^VID_\\d{4}_(.*)\\.ts$", "$1_M.mp4");
		String sub = rec[2].getName().replaceFirst("^VID_\\d{4}_(.*)\\.ts$", "$1_S.mp4");
		assertTrue(sub.endsWith("_P_S.mp4"));
		// Exactly these two files, so no partial .h264, .audio or _Audio.aac file is left behind.
		assertEquals(new HashSet<String>(Arrays.asList(main, sub)), new HashSet<String>(Arrays.asList(videos.list())));
		for (File f : videos.listFiles()) {
			List<String> tracks = new ArrayList<String>();
			try (IsoFile mp4 = new IsoFile(f.getPath())) {
				for (TrackBox t : mp4.getMovieBox().getBoxes(TrackBox.class))
					tracks.add(t.getMediaBox().getHandlerBox().getHandlerType());
			}
			// Each file holds a video track followed by a sound track.
			assertEquals(Arrays.asList("vide", "soun"), tracks);
		}
	}

	@Test
	public void failedPlayOrDownloadShowsTheFailureAndSavesNothing() throws Exception {
		PlayBackVideoActivity a = listed();
		File newest = camera.recordings()[1];
		byte[] kept = Files.readAllBytes(newest.toPath());
		newest.delete(); // gone from the camera
		tap(a, 0);
		assertTrue(Host.idleUntil(() -> a.getString(R.string.playback_fail).equals(ShadowToast.getTextOfLatestToast()), 20000));
		// Only the first 100 bytes, too short for a picture, so the download fails.
		Files.write(newest.toPath(), Arrays.copyOfRange(kept, 0, 100)); // no picture
		assertEquals(a.getString(R.string.File_download_fail), download(a, 0, false));
		// With the camera stopped the connection is refused.
		camera.stop();
		assertEquals(a.getString(R.string.File_download_fail), download(a, 0, false));
		try (ServerSocket silent = new ServerSocket(80, 50, InetAddress.getLoopbackAddress())) { // a camera that does not answer
			assertEquals(a.getString(R.string.File_download_fail), download(a, 0, true));
		}
		String[] saved = videos.list();
		// null means the folder was never created.
		assertTrue(saved == null || saved.length == 0);
	}

	@Test
	public void savedListShowsNewestFirstAndPlaysSharesAndDeletes() throws Exception {
		// Ordering follows the timestamp at the start of each name, whatever suffix follows.
		String[] names = { "20261212_101500_M.mp4", "20261213_090000_S.mp4", "20261212_111500_P_M.mp4" };
		videos.mkdirs();
		for (int i = 0; i < 3; i++) {
			String path = new File(videos, names[i]).getPath();
			Files.write(new File(path).toPath(), new byte[] { 0 });
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "176");
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "144");
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
			// Heights 140 + i tie each row's picture to its file. 2000000 µs is 2 s, the middle of
			// the 4000 ms duration.
			ShadowMediaMetadataRetriever.addFrame(path, 2000000, Bitmap.createBitmap(176, 140 + i, Bitmap.Config.ARGB_8888));
		}
		firstTab();
		tabs.get().findViewById(R.id.ibtn_savelist).performClick();
		SaveListActivity s = (SaveListActivity) tabs.get().getLocalActivityManager().getActivity(Table_Flow.strTabId.SAVELIVE);
		ListView list = s.findViewById(R.id.lv_file);
		// The wait ends once row 2's thumbnail has loaded as well.
		assertTrue(Host.idleUntil(() -> list.getChildCount() == 3 && bitmap(list.getChildAt(2), R.id.iv_saveimage) != null, 10000));
		int[] newestFirst = { 1, 2, 0 };
		for (int i = 0; i < 3; i++) {
			assertEquals(names[newestFirst[i]], ((TextView) list.getChildAt(i).findViewById(R.id.tv_filename)).getText().toString());
			assertEquals(140 + newestFirst[i], bitmap(list.getChildAt(i), R.id.iv_saveimage).getHeight()); // its own frame
		}

		File tapped = new File(videos, names[2]);
		// Row 1 in newest-first order is names[2].
		list.getChildAt(1).findViewById(R.id.tv_filename).performClick();
		VideoView player = s.findViewById(R.id.videoView);
		assertTrue(Host.idleUntil(() -> shadowOf(player).getCurrentVideoState() == ShadowVideoView.START, 5000));
		assertEquals(tapped.getPath(), shadowOf(player).getVideoURIString());
		assertEquals(View.GONE, s.findViewById(R.id.iv_save_background).getVisibility());
		s.findViewById(R.id.ibtnShare).performClick();
		Intent chooser = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(tapped), send.getParcelableExtra(Intent.EXTRA_STREAM));

		File newest = new File(videos, names[1]);
		list.getChildAt(0).findViewById(R.id.btn_delete).performClick();
		// Nothing is deleted until the dialog is confirmed.
		assertTrue(newest.exists());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.idleUntil(() -> !newest.exists(), 2000));
		// The deleted row leaves the list.
		assertEquals(2, list.getCount());
	}

	@Test
	public void liveStreamSplitsVideoAndG711PartsAndEndsOnA401() throws Exception {
		List<Integer> posted = Collections.synchronizedList(new ArrayList<Integer>());
		// Records every message's what in order.
		Handler handler = new Handler(Looper.getMainLooper(), m -> posted.add(m.what));
		SurfaceView surface = new SurfaceView(RuntimeEnvironment.getApplication());
		GetVideoThread_HW g711 = new GetVideoThread_HW((PlayBackVideoActivity) null, 1, "127.0.0.1", 80, "admin", "admin",
				Util.AdminBase64EncodedStr, surface, handler);
		Thread t = new Thread(g711);
		t.start();
		try {
			assertTrue(Host.idleUntil(() -> posted.contains(1) && AudioOut.written.size() > 10, 10000));
		} finally {
			// Stopped in finally so a failed wait doesn't leave the thread running.
			g711.SetRunning(false);
			t.join(5000);
		}
		assertTrue(AudioOut.written.toString(), AudioOut.written.stream().allMatch(w -> w.startsWith("8000/1/")));

		Thread refused = new Thread(new GetVideoThread_HW((PlayBackVideoActivity) null, 0, "127.0.0.1", 80, "admin", "admin",
				"d3Jvbmc6d3Jvbmc=", surface, handler)); // wrong:wrong
		refused.start();
		refused.join(5000);
		// After refused credentials the thread must end by itself within 5 s.
		assertFalse(refused.isAlive());
	}
}
