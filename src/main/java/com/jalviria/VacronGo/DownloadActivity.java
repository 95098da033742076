/*
 * Lets the user pick a date, a minute of that date and a channel choice, then starts a
 * GetDownloadThread that asks the device at the phone's default gateway for the span from that
 * minute's :00 to :59 seconds. The thread is given Msg01Handler, and the handler's what codes
 * drive a horizontal progress dialog, a spinner dialog, toasts and an alert. The fields
 * downloadThread, progressDialog, progdialog and mWakeLock are shared by the button listeners, the
 * handler and onPause. The wake lock is taken when a download starts and released on pause or on
 * handler codes 5 and 7. Leaving the activity stops the thread and deletes the temporary download
 * file.
 */
package com.jalviria.VacronGo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TimePicker;
import android.widget.Toast;

import com.jalviria.VacronGo.util.FlatTabGroup;
import com.jalviria.VacronGo.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The date and time buttons double as storage: their text, in yyyy-MM-dd and HH:mm form, is what
 * the download listener slices into the request times.
 */
public class DownloadActivity extends Activity {
	
	/**
	 * Screen-bright wake lock created in init and held only while a download is under way.
	 */
	private PowerManager mPowerManager;
	private PowerManager.WakeLock mWakeLock;
	
	private Button btn_Download = null;
	private Button btn_date = null;
	private Button btn_time = null;
	
	private FlatTabGroup tabGroup = null;
	private RadioButton tabGroup_RB_all = null;
	private RadioButton tabGroup_RB_ch1 = null;
	private RadioButton tabGroup_RB_ch2 = null;
	
	private  ArrayList<RadioButton> listOfRadioButtons;
	private String sDeviceIP = "";
	
	/**
	 * The one running download, or null; each stop path clears it so a new click starts a fresh
	 * thread.
	 */
	private GetDownloadThread downloadThread = null;
	/**
	 * CH1 and CH2 are also the channel strings sent to the thread ("0" and "1"); CH_ALL sends "0"
	 * with the all-channels flag set.
	 */
	private static final int CH1 = 0; 
	private static final int CH2 = 1;
	private static final int CH_ALL = 2;
	private int selectCH = CH_ALL;
	/**
	 * Horizontal progress dialog for the transfer, scaled 0 to iProgressMax; progdialog is the
	 * spinner that replaces it on handler code 4.
	 */
	ProgressDialog progressDialog = null;
	final int iProgressMax = 100;
	
