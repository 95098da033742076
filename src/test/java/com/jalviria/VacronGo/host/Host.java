package com.jalviria.VacronGo.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.content.Intent;
import android.os.Looper;

import com.jalviria.VacronGo.Table_Flow;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** The host's part, as a device would do it: local activities start, Wi-Fi has a gateway. */
public final class Host {
	private Host() {
	}

	/**
	 * A phone as the app expects it: LocalActivityManager starts child activities on SDK 35, an
	 * accelerometer drives Table_Flow's orientation listener, and the H.264 decoder takes whole
	 * frames.
	 */
	public static void phone() {
		// Input and output buffers of 256 * 1024 = 262144 bytes; each input is copied to the
		// output unchanged.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(256 * 1024, 256 * 1024, (in, out) -> out.put(in)));
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// ScreensTest counts the listener Table_Flow registers on this sensor.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		FakeFeatureFlagsImpl ff = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		ff.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		// Replacing the static FEATURE_FLAGS holder is what puts the faked flag in effect; it is
		// set again on every call.
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", ff);
	}

	/** Wi-Fi's default gateway becomes 127.0.0.1, where the camera stand-in listens. */
	public static void gatewayToThisMachine() {
		DhcpInfo d = new DhcpInfo();
		// DhcpInfo holds the address low byte first: 0x7f is the first octet (127) and 0x01 the
		// last.
		d.gateway = 0x0100007f;
		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wm).setDhcpInfo(d);
	}

	/** Runs the main looper until cond holds, letting worker threads post to it. */
	public static boolean idleUntil(java.util.function.BooleanSupplier cond, long timeoutMs) {
		// Deadline in wall-clock time because worker threads run in real time; the looper is idled
		// every 20 ms.
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		// One last idle and check after the deadline, so a timeout of 0 still idles once; an
		// interrupt returns false without checking.
		shadowOf(Looper.getMainLooper()).idle();
		return cond.getAsBoolean();
	}

	/** Table_Flow as the guide or the launcher opens it, on the given tab type. */
	public static ActivityController<Table_Flow> tableFlow(int tabType) {
		// tab_type is the extra Table_Flow reads; setup() runs create, start and resume.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Table_Flow.class).putExtra("tab_type", tabType);
		return Robolectric.buildActivity(Table_Flow.class, intent).setup();
	}
}
