package com.jalviria.VacronGo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ImageView;

import com.jalviria.VacronGo.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Camera;

/** A phone on the camera's Wi-Fi: the camera stand-in at the gateway, 127.0.0.1:80. */
public abstract class CameraTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected Camera camera;

	@Before
	public void startCamera() throws Exception {
		// The host is set up before the camera starts, so the app sees it at the gateway.
		Host.phone();
		Host.gatewayToThisMachine();
		// Each test gets a fresh folder, which TemporaryFolder deletes afterwards.
		camera = new Camera(folder.newFolder("camera"), 80);
		camera.start();
	}

	@After
	public void stopCamera() {
		camera.stop();
	}

	protected static int drawableOf(ImageView v) {
		// A drawable not loaded from a resource has no positive id, which MediaTest.bitmap relies
		// on.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	/** The message of the newest dialog, once it differs from before. */
	protected static String newDialogMessage(AlertDialog before) {
		// Dialogs compare by identity. If nothing new appears within 10 s, the result is null.
		Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 10000);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == before ? null : shadowOf(d).getMessage().toString();
	}
}
