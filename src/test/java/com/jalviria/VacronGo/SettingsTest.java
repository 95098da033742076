/*
 * Exercises the settings tab against the camera object of the CameraTest base. Three camera values
 * and a saved Wi-Fi name and password are preset, then Table_Flow is opened on tab type 3. The
 * tests check that the settings screen shows those values and writes each change back to the
 * camera. set and sendWiFi fill a control, press its button, and return the message of the dialog
 * that press produced, using the previously latest dialog as reference. close tears down the
 * controller after every test, so each test starts from a fresh Table_Flow.
 */
package com.jalviria.VacronGo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.jalviria.VacronGo.host.Host;
import com.jalviria.VacronGo.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends CameraTest {
	private ActivityController<Table_Flow> tabs;
	private SettingActivity setting;

	@Before
	public void openSettingsTab() {
		// These presets are read back later as spinner positions: sub bitrate 2048, record time
		// 180 and after-event time 300 each show as position 3.
		camera.setting("bitrate.sub", "2048");
		camera.setting("recordtime", "180");
		camera.setting("eventsec.after", "300");
		// Saved on the phone, so the SSID and password fields start filled with these values.
		Util.saveDeviceWiFiData(org.robolectric.RuntimeEnvironment.getApplication(), "MyCam", "secret99");
		tabs = Host.tableFlow(3);
		// The settings screen is the tab host's child activity, fetched by its tab id so its views
		// can be read directly.
		setting = (SettingActivity) tabs.get().getLocalActivityManager().getActivity(Table_Flow.strTabId.SETTING);
	}

	@After
	public void close() {
		tabs.pause().stop().destroy();
	}

	private int position(int spinner) {
		return ((Spinner) setting.findViewById(spinner)).getSelectedItemPosition();
	}

	private String text(int id) {
		return ((TextView) setting.findViewById(id)).getText().toString();
	}

	/** Chooses position on the spinner, presses the button and returns the dialog's message. */
	private String set(int spinner, int position, int button) {
		((Spinner) setting.findViewById(spinner)).setSelection(position);
		// The dialog that was latest before the click is kept, so a new dialog can be told from an
		// old one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		setting.findViewById(button).performClick();
		return newDialogMessage(before);
	}

	@Test
	public void showsTheCameraSettingsAndWritesEachOne() {
		// The camera's settings arrive asynchronously, so the looper is idled until the firmware
		// line, the second lock spinner and the audio switch reflect them. The remaining spinners
		// are then asserted without waiting.
		assertTrue(Host.idleUntil(() -> text(R.id.tvAboutMsg).contains("F/W:V1.2.3"), 10000));
		assertTrue(Host.idleUntil(() -> position(R.id.sp_Lock2) == 3, 5000));
		assertTrue(Host.idleUntil(() -> ((Switch) setting.findViewById(R.id.switchAudio)).isChecked(), 5000));
		assertEquals(3, position(R.id.sp_MResolution));
		assertEquals(3, position(R.id.sp_SResolution));
		assertEquals(3, position(R.id.sp_FileLen));
		assertEquals(1, position(R.id.sp_Lock1));
		assertEquals("MyCam", text(R.id.etSSID));
		assertEquals("secret99", text(R.id.etPWD));

		String ok = setting.getString(R.string.SettingrOK);
		// Each write is checked by both the OK message and the value the camera now holds. For
		// example, main resolution position 2 leaves bitrate.main at 7168, and sub position 1 sets
		// bitrate.sub to 512.
		assertEquals(ok, set(R.id.sp_MResolution, 2, R.id.btnMResolution));
		assertEquals("7168", camera.setting("bitrate.main"));
		assertEquals(ok, set(R.id.sp_SResolution, 1, R.id.btnSResolution));
		assertEquals("512", camera.setting("bitrate.sub"));
		// File length position 4 gives recordtime 300, first lock position 2 gives eventsec.before
		// 180, and second lock position 1 gives eventsec.after 60.
		assertEquals(ok, set(R.id.sp_FileLen, 4, R.id.btnFileLen));
		assertEquals("300", camera.setting("recordtime"));
		assertEquals(ok, set(R.id.sp_Lock1, 2, R.id.btnLock1));
		assertEquals("180", camera.setting("eventsec.before"));
		assertEquals(ok, set(R.id.sp_Lock2, 1, R.id.btnLock2));
		assertEquals("60", camera.setting("eventsec.after"));

		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// The audio switch writes on click, with no separate button; since it started checked, one
		// click sends 0.
		setting.findViewById(R.id.switchAudio).performClick();
		assertEquals(ok, newDialogMessage(before));
		assertEquals("0", camera.setting("audio"));

		// Position 0 is "not chosen": nothing is sent.
		assertEquals(setting.getString(R.string.SettingRetry), set(R.id.sp_FileLen, 0, R.id.btnFileLen));
		// recordtime still holds 300 from the earlier write, showing that the retry message came
		// with no write.
		assertEquals("300", camera.setting("recordtime"));
		before = ShadowAlertDialog.getLatestAlertDialog();
		setting.findViewById(R.id.switchAudio).performClick(); // still sent after a failed write
		assertEquals(ok, newDialogMessage(before));
		// The second click toggles the switch back and sends 1.
		assertEquals("1", camera.setting("audio"));

		before = ShadowAlertDialog.getLatestAlertDialog();
		// After reset, bitrate.main reads 8192 and recordtime 60, replacing the values written
		// above.
		setting.findViewById(R.id.btnReset).performClick();
		assertEquals(setting.getString(R.string.SettingrReset), newDialogMessage(before));
		assertEquals("8192", camera.setting("bitrate.main"));
		assertEquals("60", camera.setting("recordtime"));
	}

	private String sendWiFi(String ssid, String pwd) {
		((EditText) setting.findViewById(R.id.etSSID)).setText(ssid);
		((EditText) setting.findViewById(R.id.etPWD)).setText(pwd);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		setting.findViewById(R.id.btn_WiFi).performClick();
		return newDialogMessage(before);
	}

	@Test
	public void wiFiFormRefusesEmptyAndShortThenSavesWhatTheCameraTook() {
		// An empty SSID and an empty password both give the ssidNull message, and a 7-character
		// password gives the length message. None of them reaches the camera, whose wifi.ssid is
		// unchanged.
		assertEquals(setting.getString(R.string.ssidNull), sendWiFi("", "secret99"));
		assertEquals(setting.getString(R.string.ssidNull), sendWiFi("NewCam", ""));
		assertEquals(setting.getString(R.string.ssidpwdlen), sendWiFi("NewCam", "1234567"));
		assertEquals("DashCam_e31c", camera.setting("wifi.ssid"));

		// An 8-character password is accepted. An SSID containing a space and an ampersand must
		// arrive unchanged at the camera and in the values saved on the phone.
		assertEquals(setting.getString(R.string.SettingrOK), sendWiFi("New Cam&1", "12345678"));
		assertEquals("New Cam&1", camera.setting("wifi.ssid"));
		assertEquals("12345678", camera.setting("wifi.pwd"));
		assertEquals("New Cam&1", Util.getSSID_NAME(setting));
		assertEquals("12345678", Util.getSSID_PWD(setting));
	}
}
