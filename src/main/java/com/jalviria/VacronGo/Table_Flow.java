/*
 * Runs a full-screen tab screen whose custom buttons switch between playback, saved-list and
 * setting tabs, while a timer checks every three seconds whether the Wi-Fi gateway answers as a
 * device and tells the hosted tab activities. The Wi-Fi button starts a worker thread that turns
 * the hotspot off, turns Wi-Fi on and scans, then posts its results to Msg02Handler, which shows
 * spinners, errors and a network list. Choosing a network registers networkConnectChangedReceiver
 * and connects by saved id or through a password dialog. tabType, progdialog, the scan arrays and
 * the receiver flag are shared across these paths, and onStart asks Msg01Handler to enforce a
 * version check.
 */
package com.jalviria.VacronGo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.jalviria.VacronGo.util.NetworkConnectChangedReceiver;
import com.jalviria.VacronGo.util.SettingDateThread;
import com.jalviria.VacronGo.util.Util;
import com.jalviria.vacroncam.wifihotspotutils.WifiApManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Table_Flow extends TabActivity {
	/**
	 * Written only on the UI thread by CheckWiFiTask, which sets it to the gateway address
	 * whenever that address returns non-empty device info; it is passed to the playback and
	 * setting tabs.
	 */
	public static String DEVICE_IP = "";
	/**
	 * Holds the MenuActivity type of the selected tab and stays -1 until onCreate reads the
	 * intent. Because it is static, a later instance starts from the previous value until onCreate
	 * overwrites it.
	 */
	private static int tabType = -1;
	TabHost thost;

	OrientationEventListener mOrientationEventListener;

	private ImageButton btn_Live;
	private ImageButton btn_SaveList;
	private ImageButton btn_PB;
	static ImageButton btn_Record;
	private ImageButton btn_Download;
	private ImageButton ibtn_about;
	private ImageButton ibtn_wifi;

	private ImageButton btn_Setting;
	
	private Timer m_checkWiFiTimer = null;
	/**
	 * Set true once the polling task finds the device and false when it does not. The Wi-Fi
	 * button's touch listener picks its icon from it, and the non-replay polling path restarts
	 * playback only when it moves from false to true.
	 */
	private boolean bIsLinkWiFi = false;
	private WifiManager wiFiManager = null;
	/**
	 * The four scan arrays below run in parallel: index k in each one describes the same network.
	 * The worker thread fills them and the list dialog in message 50 reads them.
	 */
	private String WiFiScanRes[] = null;
	private String WiFiScanResBSSID[] = null;
	private String WiFiisLinked[] = null;
	private int WiFiisLinkedID[] = null;
	/**
	 * This is the single spinner shared by every connection step. Each path that dismisses it also
	 * sets it to null, so message 6 can tell whether a new one has to be built.
	 */
	private ProgressDialog progdialog = null;
	private PowerManager.WakeLock mWakeLock = null;
	private PowerManager mPowerManager = null;
	private WifiApManager wifiApManager = null;
	/**
	 * True between onPause and onResume; Msg02Handler skips building dialogs while it is set, so
	 * nothing is shown over a paused activity.
	 */
	private boolean isUIStop = false;
	private AlertDialog.Builder builder = null;
	private String WiFiAPConnectMAC = "";

	private static boolean oriChanged = false;
	
	/**
	 * Holds the SSID the user last picked. Message 2 compares an incoming SSID against it, and
	 * message 1 reopens the password dialog for it.
	 */
	private String linkSSID = "";

	/**
	 * Guards every unregisterReceiver call, because unregistering a receiver that is not
	 * registered throws IllegalArgumentException.
	 */
	private boolean isRegisterReceiver = false;
	private boolean isRecord = false;

	/**
	 * isPort records the last orientation the listener acted on, so it reacts only when the
	 * orientation changes and not on every sensor sample.
	 */
	private boolean isPort = true;
	private boolean isLandscapeMode = true;

	static LinearLayout ll_tabbtn = null;
	static LinearLayout ll_title = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.tabhost);

		ibtn_wifi = (ImageButton) findViewById(R.id.ibtn_wifi);
		ll_tabbtn = (LinearLayout) findViewById(R.id.ll_tabbtn);
		ll_title = (LinearLayout) findViewById(R.id.ll_title);
		btn_Live = (ImageButton) findViewById(R.id.ibtn_live);
		btn_SaveList = (ImageButton) findViewById(R.id.ibtn_savelist);
		btn_PB = (ImageButton) findViewById(R.id.ibtn_playback);
		btn_Record = (ImageButton) findViewById(R.id.ibtn_record);
		btn_Download = (ImageButton) findViewById(R.id.ibtn_download);
		ibtn_about = (ImageButton) findViewById(R.id.ibtn_about);
		btn_Setting = (ImageButton) findViewById(R.id.ibtn_setting);

		// TabActivity needs the inflated layout to contain a TabHost with the framework tabhost
		// id, so this call must come after setContentView.
		thost = getTabHost();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		wiFiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiApManager = new WifiApManager(Table_Flow.this);
		mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = mPowerManager
				.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
						"BackLight");

		// getExtras() returns null when the intent carries no extras, and this line then crashes.
		// A missing key gives 0, which changActivity treats as "keep the current tab".
		tabType = getIntent().getExtras().getInt("tab_type");
		// Tabs have to be added before changActivity selects one, because setCurrentTab ignores
		// indices beyond the added tabs.
		setListener();
		setAddTab();
		setTabBtnStatus(tabType);
		changActivity(tabType);

		// Started with the gateway address known at creation; it runs independently of the Wi-Fi
		// polling.
		SettingDateThread SDT = new SettingDateThread(Util.getDefaultGateway(this));
		SDT.start();
		
		// Built here, but registered only when the user picks a network from the list in message
		// 50.
		networkConnectChangedReceiver = new NetworkConnectChangedReceiver(
				Msg02Handler, this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		initOrientationListener();
		isUIStop = false;
		
		
		// The previous timer and task are cancelled first so that repeated resumes never leave two
		// pollers running. The new task then runs at once and repeats every 3000 ms.
		if (m_checkWiFiTimer != null) {
			m_checkWiFiTimer.cancel();
			m_checkWiFiTimer = null;
		}

		if (checkWiFiTask != null) {
			checkWiFiTask.cancel();
			checkWiFiTask = null;
		}

		m_checkWiFiTimer = new Timer("m_checkWiFiTimer");
		checkWiFiTask = new CheckWiFiTask(false);
		m_checkWiFiTimer.schedule(checkWiFiTask, 0, 3000);
	}

	// 切換畫面，背景化
	// 直接跳到其他的activity
	@Override
	protected void onPause() {
		super.onPause();
		isUIStop = true;
		// onResume enables a new listener each time, so this one stops here.
		if (mOrientationEventListener != null)
			mOrientationEventListener.disable();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The spinner is dismissed on stop so its window is not left attached to an activity that
		// is going away.
		if (progdialog != null) {
			progdialog.dismiss();
			progdialog = null;
		}
		try {
			// Exceptions from unregistering are swallowed, so a stop during a connection attempt
			// cannot crash the activity.
			if (isRegisterReceiver) {
				unregisterReceiver(networkConnectChangedReceiver);
			}
		} catch (Exception e) {
		}
	}

	// activity 被關閉
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		try{
			// Cancelling the timer discards its scheduled tasks and stops its thread, so the
			// poller cannot touch views after destruction.
			if (m_checkWiFiTimer != null) {
				m_checkWiFiTimer.cancel();
				m_checkWiFiTimer = null;
			}

			if (checkWiFiTask != null) {
				checkWiFiTask.cancel();
				checkWiFiTask = null;
			}
			
		}catch(Exception e){}
		
	}

	/**
	 * Orientations from 40 to 335 degrees, plus UNKNOWN, enter the first branch, but only 246–294
	 * and 61–119 count as landscape. Anything below 40 or above 335 counts as portrait. For
	 * example, 270 switches a portrait screen to landscape, 10 switches landscape back, and 180 or
	 * 300 change nothing, which keeps the screen from flipping near the boundaries.
	 */
	private void initOrientationListener() {
		mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
			public void onOrientationChanged(int orientation) {
				try{
					if ((orientation >= 40 && orientation <= 335) || orientation == ORIENTATION_UNKNOWN) {
						if (((orientation > 245 && orientation < 295) || (orientation > 60 && orientation < 120))
								&& orientation != ORIENTATION_UNKNOWN) // -1 = FLAT
						{
							if (isPort) {
								isLandscapeMode = true;
								isPort = false;
								oriChanged = true;
								if (thost.getCurrentTab() == 0 ||thost.getCurrentTab() == 1 ||thost.getCurrentTab() == 2) {
									// Landscape does not set a fixed orientation; it only releases
									// the portrait lock to follow the user's rotation, and only
									// while tab 0, 1 or 2 is showing.
									setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
									Log.d("MobileView", "PORT -> LAND");
								}
								Log.i("MobileView", "PORT -> LAND" + orientation);
							}
						}
					} else {
						if (!isPort) {
							isLandscapeMode = false;
							isPort = true;
							oriChanged = true;
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							Log.d("MobileView", "LAND -> PORT");
							Log.i("MobileView", "LAND -> PORT" + orientation);
						}
					}	
				}catch(Exception e){
					Log.d("TAG","initOrientationListener onOrientationChanged err");
				}
			}
		};
		// A device without a usable orientation sensor closes this screen instead of running
		// without rotation handling.
		if (mOrientationEventListener.canDetectOrientation()) {
			mOrientationEventListener.enable();
		} else {
			finish();
			Log.i("finish", "finish~~~~~~~~~~~~~");
		}
	}

	/**
	 * A type maps to the tab index type - 1. Type 1 selects tab 0, and 0 or a negative type leaves
	 * the current tab as it is, so each MenuActivity tab type has to be one more than its index in
	 * setAddTab.
	 */
	private void changActivity(int type) {
		int tab = type - 1;
		Log.d("TAG", "type = " + type);
		if (tab >= 0)
			thost.setCurrentTab(tab);
	}

	/**
	 * The order of addTab fixes the indices 0, 1 and 2 that changActivity, the orientation
	 * listener and onConfigurationChanged rely on. Each tab's tag is also the id under which
	 * getLocalActivityManager().getActivity finds that tab's activity.
	 */
	private void setAddTab() {
		Intent inte_playback = new Intent(this, PlayBackVideoActivity.class);
		thost.addTab(thost.newTabSpec(strTabId.WIFI).setIndicator(strTabId.WIFI)
				.setContent(inte_playback));

		Intent inte_savelist = new Intent(this, SaveListActivity.class);
		thost.addTab(thost.newTabSpec(strTabId.SAVELIVE)
				.setIndicator(strTabId.SAVELIVE).setContent(inte_savelist));

		Intent inte_setting = new Intent(this, SettingActivity.class);
		thost.addTab(thost.newTabSpec(strTabId.SETTING)
				.setIndicator(strTabId.SETTING).setContent(inte_setting));

	}

	private void setListener() {
		// Tags equal the tabType of each button. The touch listener compares them to skip the
		// highlight on the active tab; the Live button has no tab, so it takes 0.
		btn_Live.setTag(0);
		btn_SaveList.setTag(MenuActivity.TYPE_SAVRLIST);
		btn_PB.setTag(MenuActivity.TYPE_WIFI);
		btn_Setting.setTag(MenuActivity.TYPE_SETTING);

		btn_Live.setOnClickListener(iBtn_LiveOnClickListener);
		btn_SaveList.setOnClickListener(iBtn_SaveRecordsOnClickListener);
		btn_PB.setOnClickListener(iBtn_PlayBackOnClickListener);
		ibtn_about.setOnClickListener(iBtn_AboutOnClickListener);
		btn_Setting.setOnClickListener(iBtn_SettingOnClickListener);

		btn_Live.setOnTouchListener(iBtnTouchListenerfocolor);
		btn_SaveList.setOnTouchListener(iBtnTouchListenerfocolor);
		btn_PB.setOnTouchListener(iBtnTouchListenerfocolor);
		ibtn_about.setOnTouchListener(iBtnAboutTouchListenerfocolor);
		btn_Setting.setOnTouchListener(iBtnTouchListenerfocolor);

		ibtn_wifi.setOnClickListener(iBtn_WiFiOnClickListener);
		ibtn_wifi.setOnTouchListener(iBtnWiFiTouchListenerfocolor);
	}

	/**
	 * The button of the given type gets the pressed background and the others get the raised one.
	 * A type outside these three cases, such as 0, leaves every background unchanged.
	 */
	private void setTabBtnStatus(int type) {
		switch (type) {
		case MenuActivity.TYPE_WIFI:
			btn_PB.setBackgroundResource(R.drawable.live_btn_bg_dow);
			btn_SaveList.setBackgroundResource(R.drawable.live_btn_bg_up);
			btn_Download.setBackgroundResource(R.drawable.live_btn_bg_up);
			btn_Live.setBackgroundResource(R.drawable.live_btn_bg_up);
			btn_Setting.setBackgroundResource(R.drawable.live_btn_bg_up);
			break;
		case MenuActivity.TYPE_SAVRLIST:
			btn_SaveList.setBackgroundResource(R.drawable.live_btn_bg_dow);
			btn_PB.setBackgroundResource(R.drawable.live_btn_bg_up);
			btn_Download.setBackgroundResource(R.drawable.live_btn_bg_up);
			btn_Live.setBackgroundResource(R.drawable.live_btn_bg_up);
			btn_Setting.setBackgroundResource(R.drawable.live_btn_bg_up);
			break;
		case MenuActivity.TYPE_SETTING:
			btn_Live.setBackgroundResource(R.drawable.live_btn_bg_up);
			btn_SaveList.setBackgroundResource(R.drawable.live_btn_bg_up);
			btn_PB.setBackgroundResource(R.drawable.live_btn_bg_up);
			btn_Download.setBackgroundResource(R.drawable.live_btn_bg_up);
			btn_Setting.setBackgroundResource(R.drawable.live_btn_bg_dow);
			break;
		}
	}

	// ===============Listener=============//
	private OnClickListener iBtn_AboutOnClickListener = new OnClickListener() {
		public void onClick(View arg0) {
			Util.showAboutDialog(Table_Flow.this);
		}
	};

	private OnClickListener iBtn_LiveOnClickListener = new OnClickListener() {
		public void onClick(View arg0) {

		}
	};

	/**
	 * The three tab buttons follow the same pattern: a click on the tab already shown is ignored,
	 * and otherwise tabType, the highlight and the visible tab all change together.
	 */
	private OnClickListener iBtn_PlayBackOnClickListener = new OnClickListener() {
		public void onClick(View arg0) {
			if (tabType != MenuActivity.TYPE_WIFI) {
				tabType = MenuActivity.TYPE_WIFI;
				setTabBtnStatus(tabType);
				changActivity(tabType);
			}
		}
	};

	/**
	 * The work runs on its own thread because it sleeps and polls for several seconds. It turns
	 * the hotspot off, then turns Wi-Fi on, then scans, and at each stage it stops with a message
	 * 37 error if that stage fails.
	 */
	private OnClickListener iBtn_WiFiOnClickListener = new OnClickListener() {
		public void onClick(View arg0) {
			try {
				new Thread(new Runnable() {

					boolean isCloseHot = false;
					boolean isOpenWifi = false;
					// A fresh Message is built before every send, because a Message handed to a
					// Handler belongs to its queue until it is handled.
					Message msg = new Message();

					@Override
					public void run() {
						try {
							// The first disable request is followed by a spinner update and a
							// 2-second wait. The state is then checked up to three times, with
							// another disable request and a 2-second wait after each failed check.
							if (wifiApManager.isWifiApEnabled()) {
								wifiApManager.setWifiApEnabled(null, false);
								msg = new Message();
								msg.what = 6;
								msg.obj = getResources()
										.getString(R.string.closeHot);
								Msg02Handler.sendMessage(msg);
								Thread.sleep(2000);

								for (int i = 0; i < 3; i++) {
									if (!wifiApManager.isWifiApEnabled()) {
										isCloseHot = true;
										break;
									}

									wifiApManager.setWifiApEnabled(null, false);
									Thread.sleep(2000);
								}

							} else {
								isCloseHot = true;
							}

							if (isCloseHot) {

								if (!wiFiManager.isWifiEnabled()) {
									msg = new Message();
									msg.what = 6;
									msg.obj = getResources().getString(
											R.string.openWifi);
									Msg02Handler.sendMessage(msg);

									wiFiManager.setWifiEnabled(true);
									Thread.sleep(3000);

									// Wi-Fi is checked up to five times, 3 seconds apart, with a
									// new enable request after each failure. Once it reports
									// enabled, a further 3-second wait gives the radio time before
									// scanning.
									for (int i = 0; i < 5; i++) {
										if (wiFiManager.isWifiEnabled()) {
											Thread.sleep(3000);
											isOpenWifi = true;
											break;
										}
										wiFiManager.setWifiEnabled(true);
										Thread.sleep(3000);
									}
								} else {
									isOpenWifi = true;
								}

								if (isOpenWifi) {
									// There are up to five scan rounds. A round that yields no
									// named network waits 2 seconds and tries again; the first
									// non-empty round publishes its list and ends the thread.
									for (int i = 0; i < 5; i++) {

										wiFiManager.startScan();

										List<ScanResult> scanRes = wiFiManager
												.getScanResults();
										List<WifiConfiguration> mWifiConfigurationList = wiFiManager
												.getConfiguredNetworks();
										wiFiManager.getConnectionInfo();

										ArrayList<String> myList = new ArrayList<String>();
										ArrayList<String> myListDSSID = new ArrayList<String>();
										ArrayList<String> myListisLinked = new ArrayList<String>();
										ArrayList<Integer> myListedID = new ArrayList<Integer>();

										// The loop keeps the parallel lists aligned, with one
										// entry in each per named network. A saved configuration
										// matches when its SSID with the quotes removed equals the
										// scan SSID, so a stored "\"Home\"" matches a scanned Home
										// and records "Y" with that networkId; a network with no
										// match records "N" and -1.
										for (int j = 0; j < scanRes.size(); j++) {
											// 把SSID空白過濾
											if (scanRes.get(j).SSID == null
													|| scanRes.get(j).SSID
															.equals("")
													|| scanRes.get(j).SSID
															.equals(null))
												continue;

											boolean isLinked = false;
											myList.add("" + scanRes.get(j).SSID);

											myListDSSID.add(scanRes.get(j).BSSID);

											for (int k = 0; k < mWifiConfigurationList
													.size(); k++) {
												if (mWifiConfigurationList
														.get(k).SSID
														.replace("\"", "")
														.equals(scanRes.get(j).SSID)) {
													myListisLinked.add("Y");
													myListedID
															.add(mWifiConfigurationList
																	.get(k).networkId);
													isLinked = true;
													break;
												}
											}

											if (!isLinked) {
												myListisLinked.add("N");
												myListedID.add(-1);
											}
										}

										// New arrays replace the old ones before message 50 is
										// sent, so the list dialog reads only this round's
										// results.
										if (myList.size() > 0) {
											WiFiScanRes = null;
											WiFiScanRes = new String[myList
													.size()];

											WiFiScanResBSSID = new String[myList
													.size()];

											WiFiisLinked = new String[myList
													.size()];

											WiFiisLinkedID = new int[myList
													.size()];

											for (int k = 0; k < myList.size(); k++) {
												WiFiScanRes[k] = myList.get(k);
												WiFiScanResBSSID[k] = myListDSSID
														.get(k);
												WiFiisLinked[k] = myListisLinked
														.get(k);
												WiFiisLinkedID[k] = myListedID
														.get(k);
											}

											msg = new Message();
											msg.what = 50;
											msg.obj = "";
											Msg02Handler.sendMessage(msg);

											return;
										} else {
											Thread.sleep(2000);
										}
									}

									// All five rounds came back empty, so the user is told that no
									// network was found.
									msg = new Message();
									msg.what = 37;
									msg.obj = getResources().getString(
											R.string.searchWifErr);
									Msg02Handler.sendMessage(msg);

								} else {
									msg = new Message();
									msg.what = 37;
									msg.obj = getResources().getString(
											R.string.openWifi_ng);
									Msg02Handler.sendMessage(msg);
								}
							} else {
								msg = new Message();
								msg.what = 37;
								msg.obj = getResources().getString(
										R.string.closeHot_ng);
								Msg02Handler.sendMessage(msg);
							}
						} catch (Exception e) {
						}
					}
				}).start();
			} catch (Exception e) {

			}
		}
	};

	private OnClickListener iBtn_SaveRecordsOnClickListener = new OnClickListener() {
		public void onClick(View arg0) {
			if (tabType != MenuActivity.TYPE_SAVRLIST) {
				tabType = MenuActivity.TYPE_SAVRLIST;
				setTabBtnStatus(tabType);
				changActivity(tabType);
			}
		}
	};

	private OnClickListener iBtn_SettingOnClickListener = new OnClickListener() {
		public void onClick(View arg0) {
			if (tabType != MenuActivity.TYPE_SETTING) {
				tabType = MenuActivity.TYPE_SETTING;
				setTabBtnStatus(tabType);
				changActivity(tabType);
			}
		}
	};

	// ===============focolor=============//
	private OnTouchListener iBtnTouchListenerfocolor = new OnTouchListener() {
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View v, MotionEvent event) {
			// Every view given this listener has to carry an Integer tag, or the cast throws.
			// Returning false lets the click listener still receive the tap.
			int type = (Integer) v.getTag();
			if (type != tabType) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.live_btn_bg_dow);
					Log.i("log", "action_down");
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					Log.i("log", "action_up");
					v.setBackgroundResource(R.drawable.live_btn_bg_up);
				}
			}
			return false;
		}
	};

	private OnTouchListener iBtnAboutTouchListenerfocolor = new OnTouchListener() {
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ibtn_about.setImageResource(R.drawable.about_down);
				Log.i("log", "action_down");
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				Log.i("log", "action_up");
				ibtn_about.setImageResource(R.drawable.about_up);
			}
			return false;
		}
	};

	/**
	 * The pressed and released images follow bIsLinkWiFi, so the icon keeps showing the link state
	 * while it is touched.
	 */
	private OnTouchListener iBtnWiFiTouchListenerfocolor = new OnTouchListener() {
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (bIsLinkWiFi) {
					ibtn_wifi.setImageResource(R.drawable.link_wifi_dow);
				} else {
					ibtn_wifi.setImageResource(R.drawable.no_wifi_dow);
				}
				Log.i("log", "action_down");
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				Log.i("log", "action_up");
				if (bIsLinkWiFi) {
					ibtn_wifi.setImageResource(R.drawable.link_wifi);
				} else {
					ibtn_wifi.setImageResource(R.drawable.no_wifi);
				}
			}
			return false;
		}
	};

	/**
	 * This is the periodic task currently scheduled on m_checkWiFiTimer; onResume and onDestroy
	 * cancel it through this field.
	 */
	CheckWiFiTask checkWiFiTask;

	/**
	 * Each run asks the gateway for device info on the timer thread, then posts the view and tab
	 * updates to the UI thread. isRePlay is true only for the one-shot task that message 2
	 * schedules after a connection succeeds.
	 */
	class CheckWiFiTask extends TimerTask {
		String deviceInfoNew = "";
		boolean isRePlay = false;

		public CheckWiFiTask(boolean isRePlay) {
			this.isRePlay = isRePlay;
		}

		@Override
		public void run() {
			// When Wi-Fi is off, message 3 reports it and the run ends before any UI work is
			// posted.
			final String sGatewayIP = Util.getDefaultGateway(Table_Flow.this);
			try {
				if (!wiFiManager.isWifiEnabled()) {
					Message msg = new Message();
					msg.what = 3;
					Msg02Handler.sendMessage(msg);
					return;
				}
				// If this query throws, deviceInfoNew keeps the value from this task's previous
				// run, which is "" on the first run.
				deviceInfoNew = Util.GetInfo_DeviceType2(sGatewayIP);
				Util.setFileLen(Table_Flow.this, sGatewayIP);
			} catch (Exception e) {
				Log.d("TAG", "checkWiFiTask err");
			}

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						if (deviceInfoNew != null && !deviceInfoNew.equals("")) {
							ibtn_wifi.setImageResource(R.drawable.link_wifi);
							DEVICE_IP = sGatewayIP;
							// On the setting tab, the IP is pushed to SettingActivity and the
							// break then falls through to the playback handling below. On the
							// playback tab the playback handling runs alone, and any other tab
							// only records the link.
							switch (tabType) {
							case MenuActivity.TYPE_WIFI:
								break;
							case MenuActivity.TYPE_SETTING:
								bIsLinkWiFi = true;
								SettingActivity activity = (SettingActivity) getLocalActivityManager()
										.getActivity(strTabId.SETTING);

								if (!DEVICE_IP.equals(activity.getDeviceIP()))
									activity.setIP(DEVICE_IP);
								break;
							default:
								bIsLinkWiFi = true;
								return;
							}

							PlayBackVideoActivity activity = (PlayBackVideoActivity) getLocalActivityManager()
									.getActivity(strTabId.WIFI);

							// After a new connection, the playback tab always refetches its file
							// names and restarts live view when it is in live mode. During normal
							// polling, it restarts only on the first sighting after the link was
							// lost, so a 3-second poll does not restart a stream that is already
							// running.
							if (isRePlay) {
								bIsLinkWiFi = true;
								activity.reGetDFileName();
								if (activity.getNowType() == PlayBackVideoActivity.NOW_TYPE_LIVE) {
									activity.rePlay(DEVICE_IP);
									Log.d("TAG", "~~~~isRePlay = " + isRePlay);
								} else if (activity.getNowType() == PlayBackVideoActivity.NOW_TYPE_PB) {
								}
								activity.setIsShowWifiMsg(false);
							} else {
								if (!bIsLinkWiFi) {
									activity.rePlay(DEVICE_IP);
									activity.reGetDFileName();
								}
								bIsLinkWiFi = true;
								activity.setIsShowWifiMsg(false);
							}
						} else {
							// When no device answers, the link flag and icon are cleared, and only
							// the playback tab is told to show its Wi-Fi message.
							bIsLinkWiFi = false;
							ibtn_wifi.setImageResource(R.drawable.no_wifi);
							switch (tabType) {
							case MenuActivity.TYPE_WIFI:
								PlayBackVideoActivity activity = (PlayBackVideoActivity) getLocalActivityManager()
										.getActivity(strTabId.WIFI);
								activity.setIsShowWifiMsg(true);
								break;
							}
						}
					} catch (Exception e) {
						Log.d("TAG", "checkWiFiTask err");
					}
				}
			});
		}
	}

	/**
	 * These strings are the tab tags and local activity ids; setAddTab uses WIFI, SAVELIVE and
	 * SETTING.
	 */
	public static final class strTabId {
		public static final String LIVE = "Live";
		public static final String SAVELIVE = "SaveList";
		public static final String DOWNLOAD = "Dowmload";
		public static final String SETTING = "Setting";
		public static final String WIFI = "WIFI";
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The version check reports back through Msg01Handler, which acts only on what 1.
		Util.versionCheckToServer(this, Msg01Handler);
	}

	private Handler Msg01Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1:
				String appVersionName = "";
				try {
					appVersionName = getPackageManager().getPackageInfo(
							getPackageName(), 0).versionName;
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					// A reply of seven entries is checked directly: "N" at index 0 blocks use
					// outright, and "N" at index 2 falls back to comparing the app version with
					// the stored server version. Any other reply uses only the stored comparison,
					// so an offline check can still block use.
					Object[] ResData = (Object[]) msg.obj;
					boolean limitUse = false;
					if (ResData == null || ResData.length != 7) {
						String ServerVersionNum = Util.ReadStringFromFile(
								Util.ServerVersionFileName, Table_Flow.this);
						if (ServerVersionNum != null
								&& !ServerVersionNum.equals("")) {
							if (appVersionName != null
									&& !appVersionName.equals("")) {
								if (Util.versionCompare(appVersionName,
										ServerVersionNum).equals("N")) {
									limitUse = true;
								}
							}
						}
					} else {

						if (((String) ResData[0]).equals("N")) {
							limitUse = true;
						} else if (((String) ResData[2]).equals("N")) {
							if (appVersionName != null
									&& !appVersionName.equals("")) {
								String ServerVersionNum = Util
										.ReadStringFromFile(Util.ServerVersionFileName,
												Table_Flow.this);
								if (ServerVersionNum != null
										&& !ServerVersionNum.equals("")) {									
									if (Util.versionCompare(appVersionName,
											ServerVersionNum).equals("N")) {
										limitUse = true;
									}
								}
							}
						}
					}

					if (limitUse) {
						// The dialog cannot be cancelled, and its only button finishes the
						// activity, so a blocked version cannot go past this screen.
						new AlertDialog.Builder(Table_Flow.this)
								.setCancelable(false)
								.setTitle(
										getResources().getString(
												R.string.Alert_Title_Msg))
								.setMessage(
										getResources()
												.getString(
														R.string.VersionCheckMsg))
								.setPositiveButton(
										getResources().getString(
												R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												finish();
											}
										}).show();
					}
				} catch (Exception e) {
					Log.d("TAG", "V2 Show err");
				}
				return;
			}
		}
	};

	/**
	 * Messages here come from the Wi-Fi worker thread, the polling task and the receiver built
	 * with this handler. 1 asks for the password again, 2 reports a connected SSID, 3 reports
	 * Wi-Fi off, 6 shows or updates the spinner, 37 shows an error alert, and 50 shows the scan
	 * list.
	 */
	private Handler Msg02Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String m;
			switch (msg.what) {

			case 1:
				if (progdialog != null) {
					progdialog.dismiss();
					progdialog = null;
				}

				if (!isUIStop) {
					try {
						showSetWiFiPWD(linkSSID,
								getResources().getString(R.string.wifi_re_set_ssid_pwd));
					} catch (Exception e) {

					}
				}

				break;
			case 2:
				try {
					m = (String) msg.obj;
					// Only the network the user picked counts. A success is followed 1.5 seconds
					// later by a one-shot replay check on its own timer, and the receiver is
					// unregistered because the attempt is finished.
					if (m.equals(linkSSID)) {

						new Timer("m_checkWiFiTimer2").schedule(new CheckWiFiTask(true), 1500);

						if (progdialog != null) {
							progdialog.dismiss();
							progdialog = null;
						}
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.Msg18) + linkSSID,
								Toast.LENGTH_LONG).show();

						if (isRegisterReceiver) {
							unregisterReceiver(networkConnectChangedReceiver);
							isRegisterReceiver = false;
						}
					}
				} catch (Exception e) {

				}

				break;
			case 3:
				try {
					ibtn_wifi.setImageResource(R.drawable.no_wifi);
					
					if (tabType == MenuActivity.TYPE_WIFI){
						PlayBackVideoActivity activity = (PlayBackVideoActivity) getLocalActivityManager().getActivity(strTabId.WIFI);
						activity.setIsShowWifiMsg(true);
					}

				} catch (Exception e) {
				}
				break;
			case 6:
				try {
					if (isUIStop)
						break;
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// An existing spinner is reused, and its text changes only when the new text
					// is non-empty, so the spinner stays up across the worker's successive stages.
					if (progdialog == null || !progdialog.isShowing()) {
						progdialog = new ProgressDialog(Table_Flow.this);
						progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progdialog.setMessage((String) msg.obj);
						progdialog.setCanceledOnTouchOutside(false);
						progdialog.show();
					} else {
						m = (String) msg.obj;
						if (m != null && !m.equals("")) {
							progdialog.setMessage((String) msg.obj);
						}
					}
				} catch (Exception e) {
					
				}
				break;
			case 37:
				if (progdialog != null) {
					progdialog.dismiss();
					progdialog = null;
				}
				if (!isUIStop) {
					m = (String) msg.obj;
					new AlertDialog.Builder(Table_Flow.this)
							.setCancelable(false)
							.setTitle(
									getResources().getString(
											R.string.PlayBackAlarmMsgTitleMsg))
							.setMessage(m)
							.setPositiveButton(
									getResources().getString(
											R.string.confirm),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();
										}
									}).show();
				}
				break;

			case 50:
				try {
					if (progdialog != null) {
						progdialog.dismiss();
						progdialog = null;
					}

					if (!isUIStop) {

						builder = new AlertDialog.Builder(
								Table_Flow.this);
						builder.setTitle(getResources().getString(
								R.string.wifi_List));

						// Picking a network first unregisters any earlier receiver and then
						// registers it again with the four Wi-Fi and connectivity actions, so
						// exactly one registration follows the attempt. The four arrays are read
						// at the same index.
						builder.setItems(WiFiScanRes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int item) {
										try {
											if (isRegisterReceiver) {
												unregisterReceiver(networkConnectChangedReceiver);
												isRegisterReceiver = false;
											}
										} catch (Exception e) {
										}

										try {
											IntentFilter filter = new IntentFilter();
											filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
											filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
											filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
											filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
											registerReceiver(
													networkConnectChangedReceiver,
													filter);
											isRegisterReceiver = true;
										} catch (Exception e) {
										}

										dialog.dismiss();
										final String ssid = WiFiScanRes[item];
										final String bssid = WiFiScanResBSSID[item];
										final String isLinked = WiFiisLinked[item];
										final int NETWORKID = WiFiisLinkedID[item];

										linkSSID = ssid;

										if (isLinked.equals("Y")) {
											progdialog = new ProgressDialog(Table_Flow.this);
											progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
											progdialog.setMessage(getResources().getString(R.string.Msg03));
											progdialog.setCanceledOnTouchOutside(false);
											progdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

												@Override
												public void onCancel(DialogInterface dialog) {
													try {
														if (isRegisterReceiver) {
															unregisterReceiver(networkConnectChangedReceiver);
															isRegisterReceiver = false;
														}
													} catch (Exception e) {
													}
												}
											});
											progdialog.show();
											// A saved network is connected by its id. Passing true
											// also disables the other configured networks so that
											// this one is tried.
											wiFiManager.enableNetwork(	NETWORKID, true);
										} else {
											showSetWiFiPWD(ssid, getResources().getString(R.string.wifi_set_ssid_pwd));
										}
									}
								});

						builder.create();
						builder.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			// Tabs 0 and 1 handle rotation themselves. Tabs 2 and 3 are forced back
			// to portrait.
			if (thost.getCurrentTab() == 0) {
				PlayBackVideoActivity activity = (PlayBackVideoActivity) getLocalActivityManager()
						.getActivity(strTabId.WIFI);
				activity.configurationChanged(newConfig);
				
			} else if (thost.getCurrentTab() == 1) {
				SaveListActivity activity = (SaveListActivity) getLocalActivityManager()
						.getActivity(strTabId.SAVELIVE);
				activity.configurationChanged(newConfig);
				Log.d("SaveListActivity", "onConfigurationChanged");
			}else if (thost.getCurrentTab() == 2 || thost.getCurrentTab() == 3){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} catch (Exception e) {
			Log.d("TAG", "轉向失敗");
		}
	}

	/**
	 * Asks for a password, then adds and enables a WPA-PSK network. An empty password closes the
	 * dialog without adding anything.
	 */
	private void showSetWiFiPWD(String ssid, String msg) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				Table_Flow.this);

		alertDialog.setTitle(ssid);
		alertDialog.setMessage(msg);
		final EditText input = new EditText(Table_Flow.this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		input.setLayoutParams(lp);
		input.setTransformationMethod(PasswordTransformationMethod
				.getInstance());
		alertDialog.setView(input);
		alertDialog.setPositiveButton(getResources().getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							String password = input.getText().toString();

							if (password.compareTo("") != 0) {
								progdialog = new ProgressDialog(
										Table_Flow.this);
								progdialog
										.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								progdialog.setMessage(
												getResources().getString(R.string.Msg03));
								progdialog
										.setCanceledOnTouchOutside(false);
								progdialog
										.setOnCancelListener(new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(
													DialogInterface dialog) {
												try {
													if (isRegisterReceiver) {
														unregisterReceiver(networkConnectChangedReceiver);
														isRegisterReceiver = false;
													}
												} catch (Exception e) {
												}
											}
										});
								progdialog.show();

								WifiConfiguration wc = new WifiConfiguration();
								// WifiConfiguration expects SSID and preSharedKey as quoted
								// strings for plain-text values, which is why quotes are added
								// here.
								wc.SSID = "\"" + ssid + "\"";
								wc.preSharedKey = "\"" + password + "\"";
								wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
								int wifiId = wiFiManager.addNetwork(wc);
								// addNetwork returns -1 when the configuration is rejected, and in
								// that case no connection is attempted.
								if (wifiId != -1)
									wiFiManager.enableNetwork(wifiId, true);
							}
						} catch (Exception e) {

						}
					}
				});

		alertDialog.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Cancelling means no connection is pending, so the receiver
							// registered for this attempt is released.
							if (isRegisterReceiver) {
								unregisterReceiver(networkConnectChangedReceiver);
								isRegisterReceiver = false;
							}
						} catch (Exception e) {
						}
						dialog.cancel();
					}
				});

		alertDialog.show();
	}

	/**
	 * Built in onCreate with Msg02Handler, registered when a network is picked, and unregistered
	 * on success, on cancel or in onStop.
	 */
	private NetworkConnectChangedReceiver networkConnectChangedReceiver;
}
