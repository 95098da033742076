package com.jalviria.VacronGo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import com.jalviria.VacronGo.host.Host;
import com.jalviria.VacronGo.util.SettingDateThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LinkTest extends CameraTest {
	@Test
	public void pollFindsTheCameraAndNoticesItGone() throws Exception {
		// Stopped before Table_Flow starts, so the first poll finds no camera.
		camera.stop();
		ActivityController<Table_Flow> c = Host.tableFlow(1);
		Table_Flow tabs = c.get();
		ImageView wifi = tabs.findViewById(R.id.ibtn_wifi);
		View noWifiMsg = tabs.getLocalActivityManager().getActivity(Table_Flow.strTabId.WIFI).findViewById(R.id.ll_noWifiMsg);
		assertTrue(Host.idleUntil(() -> noWifiMsg.getVisibility() == View.VISIBLE, 10000));
		assertEquals(R.drawable.no_wifi, drawableOf(wifi));

		camera.start();
		assertTrue(Host.idleUntil(() -> noWifiMsg.getVisibility() == View.GONE, 10000));
		assertEquals(R.drawable.link_wifi, drawableOf(wifi));
		// Once linked, the device address is the gateway this host was given.
		assertEquals("127.0.0.1", Table_Flow.DEVICE_IP);

		camera.stop();
		assertTrue(Host.idleUntil(() -> noWifiMsg.getVisibility() == View.VISIBLE, 10000));
		assertEquals(R.drawable.no_wifi, drawableOf(wifi));
		c.pause().stop().destroy();
	}

	@Test
	public void tableFlowSetsTheCameraClock() {
		ActivityController<Table_Flow> c = Host.tableFlow(1);
		// Only the yyyyMMdd prefix is compared, because the stored value also carries the time.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		assertTrue(Host.idleUntil(() -> camera.setting("date").startsWith(today), 5000));
		c.pause().stop().destroy();
	}

	@Test
	public void dateIsSetOnlyForTheListedModels() {
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// Neither type is listed, so the date must stay "".
		camera.setting("devicetype", "X100");
		camera.setting("devicetype2", "x200");
		// run() is called directly, so the call completes before the assertion.
		new SettingDateThread("127.0.0.1").run();
		assertEquals("", camera.setting("date"));

		// Only devicetype2 changes, to DEVICE_TYPE_e55, and that alone lets the date through.
		camera.setting("devicetype2", "e55");
		new SettingDateThread("127.0.0.1").run();
		assertTrue(camera.setting("date").startsWith(today));
	}
}
