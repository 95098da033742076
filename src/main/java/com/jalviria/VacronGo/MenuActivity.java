/*
 * Shows the full-screen main menu. A worker thread looks up the current locality and posts message
 * 1 to handler, which writes the result into tv_location on the UI thread. The ad button is hidden
 * unless the locale's country is TW. Every onStart asks Util.versionCheckToServer to report to
 * Msg01Handler; its message 1 decides whether a non-cancelable dialog blocks use and finishes the
 * activity. Touch listeners give pressed-state feedback, and only the save-records and about
 * buttons act on a click.
 */
package com.jalviria.VacronGo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.jalviria.VacronGo.util.FontFitTextView;
import com.jalviria.VacronGo.util.GetLocation;
import com.jalviria.VacronGo.util.Util;

import java.util.Locale;

public class MenuActivity extends Activity {
	/**
	 * Set to false in onCreate; nothing in this class reads it.
	 */
	public static boolean isCreate = false;

	/**
	 * Written by the locality worker thread and read by handler only after that thread posts
	 * message 1.
	 */
	private String CurrentLocality = "";
	
	private FontFitTextView tv_location = null;

	private ImageButton iBtn_Live = null;
	private ImageButton iBtn_PlayBack = null;
	private ImageButton iBtn_Download = null;
	private ImageButton iBtn_SaveRecords = null;
	private ImageButton iBtn_AD = null;
	private ImageButton ibtn_about = null;
	
