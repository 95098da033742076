/*
 * Checks under Robolectric that each screen inflates the views its code looks up. Table_Flow is
 * opened through Host and driven by its tab buttons, then the remaining screens are built one by
 * one. setUp calls Host.phone before each test, so child activities start and an accelerometer
 * exists. assertViews fails with the activity's class and the missing id's entry name. The first
 * test also checks that Table_Flow keeps exactly one sensor listener while resumed, even after
 * repeated pause and resume, and drops it on pause.
 */
package com.jalviria.VacronGo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.view.View;

import com.jalviria.VacronGo.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Before
	public void setUp() {
		Host.phone();
	}

	/**
	 * Looks up each id on the activity. The failure message names both the activity class and the
	 * resource entry name, so the missing view in a long list is identified at once.
	 */
	private static void assertViews(Activity a, int... ids) {
		for (int id : ids) {
			View v = a.findViewById(id);
			assertTrue(a.getClass().getSimpleName() + " lacks " + a.getResources().getResourceEntryName(id), v != null);
		}
	}

	@Test
	public void tabsOfTableFlowOpenWithTheirViews() {
		ActivityController<Table_Flow> c = Host.tableFlow(1);
		Table_Flow tabs = c.get();
		assertViews(tabs, R.id.ibtn_wifi, R.id.ibtn_about, R.id.ll_tabbtn, R.id.ll_title, R.id.ibtn_playback, R.id.ibtn_savelist, R.id.ibtn_setting);
		// Child screens of the tab host are reached through its LocalActivityManager by their tab
		// ids, not through Table_Flow's own views.
		Activity video = tabs.getLocalActivityManager().getActivity(Table_Flow.strTabId.WIFI);
		assertViews(video, R.id.sfv_video_pb, R.id.lv_pb_data, R.id.tabGroup, R.id.ll_tool, R.id.ll_tool_live, R.id.seekBar1,
				R.id.ibtnAction, R.id.ibtnlock, R.id.ibtnDown, R.id.ibtnback, R.id.ibtnlock_live, R.id.ll_noWifiMsg);

		// Clicking the save-list button must switch the TabHost to index 1 and start
		// SaveListActivity there; the setting button below likewise selects index 2 and
		// SettingActivity.
		tabs.findViewById(R.id.ibtn_savelist).performClick();
		assertEquals(1, tabs.getTabHost().getCurrentTab());
		Activity saved = tabs.getLocalActivityManager().getActivity(Table_Flow.strTabId.SAVELIVE);
		assertTrue(saved instanceof SaveListActivity);
		assertViews(saved, R.id.lv_file, R.id.videoView, R.id.tabGroup, R.id.ibtnShare, R.id.iv_save_background);

		tabs.findViewById(R.id.ibtn_setting).performClick();
		assertEquals(2, tabs.getTabHost().getCurrentTab());
		Activity setting = tabs.getLocalActivityManager().getActivity(Table_Flow.strTabId.SETTING);
		assertTrue(setting instanceof SettingActivity);
		assertViews(setting, R.id.switchAudio, R.id.sp_MResolution, R.id.sp_SResolution, R.id.sp_FileLen, R.id.sp_Lock1,
				R.id.sp_Lock2, R.id.btn_WiFi, R.id.btnReset, R.id.etSSID, R.id.etPWD, R.id.tvAboutMsg);

		// Two pause/resume cycles check that resume does not add a second listener. The count must
		// be exactly 1 afterwards, and 0 after one more pause.
		c.pause().resume().pause().resume(); // to another app and back, twice
		SensorManager sensors = (SensorManager) tabs.getSystemService(Context.SENSOR_SERVICE);
		assertEquals(1, shadowOf(sensors).getListeners().size());
		c.pause();
		assertEquals(0, shadowOf(sensors).getListeners().size());
		// Only stop and destroy follow, since the controller was already paused.
		c.stop().destroy();
	}

	@Test
	public void otherScreensOpenWithTheirViews() {
		// Table_Flow stays open while the other screens are built and is torn down only after the
		// loop.
		ActivityController<Table_Flow> tabs = Host.tableFlow(1);
		// screens and views are parallel arrays: views[i] lists the ids screens[i] must have, so
		// both must be extended together.
		Class<?>[] screens = { LiveActivity.class, MenuActivity.class, DownloadActivity.class, PlayBackActivity.class };
		int[][] views = {
				{ R.id.ibtn_ch1, R.id.ibtn_ch2, R.id.sfv_video_live, R.id.ibtn_record, R.id.ibtn_lock, R.id.tvRec },
				{ R.id.tv_location, R.id.ibtn_live, R.id.ibtn_playback, R.id.ibtn_download, R.id.ibtn_saverecords, R.id.ibtn_ad, R.id.ibtn_about },
				{ R.id.tabGroup, R.id.btn_date, R.id.btn_time, R.id.btn_download },
				{ R.id.ll_container } };
		for (int i = 0; i < screens.length; i++) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), screens[i]);
			// The unchecked cast lets a single controller type build every class in the array.
			@SuppressWarnings("unchecked")
			ActivityController<Activity> c = Robolectric.buildActivity((Class<Activity>) screens[i], intent).setup();
			assertViews(c.get(), views[i]);
			// PlayBackActivity hosts a child activity; that child must be PlaybackQueryActivity,
			// and its views are checked too.
			if (c.get() instanceof PlayBackActivity) {
				Activity query = ((PlayBackActivity) c.get()).getLocalActivityManager().getCurrentActivity();
				assertTrue(query instanceof PlaybackQueryActivity);
				assertViews(query, R.id.tabGroup, R.id.tabGroup_ch, R.id.btn_search, R.id.btn_data, R.id.spinner_time);
			}
			// Each screen is torn down before the next is built.
			c.pause().stop().destroy();
		}
		tabs.pause().stop().destroy();
	}
}