	ProgressDialog progdialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_download);
	    
	    btn_Download = (Button)this.findViewById(R.id.btn_download);
		btn_date = (Button)this.findViewById(R.id.btn_date);
		btn_time = (Button)this.findViewById(R.id.btn_time);
		tabGroup = (FlatTabGroup)this.findViewById(R.id.tabGroup);
	    init();
		
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	}
	
	@Override
	protected void onPause() {

		// mWakeLock is created in init from onCreate, so it exists here; releasing it only when
		// held avoids an under-locked release.
		if(mWakeLock.isHeld()){
			mWakeLock.release();
		}
		// Stop sequence used throughout: clear the running flag, wait briefly on the calling
		// thread so the worker can leave its loop, then interrupt it in case it is blocked.
		try{
			if(downloadThread != null)
			{
				downloadThread.setRunning(false);
				Thread.sleep(200);
				downloadThread.interrupt();
				downloadThread = null;
			}
		}catch(Exception e){
		}
		// Runs whether or not a download was active, so a partial file is not left after pausing.
		Util.deleteDownloadTmpFile();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Order matters: setGroup fills the radio button fields that setListener then attaches click
	 * handlers to.
	 */
	private void init(){
		mPowerManager = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
		mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "BackLight");
		
		// The device is taken to be the network's default gateway, so this screen expects the
		// phone to be on the device's own network.
		sDeviceIP = Util.getDefaultGateway(this);
		setInitData();
		setInitTime();
		setGroup();
		setListener();
	}
	
	private void setListener(){
	    
		btn_date.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("SimpleDateFormat") 
			public void onClick(View v){
				try{
					Date dtS = null;
					SimpleDateFormat sdf = new SimpleDateFormat();
					sdf.applyPattern("yyyy-MM-dd");
					try{
						// The text is compared with the placeholder string, in which case today's
						// date is used; the format-then-parse round trip drops the time of day.
						if(btn_date.getText().equals(getString(R.string.btn_search_data)))
						{
							dtS = sdf.parse(sdf.format(new Date()));
						}
						else
						{
							dtS = sdf.parse(btn_date.getText().toString());
						}
					}catch(Exception e){
					}
					Calendar cal = Calendar.getInstance();
					cal.setTime(dtS);
					// Calendar.MONTH is zero-based, which is also what DatePickerDialog expects,
					// so the value passes straight through.
					DatePickerDialog datePicDlg = new DatePickerDialog(DownloadActivity.this,datePicDlgonDateSelis,cal.get(Calendar.YEAR), 
							cal.get(Calendar.MONTH), 
							cal.get(Calendar.DATE)
					);
					datePicDlg.setTitle(getResources().getString(R.string.btn_search_data));
					datePicDlg.setMessage(null);
					datePicDlg.setIcon(android.R.drawable.ic_dialog_info);
					datePicDlg.setCancelable(false);
					datePicDlg.show();
				}catch(Exception e){
					Log.d("TAG", "btn_search_data.setOnClickListener");
				}
			}
		});
		
		btn_time.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				try{
					TimePickerDialog timePD;
					String tmp;
					tmp = btn_time.getText().toString();
					// Hour and minute are cut from fixed positions, so the text must stay in HH:mm
					// form; if parsing fails the exception is swallowed and no dialog opens.
					timePD = new TimePickerDialog(  
							DownloadActivity.this,  
							mTimeSetListenerEnd,  
							Integer.valueOf(tmp.substring(0, 2)).intValue(), Integer.valueOf(tmp.substring(3, 5)).intValue(),
							true);
					timePD.setTitle(getResources().getString(R.string.sp_time));
					timePD.setMessage(null);
					timePD.setIcon(android.R.drawable.ic_dialog_info);
					timePD.setCancelable(false);
					timePD.show();
				}catch(Exception e){
				}
			}
		});
		
		// The three tab listeners keep exactly one button checked and white, paint the others
		// #00546b, and record the choice in selectCH for the download click.
		tabGroup_RB_all.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				tabGroup_RB_all.setChecked(true);
				tabGroup_RB_ch1.setChecked(false);
				tabGroup_RB_ch2.setChecked(false);
				
				tabGroup_RB_all.setTextColor(Color.WHITE);
				tabGroup_RB_ch1.setTextColor(Color.parseColor("#00546b"));
				tabGroup_RB_ch2.setTextColor(Color.parseColor("#00546b"));
				
				selectCH = CH_ALL;
			}
		});
		
		tabGroup_RB_ch1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				tabGroup_RB_all.setChecked(false);
				tabGroup_RB_ch1.setChecked(true);
				tabGroup_RB_ch2.setChecked(false);
				
				tabGroup_RB_all.setTextColor(Color.parseColor("#00546b"));
				tabGroup_RB_ch1.setTextColor(Color.WHITE);
				tabGroup_RB_ch2.setTextColor(Color.parseColor("#00546b"));
				
				selectCH = CH1;
			}
		});
		
		tabGroup_RB_ch2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				tabGroup_RB_all.setChecked(false);
				tabGroup_RB_ch1.setChecked(false);
				tabGroup_RB_ch2.setChecked(true);
				
				tabGroup_RB_all.setTextColor(Color.parseColor("#00546b"));
				tabGroup_RB_ch1.setTextColor(Color.parseColor("#00546b"));
				tabGroup_RB_ch2.setTextColor(Color.WHITE);
				
				selectCH = CH2;
			}
		});
		
		btn_Download.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				try{
					// Clears any leftover temporary file before a new download begins.
					Util.deleteDownloadTmpFile();
					
					if(sDeviceIP.equals(null) || sDeviceIP.equals("") || sDeviceIP.equals("0.0.0.0")){
						sDeviceIP = Util.getDefaultGateway(DownloadActivity.this);
					}
					
					String strdate = "";
					String dowTime = "";
					String ipaddress = sDeviceIP;
					String streamport = String.valueOf(Util.DEFAULT_CX001_STREAM_PORT);
					String account = Util.DEVICE_ACCOUNT;
					String passwd = Util.DEVICE_PASSWORD;
					
					strdate = btn_date.getText().toString();
					dowTime = btn_time.getText().toString();
					
					if(!ipaddress.equals("") && !ipaddress.equals(null) && !sDeviceIP.equals("0.0.0.0")){
						// Rebuilds yyyy-MM-dd from fixed character positions of the date text, so
						// the text must be exactly that layout.
						String sDate = strdate.substring(0, 4) + "-" + strdate.substring(5, 7) + "-" + strdate.substring(8, 10);
						// The request covers one whole minute: a time of 09:30 gives a start of
						// the date plus "+09:30:00" and an end of the date plus "+09:30:59".
						String strStartTime = sDate + "+" + dowTime + ":00";
						String strEndTime = sDate + "+" + dowTime + ":59";
						// Shows its own toast when storage is missing or too full, so a false
						// result needs no message here.
						if(checkSDCardCapacity()){
							SimpleDateFormat sdf01 = new SimpleDateFormat();
							sdf01.applyPattern("yyyy-MM-dd+HH:mm:ss");
							Date dStart = null;
							Date dEnd = null;
							try{
								dStart = sdf01.parse(strStartTime);
								long lStartTime = dStart.getTime();
								dEnd = sdf01.parse(strEndTime);
								long lEndTime = dEnd.getTime();

							}catch(Exception e){
							}
							if((ipaddress.length() != 0) && (streamport.length() != 0)){
								// Stops any earlier download first so only one thread at a time
								// reports to Msg01Handler.
								if(downloadThread != null){
									downloadThread.setRunning(false);
									try {
										Thread.sleep(300);
										downloadThread.interrupt();
										downloadThread = null;
									} catch (Exception e) {
										downloadThread = null;
									}
								}
								if(selectCH == CH_ALL){
									
									// The account falls back to Util.DEVICE_ACCOUNT when empty and
									// the password to an empty string when null; the final true
									// marks an all-channels request.
									downloadThread = new GetDownloadThread(DownloadActivity.this, ipaddress, streamport, (account!=null&&!account.equals(""))?account:Util.DEVICE_ACCOUNT, (passwd!=null)?passwd:"", "0", strStartTime, strEndTime, Msg01Handler, true);
									downloadThread.start();
								}else{
									downloadThread = new GetDownloadThread(DownloadActivity.this, ipaddress, streamport,(account!=null&&!account.equals(""))?account:Util.DEVICE_ACCOUNT, (passwd!=null)?passwd:"", String.valueOf(selectCH), strStartTime, strEndTime, Msg01Handler, false);
									downloadThread.start();
								}
								
								// The dialog cannot be dismissed with back, so the Cancel button
								// is the user's way to stop the thread.
								progressDialog = new ProgressDialog(DownloadActivity.this);
								progressDialog.setMax(iProgressMax);
								progressDialog.setCancelable(false);
					
								progressDialog.setIcon(null);
								progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								progressDialog.setTitle(getResources().getString(R.string.Download03));
								progressDialog.setButton(getResources().getString(R.string.cancel), new  DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if(downloadThread != null){
											downloadThread.setRunning(false);
											try {
												Thread.sleep(500);
												downloadThread.interrupt();
												downloadThread = null;
											} catch (Exception e) {
											}
										}
									}
								});
								
								progressDialog.show();
								progressDialog.setProgress(0);
								
								// Keeps the screen on for the length of the transfer; the
								// handler's codes 5 and 7 and onPause release it.
								if(!mWakeLock.isHeld()){
									mWakeLock.acquire();
								}
							}else{
								Toast.makeText(DownloadActivity.this, getResources().getString(R.string.Download08), Toast.LENGTH_LONG).show();
							}
						}
					}else{
						Toast.makeText(DownloadActivity.this, getResources().getString(R.string.PlayBackPlayProgressMsg01), Toast.LENGTH_LONG).show();
					}
					
				}catch(Exception e){
					
				}
			}
		});
	}
	
	private void setGroup(){
		// Only when the group holds exactly three children are the buttons taken, in order all,
		// channel 1, channel 2; "all" starts checked to match selectCH's default of CH_ALL.
		if(tabGroup.getChildCount() == 3){
			listOfRadioButtons = tabGroup.getadioBtn();
			tabGroup_RB_all = listOfRadioButtons.get(0);
			tabGroup_RB_ch1 = listOfRadioButtons.get(1);
			tabGroup_RB_ch2 = listOfRadioButtons.get(2);
			tabGroup_RB_all.setChecked(true);
			tabGroup_RB_all.setTextColor(Color.WHITE);
		}
	}
	
	private void setInitData(){
		String tdD;
		SimpleDateFormat sdf = new SimpleDateFormat();
		sdf.applyPattern("yyyy-MM-dd");
		// Shows today's date in the same yyyy-MM-dd form the download click slices.
		tdD = sdf.format(new Date());
		btn_date.setText(tdD);
	}
	
	private void setInitTime(){
		// Default to one minute before now
		String timeE = null;
		SimpleDateFormat sdf1 = null;
		sdf1 = new SimpleDateFormat();
		sdf1.applyPattern("HH:mm");
		Calendar calendarE = Calendar.getInstance();
		calendarE.setTime(new Date());
		// Going back one minute picks the most recent minute that has fully passed.
		calendarE.add(Calendar.MINUTE, -1);
		Date tdE = calendarE.getTime();
		timeE = sdf1.format(tdE);
		btn_time.setText(timeE);
	}
	
	private DatePickerDialog.OnDateSetListener datePicDlgonDateSelis = new DatePickerDialog.OnDateSetListener() {  
        @Override  
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        	try{
        		String Year = "";
        		String month = "";
        		String day = "";
        		
        		Year = String.valueOf(year);
        		// The picker's month is zero-based, so a monthOfYear of 2 becomes "03" after the
        		// +1 and zero padding.
        		month = String.valueOf(monthOfYear+1);
        		day = String.valueOf(dayOfMonth);
        		
        		// Zero padding keeps the text at fixed width, which the download listener's
        		// substring positions rely on.
        		if(month.length() == 1){
        			month = "0" + month;
        		}
        		if(day.length() == 1){
        			day = "0" + day;
        		}
        		btn_date.setText(Year + "-" + month + "-" + day);
        		month = null;
        		day = null;
        		Year = null;
        	}catch(Exception e){
        		Log.d("TAG", "DatePickerDialog.OnDateSetListener err");
        	}
        }
    }; 
    
    /**
     * Writes the chosen time back as zero-padded HH:mm, e.g. 7 and 5 become "07:05", matching what
     * the time button's listener parses.
     */
    private TimePickerDialog.OnTimeSetListener mTimeSetListenerEnd = new TimePickerDialog.OnTimeSetListener() {                  
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {  
        	String hour = String.valueOf(hourOfDay);
        	String min  = String.valueOf(minute);
        	if(hour.length() == 1){
        		hour = "0" + hour;
        	}
        	if(min.length() == 1){
        		min = "0" + min;
        	}
        	btn_time.setText(hour + ":" + min);
        	hour = null;
        	min = null;
        }
    };
    
    /**
     * Runs on the main thread, so the dialog, toast and wake-lock calls below happen there.
     */
    @SuppressLint("HandlerLeak") 
	private Handler Msg01Handler = new Handler() {
    	public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 3:
            	if(progressDialog != null){
            		// msg.obj carries a step count as a String; "5" advances the bar by 5 of its
            		// 100 units, one increment per step.
            		int count = Integer.parseInt((String)msg.obj);
            		for(int i = 0 ; i < count ; i++){
            			progressDialog.incrementProgressBy(1);
            		}
            	}
                break;
            // Swaps the horizontal bar for an indeterminate spinner, first closing any spinner
            // already shown so only one stays on screen.
            case 4:
            	if(progressDialog != null){
            		progressDialog.dismiss();
            		progressDialog = null;
            	}
            	if(progdialog != null){
            		progdialog.dismiss();
            		progdialog = null;
            	}
            	
            	progdialog = new ProgressDialog(DownloadActivity.this);
            	progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            	progdialog.setCancelable(false);
            	progdialog.setMessage(getResources().getText(R.string.Download02).toString());
            	progdialog.show();
                break;
                
            // Stops the thread, closes the progress bar, shows a toast and lets the screen sleep
            // again.
            case 5:
				if(downloadThread != null){
					downloadThread.setRunning(false);
					try {
						Thread.sleep(300);
						downloadThread.interrupt();
						downloadThread = null;
					} catch (Exception e) {
						downloadThread = null;
					}
				}
            	if(progressDialog != null){
            		progressDialog.dismiss();
            		progressDialog = null;
            	}
            	Toast.makeText(DownloadActivity.this, getResources().getString(R.string.PlayBackPlayProgressMsg02), Toast.LENGTH_LONG).show();
            	if(mWakeLock.isHeld()){
        			mWakeLock.release();
        		}
                break;
            // Resets the bar to zero while keeping the same dialog open.
            case 6:
            	if(progressDialog != null){
            		progressDialog.setProgress(0);
            	}
            	break;
            // Closes the spinner, stops the thread and shows an alert that needs a tap to dismiss;
            // its button handler does nothing beyond closing it.
            case 7:
            	if(progdialog != null){
            		progdialog.dismiss();
            		progdialog = null;
            	}
				if(downloadThread != null){
					downloadThread.setRunning(false);
					try {
						Thread.sleep(300);
						downloadThread.interrupt();
						downloadThread = null;
					} catch (Exception e) {
						downloadThread = null;
					}
				}
            	
            	new AlertDialog.Builder(DownloadActivity.this)
				.setCancelable(false).setTitle(getResources().getString(R.string.Alert_Title_Msg))
				.setMessage(getResources().getString(R.string.Download07))
				.setPositiveButton(getResources().getString(R.string.about_confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
					}
				}).show();
            	if(mWakeLock.isHeld()){
        			mWakeLock.release();
        		}
            	break;
            default:
                break;
            }
    	}
    };
    
    /**
     * Returns true only when external storage is mounted and has more than 300 MB free; every
     * other case shows a toast and returns false.
     */
    private boolean checkSDCardCapacity(){
		boolean bRtnValue = false;
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            long availableBlocks = stat.getAvailableBlocks();
            // Free space in whole megabytes: 100000 free blocks of 4096 bytes give 409600000
            // bytes, and integer division by 1024 twice leaves 390.
            double availableSize = (Math.round(availableBlocks * blockSize / 1024/1024));
            Log.i("TAG", "SDd\u5361\u53ef\u7528\u5bb9\u91cf:" + availableSize);

            if(availableSize > 300){
            	bRtnValue = true;
            }else{
            	Toast.makeText(this, getResources().getString(R.string.Download06), Toast.LENGTH_LONG).show();
            }
        }else{
			Toast.makeText(this, getResources().getString(R.string.Download05), Toast.LENGTH_LONG).show();
		}
		
		return bRtnValue;
	}
}