	/**
	 * Swaps the about icon between its down and up images. Returning false lets the normal click
	 * handling still fire.
	 */
	private View.OnTouchListener iBtnAboutTouchListenerfocolor = new View.OnTouchListener() {
		@SuppressLint("ClickableViewAccessibility")
		@Override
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
	 * Shared by four buttons. It turns the background white while pressed and transparent on
	 * release, and returns false so clicks still go through.
	 */
	private View.OnTouchListener iBtnTouchListenerfocolor = new View.OnTouchListener() {
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {  				
				v.setBackgroundColor(Color.parseColor("#ffffff"));				
				Log.i("log", "action_down");
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				Log.i("log", "action_up");
				v.setBackgroundColor(Color.parseColor("#00000000"));
			}
			return false;
		}
	};
	/**
	 * Returning true for down and up consumes both events, so the view's own touch handling never
	 * runs and the ad button's click listener is not reached.
	 */
	private View.OnTouchListener iBtnADTouchListenerfocolor = new View.OnTouchListener() {
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean bRtn = false;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {  				
				Log.i("log", "action_down");
				bRtn = true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				Log.i("log", "action_up");
				bRtn = true;
			}
			return bRtn;
		}
	};
	/**
	 * These tab codes are passed as "tab_type" to Table_Flow; only TYPE_SAVRLIST is used in this
	 * class.
	 */
	public static final int TYPE_WIFI = 1;
	public static final int TYPE_SAVRLIST = 2;
	public static final int TYPE_SETTING = 3;
    private View.OnClickListener iBtn_AboutOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Util.showAboutDialog(MenuActivity.this);
    }};
	private View.OnClickListener iBtn_LiveOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};
	private View.OnClickListener iBtn_PlayBackOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	private View.OnClickListener iBtn_SaveRecordsOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			goToActivity(TYPE_SAVRLIST);				
		}
	};
	
	private View.OnClickListener iBtn_ADOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
		}
	};
	
	/**
	 * Created as a field while the activity is built, so it runs on the main thread, where
	 * touching tv_location is allowed. Only what 1 is handled.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1 :
				if (null != CurrentLocality && "" != CurrentLocality) {
					tv_location.setText(CurrentLocality);
				}else
					tv_location.setText("");					
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * requestWindowFeature and the fullscreen flags are applied before setContentView, because the
	 * window features must be set before content is added.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
    { 		super.onCreate(savedInstanceState);
    		requestWindowFeature(Window.FEATURE_NO_TITLE);
    		//隱藏電池圖示
    		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
    				WindowManager.LayoutParams.FLAG_FULLSCREEN);

    		setContentView(R.layout.activity_menu);

    		tv_location = (FontFitTextView) findViewById(R.id.tv_location);
    		iBtn_Live = (ImageButton) findViewById(R.id.ibtn_live);
    		iBtn_PlayBack  = (ImageButton) findViewById(R.id.ibtn_playback);
    		iBtn_Download = (ImageButton) findViewById(R.id.ibtn_download);
    		iBtn_SaveRecords  = (ImageButton) findViewById(R.id.ibtn_saverecords);
    		iBtn_AD = (ImageButton) findViewById(R.id.ibtn_ad);
    		ibtn_about = (ImageButton) findViewById(R.id.ibtn_about);
    		
    		// 設定地理位置資訊
    		setCurrentLocalityThread();    		
            // Runs after every findViewById above, since it dereferences each button.
            setListener();
            isCreate = false;
            
    		//依照語系地區，決定廣告顯示與否
            Locale locale = getResources().getConfiguration().locale;
        	String countryCode = locale.getCountry();
        	if(!countryCode.equals("TW"))
        		iBtn_AD.setVisibility(View.INVISIBLE);
          
    }

	private void setListener() {

		iBtn_Live.setOnClickListener(iBtn_LiveOnClickListener);
		iBtn_PlayBack.setOnClickListener(iBtn_PlayBackOnClickListener);
		iBtn_SaveRecords.setOnClickListener(iBtn_SaveRecordsOnClickListener);
		iBtn_AD.setOnClickListener(iBtn_ADOnClickListener);
		ibtn_about.setOnClickListener(iBtn_AboutOnClickListener);
		iBtn_Live.setOnTouchListener(iBtnTouchListenerfocolor);
		iBtn_PlayBack.setOnTouchListener(iBtnTouchListenerfocolor);
		iBtn_Download.setOnTouchListener(iBtnTouchListenerfocolor);
		iBtn_SaveRecords.setOnTouchListener(iBtnTouchListenerfocolor);		
		ibtn_about.setOnTouchListener(iBtnAboutTouchListenerfocolor);
		iBtn_AD.setOnTouchListener(iBtnADTouchListenerfocolor);

	}
	
	//進入
	private void goToActivity(int wh) {
		// Opens Table_Flow on the requested tab. finish removes this menu, so Back there does not
		// return here.
		Intent intent = new Intent();
		
		intent.setClass(MenuActivity.this, Table_Flow.class);		
		Bundle bundle = new Bundle();
		bundle.putInt("tab_type", wh);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}
	// 取得目前地址
	private void setCurrentLocalityThread() {
	    // The lookup runs off the UI thread so it cannot stall the menu. Its result crosses back
	    // only through CurrentLocality plus message 1.
	    Thread t = new Thread(new Runnable() {			
			@Override
			public void run() {
				GetLocation getLocation = new GetLocation(getApplicationContext());
				CurrentLocality = getLocation.getCurrentLocality();		
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);		
			}
		});
	    t.start();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		

		// Being in onStart rather than onCreate, the check repeats each time the menu becomes
		// visible again.
		Util.versionCheckToServer(MenuActivity.this,Msg01Handler);
	}	
	
	//版本更新確認1通知
	private Handler Msg01Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			{
				switch (msg.what) {
					case 1:
						// msg.obj is expected to be an Object[]. With 7 entries, "N" in slot 0
						// blocks use directly; otherwise "N" in slot 2 triggers the comparison
						// below. When the array is null or any other length, the comparison runs
						// anyway. For example, ["Y", x, "N", ...] with an app version and a stored
						// server version makes versionCompare decide. A wrong cast is caught and
						// logged, and no dialog appears.
						boolean limitUse = false;
						String appVersionName = "";
						try{
							// If this lookup fails, appVersionName stays "", which skips every
							// comparison, so only slot 0 can block use.
							PackageManager pm = MenuActivity.this.getPackageManager();
							PackageInfo packageInfo = pm.getPackageInfo(MenuActivity.this.getPackageName() , 0);
							appVersionName = packageInfo.versionName;
						}catch(Exception e) {
							e.printStackTrace();
						}

						try{
							Object[] ResData  = (Object[])msg.obj;
							if(ResData != null && ResData.length == 7) {
								if(((String) ResData[0]).equals("N")) {
									limitUse = true;
								}else {
									//Android版本升级提示
									if(((String) ResData[2]).equals("N") && appVersionName != null && !appVersionName.equals("")) {
										String ServerVersionNum = Util.ReadStringFromFile(Util.ServerVersionFileName,MenuActivity.this);
										if(ServerVersionNum != null && !ServerVersionNum.equals("")) {
											String compareResult = Util.versionCompare(appVersionName, ServerVersionNum);
											if(compareResult.equals("N")) {
												limitUse = true;
											}
										}
									}
								}
							}else {
								String ServerVersionNum = Util.ReadStringFromFile(Util.ServerVersionFileName,MenuActivity.this);
								if(ServerVersionNum != null && !ServerVersionNum.equals("") && appVersionName != null && !appVersionName.equals("")) {
									String compareResult = Util.versionCompare(appVersionName, ServerVersionNum);
									if(compareResult.equals("N")) {
										limitUse = true;
									}
								}
							}

							// The dialog cannot be cancelled, and its only button finishes the
							// activity, so a blocked user cannot continue.
							if(limitUse) {
								android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(MenuActivity.this).
										setCancelable(false).
										setTitle(getResources().getString(R.string.Alert_Title_Msg))
										.setMessage(getResources().getString(R.string.VersionCheckMsg))
										.setPositiveButton(getResources().getString(R.string.confirm),
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int whichButton) {
														finish();
													}
												}
										);
								alertDialog.show();
							}


						}catch(Exception ex){
							Log.d("TAG", "V Show err");
						}

						break;
				}
			}
		}
	};		
	
}// ~ end class
