/*
 * Drives the live view, menu, playback query and player, and download screens under Robolectric
 * against a Camera started on a temporary folder, and checks the UTC conversions used for playback
 * times. Each screen test builds its activity from an explicit intent, most alongside a Table_Flow
 * from Host.tableFlow(1), and those with a finally block destroy both there so a failed assertion
 * leaves no screen running. recordingAt gives the camera's newest file a number and a local start
 * time, and results are read from views, toasts, the latest dialog, the camera's request log and
 * files under the external videos folder. Host.idleUntil is asserted true where a state must be
 * reached within its limit and false where it must not be.
 */
package com.jalviria.VacronGo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackBox;
import com.jalviria.VacronGo.host.AudioOut;
import com.jalviria.VacronGo.host.Host;
import com.jalviria.VacronGo.util.FlatTabGroup;
import com.jalviria.VacronGo.util.Util;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import standin.Camera;

/** LiveActivity, MenuActivity, PlayBackActivity and DownloadActivity, each opened by an explicit intent. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
	/**
	 * A new folder for each test, so recordings from one test never reach the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The folder the camera records into; recordingAt renames files inside it.
	 */
	private File recordings;
	private Camera camera;

	/**
	 * Runs before each test, so every test starts with a running camera over an empty folder;
	 * tearDown stops it afterwards.
	 */
	@Before
	public void setUp() throws Exception {
		Host.phone();
		recordings = tmp.newFolder("camera");
		camera = new Camera(recordings, 80);
		camera.start();
	}

	@After
	public void tearDown() {
		camera.stop();
	}

	/** A recording of the camera's at the given local time, yyyyMMdd_HHmmss. */
	private void recordingAt(int number, String time) throws Exception {
		// record(1) adds one file, and the newest is last in recordings(), so that one is renamed.
		// Number 3 gives VID_0003_, then the time, then .ts; assertTrue fails the test if the
		// rename did not happen.
		camera.record(1);
		File[] all = camera.recordings();
		assertTrue(all[all.length - 1].renameTo(new File(recordings, String.format("VID_%04d_%s.ts", number, time))));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Null when no dialog has been shown since the last ShadowDialog.reset, which the second lock
	 * check in the live test relies on.
	 */
	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Idling the main looper lets work posted by the button's listener run before the caller reads
	 * the result.
	 */
	private static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * listFiles gives null when the folder is missing or is a plain file, as after the live test
	 * replaces it with a file, so an empty array comes back and callers can still count matches.
	 */
	private static File[] videos(String suffix) {
		File[] f = new File(Environment.getExternalStorageDirectory(), "VacronGo/videos").listFiles((d, n) -> n.endsWith(suffix));
		return f == null ? new File[0] : f;
	}

	/**
	 * Throws ClassCastException if the background is not a plain color drawable; an unselected
	 * channel button reads 0.
	 */
	private static int color(View v) {
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	/**
	 * One gesture of down, a move halfway and up over 100 ms, starting at x = 10, y = 100; a
	 * negative dx moves left, so on a screen 1080 wide dx = -540 ends at x = -530.
	 */
	private static void swipe(View v, float dx) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10 + dx / 2, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10 + dx, 100, 0));
	}

	@Test
	public void liveViewPlaysSwitchesRecordsAndLocks() throws Exception {
		// The gateway is in place before the screen opens, so the first frame can arrive and the
		// progress bar hides.
		Host.gatewayToThisMachine();
		ActivityController<Table_Flow> tabs = Host.tableFlow(1);
		ActivityController<LiveActivity> c = Robolectric.buildActivity(LiveActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LiveActivity.class)).setup();
		LiveActivity live = c.get();
		View ch1 = live.findViewById(R.id.ibtn_ch1), ch2 = live.findViewById(R.id.ibtn_ch2), video = live.findViewById(R.id.sfv_video_live);
		View progress = live.findViewById(R.id.progressBar), rec = live.findViewById(R.id.tvRec);
		// Background color of the selected channel button.
		int lit = 0xff00ced1;
		try {
			assertTrue(Host.idleUntil(() -> progress.getVisibility() == View.GONE, 10000)); // the first frame is shown
			assertEquals(lit, color(ch1));
			assertEquals(0, color(ch2));

			int width = live.getResources().getDisplayMetrics().widthPixels;
			// An eighth of the width is too short to change channel; half the width leftwards
			// selects channel 2, whose stream must then hide the progress bar again.
			swipe(video, width / 8f);
			assertEquals(lit, color(ch1));
			swipe(video, -width / 2f);
			assertEquals(lit, color(ch2));
			assertEquals(0, color(ch1));
			assertTrue(Host.idleUntil(() -> progress.getVisibility() == View.GONE, 10000));

			live.findViewById(R.id.ibtn_record).performClick(); // no external storage
			assertEquals(live.getString(R.string.insert_sd), ShadowToast.getTextOfLatestToast());
			// With storage mounted the same button starts recording and REC appears.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			live.findViewById(R.id.ibtn_record).performClick();
			assertTrue(Host.idleUntil(() -> rec.getVisibility() == View.VISIBLE, 5000));
			// A 1.5 s wait with no condition, so some video is written before the recording stops.
			Host.idleUntil(() -> false, 1500);
			live.findViewById(R.id.ibtn_record).performClick();
			// Stopping leaves exactly one channel-2 MP4 ending _L and no raw .h264 file.
			assertTrue(Host.idleUntil(() -> rec.getVisibility() == View.GONE && videos("_ch2_L.mp4").length == 1, 10000));
			assertEquals(0, videos(".h264").length);

			// The screen pauses while the REC label blinks: the recording is saved.
			live.findViewById(R.id.ibtn_record).performClick();
			assertTrue(Host.idleUntil(() -> rec.getVisibility() == View.VISIBLE, 5000));
			Thread.sleep(2100); // two blinks wait for the main thread
			// Stopping the screen during recording still saves the file, giving a second MP4.
			live.stop(true);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(Host.idleUntil(() -> videos("_ch2_L.mp4").length == 2, 10000));

			// A click selects channel 1 directly, without a swipe.
			ch1.performClick();
			assertEquals(lit, color(ch1));
			assertEquals(0, color(ch2));

			// No file can be made in the videos folder: nothing records and REC never shows.
			File folder = new File(Environment.getExternalStorageDirectory(), "VacronGo/videos");
			// The old folder is kept under a .old name, so the earlier MP4s stay on disk while
			// videos() now finds nothing.
			assertTrue(folder.renameTo(new File(folder.getPath() + ".old")) && folder.createNewFile());
			assertTrue(Host.idleUntil(() -> progress.getVisibility() == View.GONE, 10000));
			live.findViewById(R.id.ibtn_record).performClick();
			assertFalse(Host.idleUntil(() -> rec.getVisibility() == View.VISIBLE, 2000));
			live.findViewById(R.id.ibtn_record).performClick();

			// Locking must answer lock_OK and leave a file ending _P.ts on the camera.
			live.findViewById(R.id.ibtn_lock).performClick();
			assertTrue(Host.idleUntil(() -> dialog() != null, 5000));
			assertEquals(live.getString(R.string.lock_OK), shadowOf(dialog()).getMessage());
			assertTrue(Arrays.stream(camera.recordings()).anyMatch(f -> f.getName().endsWith("_P.ts")));
			// With the camera stopped the lock fails; resetting the dialog record makes the wait
			// below see only the new dialog.
			camera.stop();
			ShadowDialog.reset();
			live.findViewById(R.id.ibtn_lock).performClick();
			assertTrue(Host.idleUntil(() -> dialog() != null, 5000));
			assertEquals(live.getString(R.string.lock_NG), shadowOf(dialog()).getMessage());

			// In landscape both the channel bar and the Table_Flow tab buttons hide.
			Configuration land = new Configuration(live.getResources().getConfiguration());
			land.orientation = Configuration.ORIENTATION_LANDSCAPE;
			c.configurationChange(land);
			assertEquals(View.GONE, live.findViewById(R.id.ll_ch).getVisibility());
			assertEquals(View.GONE, tabs.get().findViewById(R.id.ll_tabbtn).getVisibility());
		} finally {
			// The live screen is destroyed before the tabs it was opened beside.
			c.pause().stop().destroy();
			tabs.pause().stop().destroy();
		}
	}

	@Test
	public void liveViewFindsTheCameraOnceWiFiHasAGateway() {
		ActivityController<Table_Flow> tabs = Host.tableFlow(1);
		ActivityController<LiveActivity> c = Robolectric.buildActivity(LiveActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LiveActivity.class)).setup();
		View progress = c.get().findViewById(R.id.progressBar);
		try {
			// Without a gateway the progress bar stays up for a whole second; after
			// Host.gatewayToThisMachine() the same open screen finds the camera without being
			// rebuilt.
			assertFalse(Host.idleUntil(() -> progress.getVisibility() == View.GONE, 1000));
			Host.gatewayToThisMachine();
			assertTrue(Host.idleUntil(() -> progress.getVisibility() == View.GONE, 10000));
		} finally {
			c.pause().stop().destroy();
			tabs.pause().stop().destroy();
		}
	}

	/** The host's geocoder: Taipei for the point 25.03, 121.56. */
	@Implements(Geocoder.class)
	public static class PlaceGeocoder {
		/**
		 * The exact double comparison matches because the test builds its fix from the same
		 * literals; any other point reads elsewhere, so seeing Taipei shows the fix reached the
		 * geocoder unchanged. One address comes back whatever max is.
		 */
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address a = new Address(Locale.US);
			a.setLocality(lat == 25.03 && lng == 121.56 ? "Taipei" : "elsewhere");
			return Collections.singletonList(a);
		}
	}

	@Test
	@Config(shadows = PlaceGeocoder.class)
	public void menuShowsTheLocalityAndOpensSavedRecords() {
		// First menu: no last known location, so after half a second the locality is empty and the
		// ad button invisible.
		ActivityController<MenuActivity> noFix = Robolectric.buildActivity(MenuActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class)).setup();
		Host.idleUntil(() -> false, 500);
		assertEquals("", text(noFix.get(), R.id.tv_location));
		assertEquals(View.INVISIBLE, noFix.get().findViewById(R.id.ibtn_ad).getVisibility());
		noFix.pause().stop().destroy();

		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(25.03);
		fix.setLongitude(121.56);
		// A GPS fix at the geocoder's point, and en-rTW qualifiers, for the second menu.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		RuntimeEnvironment.setQualifiers("en-rTW");
		ActivityController<MenuActivity> c = Robolectric.buildActivity(MenuActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class)).setup();
		MenuActivity menu = c.get();
		assertTrue(Host.idleUntil(() -> text(menu, R.id.tv_location).equals("Taipei"), 5000));
		assertEquals(View.VISIBLE, menu.findViewById(R.id.ibtn_ad).getVisibility());
		// Saved records opens Table_Flow with tab_type 2 and finishes the menu.
		menu.findViewById(R.id.ibtn_saverecords).performClick();
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(Table_Flow.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("tab_type", 0));
		assertTrue(menu.isFinishing());
		c.pause().stop().destroy();
	}

	@Test
	@Config(shadows = AudioOut.class)
	public void playbackQueryPlaysTheRangeOfTheFirstRecordingFound() throws Exception {
		// Two recordings, at 10:15:00 and 10:30:00 local, both inside the 09:00 ~ 12:00 slot
		// chosen below.
		Host.gatewayToThisMachine();
		recordingAt(1, "20200102_101500");
		recordingAt(2, "20200102_103000");
		// Cleared so the size check at the end counts only sound written by this test.
		AudioOut.written.clear();
		AtomicInteger decoded = new AtomicInteger();
		// A video/avc decoder that copies each input buffer to its output and counts the calls, so
		// the frames decoded can be checked.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(256 * 1024, 256 * 1024, (in, out) -> {
			decoded.incrementAndGet();
			out.put(in);
		}));
		ActivityController<Table_Flow> tabs = Host.tableFlow(1);
		ActivityController<PlayBackActivity> c = Robolectric.buildActivity(PlayBackActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PlayBackActivity.class)).setup();
		PlayBackActivity group = c.get();
		try {
			Activity query = group.getLocalActivityManager().getCurrentActivity();
			((FlatTabGroup) query.findViewById(R.id.tabGroup)).getChildAt(1).performClick(); // a date and a slot
			query.findViewById(R.id.btn_data).performClick();
			DatePickerDialog picker = (DatePickerDialog) dialog();
			// The date picker must be built on the group activity, seen through its themed
			// wrapper.
			assertTrue(((ContextThemeWrapper) picker.getContext()).getBaseContext() == group);
			picker.updateDate(2020, 0, 2);
			ok(picker);
			assertEquals("2020-01-02", text(query, R.id.btn_data));
			((Spinner) query.findViewById(R.id.spinner_time)).setSelection(3); // 09:00 ~ 12:00
			query.findViewById(R.id.btn_search).performClick();
			// Searching swaps the group's current child from the query screen to
			// PlayBackVideoActivity.
			assertTrue(Host.idleUntil(() -> group.getLocalActivityManager().getCurrentActivity() instanceof PlayBackVideoActivity, 10000));
			PlayBackVideoActivity video = (PlayBackVideoActivity) group.getLocalActivityManager().getCurrentActivity();
			SeekBar bar = video.findViewById(R.id.seekBar1);
			List<String> times = new ArrayList<String>();
			List<Integer> progress = new ArrayList<Integer>();
			// Each poll keeps the time label when it is a new 10:15 value and the bar position
			// when it changed, until the bar reaches 100 and the status reads PlayBackAction4.
			assertTrue(Host.idleUntil(() -> {
				String t = text(video, R.id.tvTotalTime);
				if (t.matches("10:15:.*") && (times.isEmpty() || !times.get(times.size() - 1).equals(t)))
					times.add(t);
				if (progress.isEmpty() || progress.get(progress.size() - 1) != bar.getProgress())
					progress.add(bar.getProgress());
				return bar.getProgress() == 100 && video.getString(R.string.PlayBackAction4).equals(text(video, R.id.tvProcessStatus));
			}, 20000));
			// the seconds of the range in order, the first one perhaps too short to be seen
			assertTrue(times.size() >= 3 && progress.size() >= 3);
			// The range is three seconds, so progress moves by thirds: 1/3 rounds to 33 and 2/3 to
			// 67. With three labels seen, subList(1, 4) drops the 10:15:00 one.
			assertEquals(Arrays.asList("10:15:00/10:15:03", "10:15:01/10:15:03", "10:15:02/10:15:03", "10:15:03/10:15:03").subList(4 - times.size(), 4), times);
			assertEquals(Arrays.asList(0, 33, 67, 100).subList(4 - progress.size(), 4), progress);
			// The expected request carries start and end in UTC, converted with the default zone
			// from the local time of the first recording, for id 1 and channel 1.
			SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			SimpleDateFormat local = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String played = "/playback.m4v?id=1&channel=1&starttime=" + utc.format(local.parse("20200102_101500")) + "&endtime="
					+ utc.format(local.parse("20200102_101503"));
			assertTrue(camera.requests.toString(), camera.requests.contains(played));
			// More than 30 frames passed through the decoder and some sound reached AudioOut.
			assertTrue(decoded.get() > 30);
			assertTrue(AudioOut.written.size() > 0);

			// Back returns the group to the query screen.
			group.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			Activity again = group.getLocalActivityManager().getCurrentActivity();
			assertTrue(again instanceof PlaybackQueryActivity);
			again.findViewById(R.id.btn_search).performClick(); // today: nothing
			// With nothing found the search shows a toast, the query screen stays current and the
			// camera log still holds one playback request.
			assertTrue(Host.idleUntil(() -> group.getString(R.string.PlayBackPlayProgressMsg02).equals(ShadowToast.getTextOfLatestToast()), 10000));
			assertTrue(group.getLocalActivityManager().getCurrentActivity() == again);
			assertEquals(1, camera.requests.stream().filter(r -> r.startsWith("/playback.m4v")).count());
		} finally {
			c.pause().stop().destroy();
			tabs.pause().stop().destroy();
		}
	}

	@Test
	public void queryTimesOfEachSlotAndOfToday() {
		ActivityController<Table_Flow> tabs = Host.tableFlow(1);
		ActivityController<PlayBackActivity> c = Robolectric.buildActivity(PlayBackActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PlayBackActivity.class)).setup();
		Activity query = c.get().getLocalActivityManager().getCurrentActivity();
		// The date button's text is the day used in both times.
		String day = text(query, R.id.btn_data);
		// Before a slot tab is chosen a search covers the whole day.
		query.findViewById(R.id.btn_search).performClick();
		assertEquals(day + "+00:00:00", ReflectionHelpers.getField(query, "strStartTime"));
		assertEquals(day + "+23:59:59", ReflectionHelpers.getField(query, "strEndTime"));
		((FlatTabGroup) query.findViewById(R.id.tabGroup)).getChildAt(1).performClick();
		// Eight three-hour slots: i = 0 gives +00:00:00 to +2:59:59, and i = 3 gives +09:00:00 to
		// +11:59:59.
		for (int i = 0; i < 8; i++) {
			((Spinner) query.findViewById(R.id.spinner_time)).setSelection(i);
			query.findViewById(R.id.btn_search).performClick();
			// a slot ends at the last second before the hour it names last, without a leading zero
			assertEquals(day + String.format("+%02d:00:00", 3 * i), ReflectionHelpers.getField(query, "strStartTime"));
			assertEquals(day + "+" + (3 * i + 2) + ":59:59", ReflectionHelpers.getField(query, "strEndTime"));
		}
		// Nine searches in all, each ending in a toast.
		assertTrue(Host.idleUntil(() -> ShadowToast.shownToastCount() == 9, 10000));
		c.pause().stop().destroy();
		tabs.pause().stop().destroy();
	}

	@Test
	public void utcConversionsBothWays() {
		// The default zone is set to Taipei, eight hours ahead of UTC, and restored in finally so
		// later tests keep their zone.
		TimeZone keep = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
		try {
			// 10:15 local becomes 02:15Z; a space instead of '+' and an hour without a leading
			// zero are read too, and a date without a time gives an empty string.
			assertEquals("2026-12-12T02:15:00Z", Util.dateToUTCDate("2026-12-12+10:15:00"));
			assertEquals("2026-12-11T23:00:00Z", Util.dateToUTCDate("2026-12-12 07:00:00"));
			assertEquals("2026-12-12T00:59:59Z", Util.dateToUTCDate("2026-12-12+8:59:59"));
			assertEquals("", Util.dateToUTCDate("2026-12-12"));
			// Both UTC readers turn 23:00Z into 07:00 local on the following day; input not in the
			// T and Z form, or empty, gives an empty string.
			assertEquals("2026-12-12+07:00:00", Util.UTCdateToDate("2026-12-11T23:00:00Z"));
			assertEquals("2026-12-12+07:00:00", Util.UTCDateToTime("2026-12-11T23:00:00Z"));
			assertEquals("", Util.UTCdateToDate("2026-12-11 23:00:00"));
			assertEquals("", Util.UTCDateToTime(""));
		} finally {
			TimeZone.setDefault(keep);
		}
	}

	@Test
	public void downloadSavesTheChosenMinuteOfBothChannels() throws Exception {
		// Two recordings a minute apart, starting 10 s into 10:15 and 10:16.
		recordingAt(1, "20200102_101510");
		recordingAt(2, "20200102_101610");
		// Storage is mounted and its sizes registered before the download screen opens.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
		ActivityController<DownloadActivity> c = Robolectric.buildActivity(DownloadActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DownloadActivity.class)).setup();
		DownloadActivity d = c.get();
		try {
			// With no gateway yet, the download button answers with PlayBackPlayProgressMsg01.
			d.findViewById(R.id.btn_download).performClick();
			assertEquals(d.getString(R.string.PlayBackPlayProgressMsg01), ShadowToast.getTextOfLatestToast());

			Host.gatewayToThisMachine();
			d.findViewById(R.id.btn_date).performClick();
			((DatePickerDialog) dialog()).updateDate(2020, 0, 2);
			ok(dialog());
			d.findViewById(R.id.btn_time).performClick();
			((TimePickerDialog) dialog()).updateTime(10, 15);
			ok(dialog());
			d.findViewById(R.id.btn_download).performClick();
			// The progress dialog is showing at once and must reach Download07 with some progress
			// made.
			ProgressDialog progress = (ProgressDialog) dialog();
			assertTrue(progress.isShowing());
			assertTrue(Host.idleUntil(() -> d.getString(R.string.Download07).equals(shadowOf(dialog()).getMessage()), 30000));
			assertTrue(progress.getProgress() > 0);
			// Each channel of the chosen minute is saved as its own _D.mp4, named from the date
			// and minute.
			assertEquals(1, videos("2020-01-02_10-15-00_ch1_D.mp4").length);
			assertEquals(1, videos("2020-01-02_10-15-00_ch2_D.mp4").length);
			for (File f : videos("_D.mp4"))
				try (IsoFile mp4 = new IsoFile(f.getPath())) { // video as long as the recording's sound
					// A track's length in seconds is its media header's duration over its
					// timescale; the two tracks must agree within 0.3 s.
					double[] seconds = mp4.getMovieBox().getBoxes(TrackBox.class).stream().mapToDouble(
							t -> (double) t.getMediaBox().getMediaHeaderBox().getDuration() / t.getMediaBox().getMediaHeaderBox().getTimescale()).toArray();
					assertEquals(f.getName(), seconds[1], seconds[0], 0.3);
				}

			d.findViewById(R.id.btn_time).performClick();
			((TimePickerDialog) dialog()).updateTime(10, 16); // nothing after this minute: it would go on
			ok(dialog());
			d.findViewById(R.id.btn_download).performClick();
			// The thread is read from its field right after the click so it can be joined later.
			Thread download = ReflectionHelpers.getField(d, "downloadThread");
			Host.idleUntil(() -> false, 1000);
			// Pressing the latest dialog's positive button during the download must end the thread
			// within five seconds and leave no 10:16 file.
			ok(dialog());
			download.join(5000);
			assertFalse(download.isAlive());
			assertEquals(0, videos("10-16-00_ch1_D.mp4").length);

			// A recording without sound is saved as video alone.
			recordingAt(3, "20200102_101710");
			File silent = new File(recordings, "VID_0003_20200102_101710.ts");
			ByteArrayOutputStream video = new ByteArrayOutputStream();
			byte[] ts = Files.readAllBytes(silent.toPath());
			// Each transport-stream packet is 188 bytes and its 13-bit PID spans the low five bits
			// of byte 1 and all of byte 2; packets with the sound's PID are dropped and the rest
			// written back.
			for (int i = 0; i < ts.length; i += 188) // all but the sound's packets (PID 0x101)
				if (((ts[i + 1] & 0x1f) << 8 | ts[i + 2] & 0xff) != 0x101)
					video.write(ts, i, 188);
			Files.write(silent.toPath(), video.toByteArray());
			// A later recording gives the 10:17 minute something after it, unlike the 10:16 case.
			recordingAt(4, "20200102_101810");
			d.findViewById(R.id.btn_time).performClick();
			((TimePickerDialog) dialog()).updateTime(10, 17);
			ok(dialog());
			d.findViewById(R.id.btn_download).performClick();
			assertTrue(Host.idleUntil(() -> d.getString(R.string.Download07).equals(shadowOf(dialog()).getMessage()), 30000));
			for (File f : videos("10-17-00_ch1_D.mp4"))
				try (IsoFile mp4 = new IsoFile(f.getPath())) {
					// The file saved from the silent recording holds a single track.
					assertEquals(1, mp4.getMovieBox().getBoxes(TrackBox.class).size());
				}
			assertEquals(1, videos("10-17-00_ch1_D.mp4").length);
		} finally {
			c.pause().stop().destroy();
		}
	}
}
