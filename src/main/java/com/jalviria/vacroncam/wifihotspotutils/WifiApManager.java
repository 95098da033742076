package com.jalviria.vacroncam.wifihotspotutils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

/**
 * The phone's Wi-Fi hotspot through WifiManager's hidden methods; each call answers false when the
 * platform does not have the method.
 */
public class WifiApManager {
	private final WifiManager mWifiManager;

	public WifiApManager(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public boolean isWifiApEnabled() {
		try {
			// Any failure, such as NoSuchMethodException, an invocation error or a null result,
			// ends in false.
			Method method = mWifiManager.getClass().getMethod("isWifiApEnabled");
			return (Boolean) method.invoke(mWifiManager);
		} catch (Exception e) {
			return false;
		}
	}

	public boolean setWifiApEnabled(WifiConfiguration wifiConfig, boolean enabled) {
		try {
			// The lookup needs the exact parameter types: WifiConfiguration and primitive boolean,
			// not Boolean.
			Method method = mWifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
			return (Boolean) method.invoke(mWifiManager, wifiConfig, enabled);
		} catch (Exception e) {
			return false;
		}
	}
}
