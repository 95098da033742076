/*
 * Plays live video from the device at the phone's default gateway on one of two channels, with
 * recording, a lock-event request and an app version check. onResume starts the current channel
 * and onPause stops it. Each playVideo replaces any running GetVideoThread_HW, a TimerTask that
 * draws into sfv_Video, and schedules the new one on a fresh Timer. getVideoThread, CurrCH,
 * isRecode and the REC blink timer are shared across these paths. Worker threads report back
 * through handler codes 1, 3 and 4, while Msg01Handler receives the version-check result. Rotating
 * to landscape hides the channel controls and Table_Flow's static bars.
 */
package com.jalviria.VacronGo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalviria.VacronGo.util.Util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 直播
 *
 */
public class LiveActivity extends Activity{
	private LinearLayout ll_video1 = null;
	private LinearLayout ll_video2 = null;
	private LinearLayout llCH = null;
	private ImageButton btn_CH1;
	private ImageButton btn_CH2;
	/**
	 * Channel ids, also stored as the channel buttons' tags and passed to GetVideoThread_HW as the
	 * channel.
	 */
	private static final int CH1 = 0;
	private static final int CH2 = 1;
	private SurfaceView sfv_Video = null;
	/**
	 * Holds the last orientation applied, so onConfigurationChanged acts only on a real flip.
	 */
	private boolean isPort = true;
	private static boolean oriChanged = false;
	/**
	 * Stays null until the first rotation; getWidth never reads its argument.
	 */
	Display display;
	int mScreenWidth;
	int mScreenHeight;
	boolean isLandscapeMode = false;
	/**
	 * The running stream task; null before the first playVideo and after stop.
	 */
	private GetVideoThread_HW getVideoThread = null;
	private Timer m_videoTimer = null;
	private boolean bIsRunning = false;
	/**
	 * Gateway address fetched on each playVideo; empty until then, and the target of the lock
	 * request.
	 */
	private String sDeviceIP = "";
	/**
	 * The channel that onResume and rePlay restart.
	 */
	private int CurrCH = CH1;
	/**
	 * Task and timer that blink the REC label; created in startRecord and cleared by the worker in
	 * stopRecord.
	 */
	private TimerTask mShowRecTextTask = null;
	private Timer mShowRecTextTimer = null;
	private RelativeLayout rl_video = null;
	private TextView tvRec = null;
	private ProgressBar progBar = null;	
	private ImageButton ibtn_Recode;
	private ImageButton ibtn_Lock;
	/**
	 * Drives the record button's toggle; set true only once external storage is found mounted.
	 */
	private boolean isRecode = false;
	private ProgressBar progBar_Setting = null;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live);
		ll_video1 = (LinearLayout)findViewById(R.id.ll_video1);
		ll_video2 = (LinearLayout)findViewById(R.id.ll_video2);
		llCH = (LinearLayout)findViewById(R.id.ll_ch);
		btn_CH1 = (ImageButton)findViewById(R.id.ibtn_ch1);
		btn_CH2 = (ImageButton)findViewById(R.id.ibtn_ch2);
		sfv_Video = (SurfaceView)findViewById(R.id.sfv_video_live);
		rl_video = (RelativeLayout)findViewById(R.id.rl_video);
		tvRec = (TextView)findViewById(R.id.tvRec);
		progBar = (ProgressBar)findViewById(R.id.progressBar);
		ibtn_Recode = (ImageButton)findViewById(R.id.ibtn_record);
		ibtn_Lock = (ImageButton)findViewById(R.id.ibtn_lock);
		progBar_Setting = (ProgressBar)findViewById(R.id.settingBar);		
		// display is still null here; getWidth queries the WindowManager itself.
		mScreenWidth = getWidth(display);
		setListener();
		// init only highlights channel 1; playback begins in onResume.
		init();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// 向伺服器檢查APP版本
		Util.versionCheckToServer(this, Msg01Handler);
		
		// Restores the placeholder background and shows the surface that onPause hid, then
		// restarts the channel chosen before the pause.
		sfv_Video.setBackgroundDrawable(getResources().getDrawable(R.drawable.video_background));
		sfv_Video.setVisibility(SurfaceView.VISIBLE);
		playVideo(CurrCH);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stopping both the recording and the stream here means each resume starts a fresh task.
		stop(true);
		progBar.setVisibility(View.GONE);
	}
	
	@Override
	protected void onStop() {
		super.onStop();		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void init(){
		setCH(CH1);
	}
	
	private void setCH(int ch){
		// CurrCH is assigned first, so the touch listener can tell which button is current. The
		// current button gets the highlight colour and the other a fully transparent background.
		CurrCH = ch;
		if(ch == CH1){			
			btn_CH1.setBackgroundColor(Color.parseColor("#00CED1"));
			btn_CH2.setBackgroundColor(Color.parseColor("#00000000"));
		}else{
			btn_CH1.setBackgroundColor(Color.parseColor("#00000000"));
			btn_CH2.setBackgroundColor(Color.parseColor("#00CED1"));
		}
	}
	
	private void playVideo(int ch){
		try {
			// The spinner stays until handler code 1 hides it.
			progBar.setVisibility(View.VISIBLE);
			bIsRunning = true;
			sDeviceIP = Util.getDefaultGateway(this);
			// The old task is shut down by clearing its running flag, waiting 100 ms, then
			// cancelling it. Errors are ignored, so a new task is still created.
			if(getVideoThread != null){
				try {
					getVideoThread.SetRunning(false);
					Thread.sleep(100);
					getVideoThread.cancel();
					getVideoThread = null;
				} catch (Exception e) {}					
			}
			
			// A cancelled java.util.Timer cannot schedule again, so each start makes a fresh one.
			if(m_videoTimer != null){
				m_videoTimer.cancel();
				m_videoTimer = null;
			}
			
			getVideoThread = new GetVideoThread_HW(this, ch,sDeviceIP, Util.DEFAULT_CX001_STREAM_PORT,Util.DEVICE_ACCOUNT,Util.DEVICE_PASSWORD,Util.AdminBase64EncodedStr, sfv_Video,handler);	
			m_videoTimer = new Timer("videoTimer");
			// One-shot schedule: the task's run() executes once, 100 ms from now, on the Timer's
			// thread.
			m_videoTimer.schedule(getVideoThread, 100);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ends recording, shuts down the stream task and its Timer, and hides the surface when
	 * isInvisible is true. With nothing running, it only resets the flag and, if asked, hides the
	 * surface.
	 */
	public void stop(boolean isInvisible)
	{
		bIsRunning = false;
		if(getVideoThread != null)
		{
			try {
				// stopRecord snapshots getVideoThread, so it must run before the field is cleared
				// below; otherwise its worker sees null and skips stopRecordingToFile.
				stopRecord();
				getVideoThread.SetRunning(false);
				Thread.sleep(50);
				getVideoThread.cancel();
				getVideoThread = null;	
			} catch (Exception e) {}
						
		}
		
		if(isInvisible){
			sfv_Video.setVisibility(View.INVISIBLE);
		}
		
		try {
			if(m_videoTimer != null){
				Thread.sleep(50);
				m_videoTimer.cancel();
				m_videoTimer = null;
			}
		} catch (Exception e) {}
	}
	
	/**
	 * The manifest's configChanges bring rotations here. Changes only run when the
	 * orientation actually flips, and the static Table_Flow views must already exist.
	 */
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();  
        // Landscape hides both video rows, the channel bar, and Table_Flow's tab and title bars;
        // portrait shows them again. mScreenWidth is re-read on each flip.
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {  
            if(!isPort){
            	isPort = true;   
                oriChanged = true;      
                isLandscapeMode = false;
                mScreenWidth = getWidth(display);
                
                ll_video1.setVisibility(View.VISIBLE);
                ll_video2.setVisibility(View.VISIBLE);
                llCH.setVisibility(View.VISIBLE);
                
                Table_Flow.ll_tabbtn.setVisibility(View.VISIBLE);
                Table_Flow.ll_title.setVisibility(View.VISIBLE);
                
            }
        }
        else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {            
            if(isPort){
            	isPort = false;
            	oriChanged = true;
            	isLandscapeMode = true;
                mScreenWidth = getWidth(display);
               
                ll_video1.setVisibility(View.GONE);
                ll_video2.setVisibility(View.GONE);
                llCH.setVisibility(View.GONE);
                
                Table_Flow.ll_tabbtn.setVisibility(View.GONE);
                Table_Flow.ll_title.setVisibility(View.GONE);
                
                Log.i("2MobileView", "PORT -> LAND");
            }
        }
	}
	
	/**
	 * Ignores the argument and reads the current default display width, so a call made after
	 * rotation returns the new width.
	 */
	private int getWidth(Display display){
		return ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
	}
	
	private void setListener(){		
		// The tags carry the channel id, so one click listener and one touch listener serve both
		// buttons.
		btn_CH1.setTag(CH1);
		btn_CH2.setTag(CH2);
		btn_CH1.setOnClickListener(iBtn_CHOnClickListener);
		btn_CH2.setOnClickListener(iBtn_CHOnClickListener);
		btn_CH1.setOnTouchListener(iBtnTouchListenerfocolor_CH);
		btn_CH2.setOnTouchListener(iBtnTouchListenerfocolor_CH);
		sfv_Video.setLongClickable(true);
		sfv_Video.setOnTouchListener(new MySlideOnTouchListener(this));
		ibtn_Recode.setOnClickListener(iBtn_RecordOnClickListener);
		ibtn_Recode.setOnTouchListener(iBtnTouchListenerfocolor_Recode);
		ibtn_Lock.setOnClickListener(iBtn_LockOnClickListener);
		ibtn_Lock.setOnTouchListener(iBtnTouchListenerfocolor_Lock); 
	}
	
	private View.OnTouchListener iBtnTouchListenerfocolor_CH = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
		@Override
        public boolean onTouch(View v, MotionEvent event) {
        	// Only the non-current button flashes the highlight while pressed; the current one
        	// keeps the colour setCH gave it. Returning false lets the click listener run after
        	// release.
        	if ((Integer)v.getTag() != CurrCH){
	            if(event.getAction()==MotionEvent.ACTION_DOWN){
	                v.setBackgroundColor(Color.parseColor("#00CED1"));
	                Log.i("log","action_down");
	            }else if(event.getAction()==MotionEvent.ACTION_UP){
	            	Log.i("log","action_up");
	                v.setBackgroundColor(Color.parseColor("#00000000"));        
	            }
           }
            return false;
        }        
	};
	
	/**
	 * Same press flash as the channel buttons, but applied every time.
	 */
	private View.OnTouchListener iBtnTouchListenerfocolor_Recode = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
		@Override
        public boolean onTouch(View v, MotionEvent event) {
	            if(event.getAction()==MotionEvent.ACTION_DOWN){
	                v.setBackgroundColor(Color.parseColor("#00CED1"));
	                Log.i("log","action_down");
	            }else if(event.getAction()==MotionEvent.ACTION_UP){
	            	Log.i("log","action_up");
	                v.setBackgroundColor(Color.parseColor("#00000000"));        
	            }           
            return false;
        }        
	};
	
	private View.OnClickListener iBtn_RecordOnClickListener = new View.OnClickListener() {
        @Override
		public void onClick(View v) {
	            // Toggles on isRecode; the button image is swapped before the start or stop call.
	            if(isRecode){
	            	ibtn_Recode.setImageResource(R.drawable.live_record);
	            	stopRecord();
	            }else{
	            	ibtn_Recode.setImageResource(R.drawable.live_record_recording);
	            	startRecord();
	            }           
	        }
    };
    
    private View.OnTouchListener iBtnTouchListenerfocolor_Lock = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
		@Override
        public boolean onTouch(View v, MotionEvent event) {
	            if(event.getAction()==MotionEvent.ACTION_DOWN){
	                v.setBackgroundColor(Color.parseColor("#00CED1"));
	                Log.i("log","action_down");
	            }else if(event.getAction()==MotionEvent.ACTION_UP){
	            	Log.i("log","action_up");
	                v.setBackgroundColor(Color.parseColor("#00000000"));               
	            }          
            return false;
        }        
	};
	
	private View.OnClickListener iBtn_LockOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The network request runs on a new thread rather than the UI thread, and this spinner
			// stays until settingEven posts code 4.
			progBar_Setting.setVisibility(View.VISIBLE);
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					settingEven();
				}
			}).start();
		}
	};
	
	private View.OnClickListener iBtn_CHOnClickListener = new View.OnClickListener() {
        @Override
		public void onClick(View v) {
	            // Tapping the channel already shown does nothing. Otherwise recording stops, the
	            // new channel is marked and restarted, and the placeholder background returns
	            // until code 1 clears it.
	            if((Integer)v.getTag() == CH1 && CurrCH!=CH1){               
	                stopRecord();
	                setCH(CH1);
	                playVideo(CH1);
	                sfv_Video.setBackgroundDrawable(getResources().getDrawable(R.drawable.video_background));
	            }else if ((Integer)v.getTag() == CH2 && CurrCH!=CH2){
	            	stopRecord();
	                setCH(CH2);
	                playVideo(CH2);
	                sfv_Video.setBackgroundDrawable(getResources().getDrawable(R.drawable.video_background));
	            }
	        }
    };
	
	private Handler handler = new Handler()
    {
      	public void handleMessage(Message msg)
  		{
  			// Created on the main thread, so these cases run there. Code 1 ends loading by
  			// clearing the placeholder and spinner, 3 hides the REC label after stopRecord, and 4
  			// shows settingEven's result text and hides its spinner.
  			switch(msg.what)
  			{
  			case 1:
  				sfv_Video.setBackgroundDrawable(null);
  				progBar.setVisibility(View.GONE);
  				break;
  			case 3:
  				if(tvRec !=null){
  					tvRec.setVisibility(TextView.GONE);
                }
  				break;	
  			case 4:
                try {
                    String sMsg1 = (String)msg.obj;
                    new AlertDialog.Builder(LiveActivity.this).setTitle(getResources().getString(R.string.Alert_Title_Msg)).setMessage(sMsg1).setPositiveButton(getResources().getString(R.string.confirm), null).show();
                    progBar_Setting.setVisibility(View.INVISIBLE);
                } catch (Exception e) {}

				break;	
            default:
                break;
  			}
          super.handleMessage(msg);
 		} 
    };
    
    /**
     * Registers a callback whose three methods are empty, so surface events trigger nothing here.
     */
    public void setSurfaceViewCallBack()
	{
		sfv_Video.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {}
			@Override
			public void surfaceCreated(SurfaceHolder holder) {}
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){}
		});
	}
    
    /**
     * Returns the gateway from the latest playVideo, or an empty string before the first one.
     */
    public String getDeviceIP()
	{
		return sDeviceIP;
	}
    
    /**
     * Restarts the current channel; any CurrCH other than CH2 is treated as CH1.
     */
    public void rePlay(){
    	if(CurrCH == CH2){
    		stopRecord();
			setCH(CH2);
			playVideo(CH2);
			sfv_Video.setBackgroundDrawable(getResources().getDrawable(R.drawable.video_background));
    	}else{
    		stopRecord();
			setCH(CH1);
			playVideo(CH1);
			sfv_Video.setBackgroundDrawable(getResources().getDrawable(R.drawable.video_background));
    	}
    }
    
    /**
     * Runs off the UI thread. The text starts as SettingRetry; Util.setLiveEvent returning true
     * gives lock_OK and false gives lock_NG. An exception keeps whichever text was set last, and
     * after the 500 ms pause the text goes to handler as code 4.
     */
    private void settingEven(){
    	String sMsg = getResources().getString(R.string.SettingRetry);
    	try {
    		if(Util.setLiveEvent(sDeviceIP)){
    			sMsg= getResources().getString(R.string.lock_OK);
    		}else{
    			sMsg= getResources().getString(R.string.lock_NG);
    		}
    		
    		Thread.sleep(500);
	   	 } catch (Exception e) {
	   		Log.d("TAG", "settingLiveEven err");
	   	 }	  
    	
    	Message msg = new Message();
        msg.what = 4;
        msg.obj = sMsg;
        handler.sendMessage(msg);
    }
    
    /**
     * Records only when external storage is mounted; otherwise a toast asks for a card and
     * isRecode stays false. File output starts only if the current task is not already recording.
     */
    public void startRecord(){
    	try {
       	 	// Without mounted external storage only a toast is shown.
       	 	if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                                Toast.makeText(this, getResources().getString(R.string.insert_sd),Toast.LENGTH_LONG).show();
                } else{
                	isRecode = true;
                	if(getVideoThread != null && !getVideoThread.isRecording()){
                		getVideoThread.startRecordingToFile();  
                	}
                   
                    // The null check stops a repeated start from adding a second blink timer.
                    if(mShowRecTextTimer==null)
                    {						
						mShowRecTextTask = new TimerTask() {
							public void run() {
								if(tvRec!=null){
									LiveActivity.this.runOnUiThread(new Runnable() {
										public void run() {  
											// Each tick flips the label. A shown label is hidden,
											// and a hidden one is shown only while the task still
											// records, giving one second on, one second off.
											if(tvRec.isShown()){			                			
												tvRec.setVisibility(TextView.INVISIBLE); 
											}else if(getVideoThread != null && getVideoThread.isRecording()){
												tvRec.setVisibility(TextView.VISIBLE); 
											}														
										}
									});
			                    }
							}
						};
						
						mShowRecTextTimer = new Timer("ShowRecTextTimer");
						// The first tick runs at once, then one every 1000 ms.
						mShowRecTextTimer.schedule(mShowRecTextTask, 0, 1000);
                    }          
                }
        } catch (Exception e1) {
               Log.d("TAG", "startRecord err");
        }         
    }
    
    void stopRecord(){
    	try {
    		// These UI steps happen at once on the caller's thread: both record icons, here and on
    		// Table_Flow, are reset and isRecode is cleared.
    		ibtn_Recode.setImageResource(R.drawable.live_record);
    		isRecode = false;
    		Table_Flow.btn_Record.setImageResource(R.drawable.btn_record);
    		// Timer cancel and file close run on a worker thread; the UI part finishes when
    		// message 3 hides the REC label. The worker stops the thread recording now, even when
    		// stop() or a channel switch replaces getVideoThread meanwhile.
    		final GetVideoThread_HW videoThread = getVideoThread;
    		new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					if(mShowRecTextTask!=null)
					{
						mShowRecTextTask.cancel();
						mShowRecTextTask = null;
					}
					
					if(mShowRecTextTimer!=null)
					{
						mShowRecTextTimer.cancel();
						mShowRecTextTimer = null;
					}
					
					if(videoThread != null && videoThread.isRecording()){
						videoThread.stopRecordingToFile();
					}	
					
		    		Message msg = new Message();
			        msg.what = 3;  
					handler.sendMessage(msg);
				}
			}).start();
    	} catch (Exception e1) {
             Log.d("TAG", "stopRecord err");
        }          
    }
    
    /**
     * Swipe hooks that only log.
     */
    void slideToLeft(){
    	try {
    		   Log.d("TAG", "slideToLeft");
	    	 } catch (Exception e) {
	      	   Log.d("TAG", "slideToLeft err");
	    	 } 	       	    	
    }
    
    void slideToRight(){
    	try {
    		  Log.d("TAG", "slideToRight");
	    	 } catch (Exception e) {
	      	   Log.d("TAG", "slideToRight err");
	    	 } 	    	  	    	
    }
    
    /**
     * Flips channels: CH2 goes to CH1, and any other value goes to CH2, with the placeholder shown
     * before the restart.
     */
    void changeCH(){
    	try {
    		sfv_Video.setBackgroundDrawable(getResources().getDrawable(R.drawable.video_background));
            switch(CurrCH){
	            case CH2:
	            	setCH(CH1);
	                playVideo(CH1); 
	            	break;
	            default:
	            	setCH(CH2);
	                playVideo(CH2);
	            	break;
            }            
	    } catch (Exception e) {
	      	Log.d("TAG", "changeCH err");
	    }    	
    }
    
    /**
     * Receives the version-check result on the main thread; only code 1 is acted on.
     */
    private Handler Msg01Handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            //版本確認
                case 1:
                	// Stays empty if the package lookup fails, and an empty app version skips
                	// every comparison below.
                	String appVersionName = "";
                	try { 
                		appVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; 
                	} catch (Exception e) { 
                		e.printStackTrace(); 
                	} 
                	
                    try {
                        // Expects an Object[] of seven entries. Null or any other length falls
                        // back to the server version saved in Util.ServerVersionFileName, and a
                        // non-array obj throws ClassCastException, caught below.
                        Object ResData[] = (Object[]) msg.obj;
                        boolean limitUse = false;

                        // Example: obj is null, a saved version exists and versionCompare(app,
                        // saved) returns "N", so limitUse becomes true.
                        if (ResData == null || ResData.length != 7) {
                        	//讀出版本號比較
                		    String ServerVersionNum = Util.ReadStringFromFile(Util.ServerVersionFileName, LiveActivity.this);
                			if (ServerVersionNum != null && !ServerVersionNum.equals("") && 
                					appVersionName != null && !appVersionName.equals("") && 
                					Util.versionCompare(appVersionName,ServerVersionNum).equals("N")) {
                				limitUse = true;
                			}
                        } else {
                        	// Entry 0 equal to "N" limits use outright. Otherwise, entry 2 equal
                        	// to "N" runs the same saved-version comparison as the fallback.
                        	if (((String) ResData[0]).equals("N")) {
	                            //限制使用
	                            limitUse = true;
	                        
                        	} else {
	                            if (((String) ResData[2]).equals("N")) {
	                                //有新版本，比較目前版本是否為最新
	                            	if(appVersionName != null && !appVersionName.equals("")){
	                                    String ServerVersionNum = Util.ReadStringFromFile(Util.ServerVersionFileName, LiveActivity.this);
	                                    if (ServerVersionNum != null && !ServerVersionNum.equals("") && 
	                                    		Util.versionCompare(appVersionName,ServerVersionNum).equals("N")){
	                                        limitUse = true;
	                                    }
	                            	}
	                            }
                            }
                        }

                        // The dialog cannot be cancelled, and its confirm button finishes this
                        // activity, so the screen cannot be kept open past it.
                        if (limitUse) {
                            new AlertDialog.Builder(LiveActivity.this).setCancelable(false)
                                    .setTitle(
                                            getResources().getString(R.string.Alert_Title_Msg)
                                    )
                                    .setMessage(
                                            //getResource(): 擷取中英文的String
                                            getResources().getString(R.string.VersionCheckMsg)
                                    )
                                    .setPositiveButton(
                                            getResources().getString(R.string.confirm),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    LiveActivity.this.finish();
                                                }
                                            }
                                    )
                                    .show();
                        }
                    } catch (Exception e) {
                        Log.d("TAG", "V Show err");
                    }
                    break;
  
                default:
                    break;
            }
        }
    };
}
