package com.jalviria.VacronGo.host;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Host configuration: the phone's Wi-Fi hotspot state, which ShadowWifiManager does not keep. SDK 35
 * has no setWifiApEnabled, so nothing the app calls turns it off.
 */
@Implements(WifiManager.class)
public class HotspotWifiManager extends ShadowWifiManager {
	/**
	 * volatile because app threads read it while the test thread sets it; static because
	 * Robolectric, not the test, creates the shadow instance.
	 */
	public static volatile boolean hotspotOn;

	@Implementation
	protected boolean isWifiApEnabled() {
		return hotspotOn;
	}
}
