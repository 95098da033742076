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
	public void pollFindsTheCameraAndNoticesItGone() {
		ActivityController<Table_Flow> c = Host.tableFlow(1);
		Table_Flow tabs = c.get();
		ImageView wifi = tabs.findViewById(R.id.ibtn_wifi);
		View noWifiMsg = tabs.getLocalActivityManager().getActivity(Table_Flow.strTabId.WIFI).findViewById(R.id.ll_noWifiMsg);
		assertTrue(Host.idleUntil(() -> drawableOf(wifi) == R.drawable.link_wifi, 10000));
		assertEquals("127.0.0.1", Table_Flow.DEVICE_IP);
		assertEquals(View.GONE, noWifiMsg.getVisibility());
		// Table_Flow set the camera's clock as it started.
		assertTrue(Host.idleUntil(() -> !camera.setting("date").equals(""), 5000));

		camera.stop();
		assertTrue(Host.idleUntil(() -> drawableOf(wifi) == R.drawable.no_wifi, 10000));
		assertTrue(Host.idleUntil(() -> noWifiMsg.getVisibility() == View.VISIBLE, 5000));
		c.pause().stop().destroy();
	}

	@Test
	public void dateIsSetOnlyForTheListedModels() {
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		new SettingDateThread("127.0.0.1").run();
		assertTrue(camera.setting("date").startsWith(today));

		camera.setting("date", "");
		camera.setting("devicetype", "X100");
		camera.setting("devicetype2", "x200");
		new SettingDateThread("127.0.0.1").run();
		assertEquals("", camera.setting("date"));

		camera.setting("devicetype2", "e55");
		new SettingDateThread("127.0.0.1").run();
		assertTrue(camera.setting("date").startsWith(today));
	}
}
