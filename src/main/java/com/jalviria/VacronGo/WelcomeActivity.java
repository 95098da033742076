package com.jalviria.VacronGo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.jalviria.VacronGo.util.Util;

/**
 * The launcher: shows the splash, then the guide, or Table_Flow on its first tab once the guide's
 * "don't show again" was saved.
 */
public class WelcomeActivity extends Activity {
	static final int SPLASH_TIME = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView; requesting it afterwards
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_welcome);
		// The guide shows until saveDisplay(false) is stored, because getDisplay defaults to true
		// on a fresh install.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				if (Util.getDisplay(WelcomeActivity.this)) {
					intent.setClass(WelcomeActivity.this, GuideActivity.class);
				} else {
					intent.setClass(WelcomeActivity.this, Table_Flow.class);
					intent.putExtra("tab_type", MenuActivity.TYPE_WIFI);
				}
				startActivity(intent);
				// Finishing here keeps Back from returning to the splash.
				finish();
			}
		}, SPLASH_TIME);
	}
}
