/*
 * Drives Table_Flow's Wi-Fi button through a Wi-Fi manager shadow whose hotspot flag the tests
 * set. The app turns Wi-Fi on and lists the scan results. A chosen network that is already saved
 * is enabled by id; otherwise the app asks for a password and adds a WPA-PSK network. A
 * NetworkConnectChangedReceiver is registered once a network is chosen. An authentication error
 * brings the password prompt back, and a connection to the chosen SSID shows a toast and
 * unregisters the receiver. A lingering hotspot and an empty scan each end in their own message.
 */
package com.jalviria.VacronGo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import com.jalviria.VacronGo.host.Host;
import com.jalviria.VacronGo.host.HotspotWifiManager;
import com.jalviria.VacronGo.util.NetworkConnectChangedReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HotspotWifiManager.class)
public class WifiJoinTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private WifiManager wm;
	private ActivityController<Table_Flow> c;
	private Table_Flow tabs;

	@Before
	public void setUp() {
		Host.phone();
		// hotspotOn is static, so it is reset before and after each test to keep one test's value
		// from reaching the next.
		HotspotWifiManager.hotspotOn = false;
		wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		c = Host.tableFlow(1);
		tabs = c.get();
	}

	@After
	public void tearDown() {
		HotspotWifiManager.hotspotOn = false;
		c.pause().stop().destroy();
	}

	private void scan(String... ssids) {
		List<ScanResult> list = new ArrayList<>();
		for (String s : ssids) {
			ScanResult r = new ScanResult();
			r.SSID = s;
			// Each result gets a distinct BSSID from its position: 10 for the first, 11 for the
			// second, and so on.
			r.BSSID = "00:11:22:33:44:" + (10 + list.size());
			list.add(r);
		}
		shadowOf(wm).setScanResults(list);
	}

	/** Taps the Wi-Fi button and waits for the dialog the flow ends in (not its spinner). */
	private AlertDialog tapWifi(long ms) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		tabs.findViewById(R.id.ibtn_wifi).performClick();
		assertTrue(Host.idleUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog is an AlertDialog subclass shown while the flow works, so it is
			// skipped when waiting for the flow's last dialog.
			return d != before && d != null && !(d instanceof ProgressDialog);
		}, ms));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void enterPassword(AlertDialog d, String pwd) {
		((EditText) shadowOf(d).getView()).setText(pwd);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A zero timeout idles the main looper once and then checks, so work posted by the button
		// runs before returning.
		Host.idleUntil(() -> true, 0);
	}

	private boolean receiverRegistered() {
		return shadowOf(app).getRegisteredReceivers().stream()
				.anyMatch(w -> w.broadcastReceiver instanceof NetworkConnectChangedReceiver);
	}

	private AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void joinsTheCameraWifi() {
		// Wi-Fi starts off so the test can check that the flow turns it on.
		wm.setWifiEnabled(false);
		scan("VacronGo-Cam");
		AlertDialog list = tapWifi(15000);
		assertTrue(wm.isWifiEnabled());
		assertEquals(tabs.getString(R.string.wifi_List), shadowOf(list).getTitle());
		shadowOf(list).clickOnItem(0);
		assertTrue(receiverRegistered());
		AlertDialog pwd = latest();
		assertEquals("VacronGo-Cam", shadowOf(pwd).getTitle());
		assertEquals(tabs.getString(R.string.wifi_set_ssid_pwd), shadowOf(pwd).getMessage());
		enterPassword(pwd, "wrong-key");
		// The added configuration stores quoted SSID and key with WPA-PSK, and it must be the
		// network last enabled.
		WifiConfiguration added = wm.getConfiguredNetworks().get(0);
		assertEquals("\"VacronGo-Cam\"", added.SSID);
		assertEquals("\"wrong-key\"", added.preSharedKey);
		assertEquals(WifiConfiguration.KeyMgmt.WPA_PSK, added.getAuthType());
		assertEquals(added.networkId, (int) shadowOf(wm).getLastEnabledNetwork().first);

		// A supplicant authentication error must bring a new password dialog with the retry
		// message.
		app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
		assertTrue(Host.idleUntil(() -> latest() != pwd && !(latest() instanceof ProgressDialog), 2000));
		assertEquals(tabs.getString(R.string.wifi_re_set_ssid_pwd), shadowOf(latest()).getMessage());
		enterPassword(latest(), "12345678");

		// The connection info reports the quoted chosen SSID. The CONNECTED Wi-Fi broadcast then
		// yields a toast naming it unquoted and removes the receiver.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("\"VacronGo-Cam\"");
		shadowOf(wm).setConnectionInfo(info);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED)));
		assertTrue(Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 2000));
		assertEquals("Connected to VacronGo-Cam", ShadowToast.getTextOfLatestToast());
		assertFalse(receiverRegistered());
	}

	@Test
	public void scanListLeavesOutBlanksAndMatchesSavedNetworksByQuotedSsid() {
		// Saved SSIDs are quoted. Home matches its scan result, while the second saved name does
		// not match the scanned camera name, which still asks for a password.
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"Home\"";
		int homeId = wm.addNetwork(home);
		WifiConfiguration other = new WifiConfiguration();
		other.SSID = "\"VacronGo-Cam2\"";
		wm.addNetwork(other);
		// Empty and null SSIDs are left out, leaving two list items.
		scan("VacronGo-Cam", "", null, "Home");
		AlertDialog list = tapWifi(5000);
		assertArrayEquals(new CharSequence[] { "VacronGo-Cam", "Home" }, shadowOf(list).getItems());

		shadowOf(list).clickOnItem(1);
		// Choosing Home enables its saved id directly and shows a progress dialog rather than a
		// password prompt.
		assertEquals(homeId, (int) shadowOf(wm).getLastEnabledNetwork().first);
		assertTrue(latest() instanceof ProgressDialog);

		list = tapWifi(5000);
		shadowOf(list).clickOnItem(0);
		// An empty password adds no network, so the count stays at the two saved ones.
		enterPassword(latest(), "");
		assertEquals(2, wm.getConfiguredNetworks().size());
	}

	@Test
	public void stuckHotspotAndEmptyScanEndInTheirMessages() {
		// With the hotspot reported on, the flow ends in the closeHot_ng message, since nothing
		// the app calls can turn it off.
		HotspotWifiManager.hotspotOn = true;
		scan("VacronGo-Cam");
		assertEquals(tabs.getString(R.string.closeHot_ng), shadowOf(tapWifi(15000)).getMessage());
		HotspotWifiManager.hotspotOn = false;
		// A scan holding only a blank SSID lists nothing and ends in the searchWifErr message.
		scan("");
		assertEquals(tabs.getString(R.string.searchWifErr), shadowOf(tapWifi(15000)).getMessage());
	}
}
