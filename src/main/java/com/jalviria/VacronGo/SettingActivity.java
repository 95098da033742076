/*
 * Reads and writes settings through Util at the address from Util.getDefaultGateway: stream and
 * recording bitrates, per-file recording length, before- and after-event seconds, audio on/off,
 * and Wi-Fi name and password. On each resume, setStatus starts one background thread per value.
 * Each thread calls a Util reader and posts the result to handler, which moves a spinner or the
 * audio switch on the UI thread. Buttons and the switch also start a thread that maps the chosen
 * spinner position to a value, calls a Util writer and posts a result that handler shows in a
 * dialog. The shared progress bar and the isInitSetting and isSettingAudio flags tie these threads
 * to the UI.
 */
package com.jalviria.VacronGo;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.jalviria.VacronGo.util.Util;

public class SettingActivity extends Activity {

	/**
	 * Single centred progress bar shared by every read and write; it is added to the content frame
	 * by createProgressBar and hidden again by the handler cases that finish an operation.
	 */
	ProgressBar pbar;
	private Button btnSBitrate, btnMBitrate , btnEventBeforeSec ,btnEventAfterSec , btnSReset , btnFileLen ,btn_WiFi;
	private TextView tvAbout ,tv_s1 ,tv_s2 , tv_start,tv_end;
	private EditText et_start,et_end,etSSID,etPWD;
	private Spinner sp_MBitrate , sp_SBitrate ,sp_FileLen,sp_Lock1,sp_Lock2;
	Button btn_LockTime;
	/**
	 * Address passed to every Util call; onResume refreshes it before setStatus starts the reader
	 * threads, which read it on their own threads.
	 */
	private String  sDeviceIP;
	private Switch switchAudio;
	/**
	 * isSettingAudio becomes true once the current audio state has been loaded, and isInitSetting
	 * is true only while no read is in flight and no write has just failed; the audio listener
	 * acts only when both are true, so setChecked calls made by the handler do not send a new
	 * audio write.
	 */
	private boolean isSettingAudio=false , isInitSetting=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// The layout must be set before the findViewById calls below, and the adapters and
		// listeners need those views. Current values are loaded in onResume, not here.
		setContentView(R.layout.activity_setting);
		switchAudio = (Switch)findViewById(R.id.switchAudio);
		tvAbout=(TextView)findViewById(R.id.tvAboutMsg);
		sp_MBitrate=(Spinner)findViewById(R.id.sp_MResolution);
		sp_SBitrate=(Spinner)findViewById(R.id.sp_SResolution);
		sp_FileLen=(Spinner)findViewById(R.id.sp_FileLen);
		sp_Lock1=(Spinner)findViewById(R.id.sp_Lock1);
		sp_Lock2=(Spinner)findViewById(R.id.sp_Lock2);
		btnMBitrate=(Button)findViewById(R.id.btnMResolution);
		btnSBitrate=(Button)findViewById(R.id.btnSResolution);
		btnFileLen=(Button)findViewById(R.id.btnFileLen);
		btnEventBeforeSec=(Button)findViewById(R.id.btnLock1);
		btnEventAfterSec=(Button)findViewById(R.id.btnLock2);
		btnSReset=(Button)findViewById(R.id.btnReset);
		btn_WiFi=(Button)findViewById(R.id.btn_WiFi);
		etSSID=(EditText)findViewById(R.id.etSSID);
		etPWD=(EditText)findViewById(R.id.etPWD);
		setSPArrayAdapte();
		setListener();
		createProgressBar(this);		
	}	
	
	
	/**
	 * Each spinner gets its own adapter, even the two lock spinners that share one array. The
	 * handler cases and the setting methods assume the item order: for sp_MBitrate, position 1, 2
	 * or 3 stands for 6144, 7168 or 8192, and position 0 is the fallback with no value.
	 */
	private void setSPArrayAdapte()
	{
		String[] mItems1 = getResources().getStringArray(R.array.tap_setting_m);
		ArrayAdapter<String>  mList = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item, mItems1);
		mList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		String[] mItems2 = getResources().getStringArray(R.array.tap_setting_s);
		ArrayAdapter<String>  sList = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item, mItems2);
		sList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		String[] mItems3 = getResources().getStringArray(R.array.tap_setting_lock);
		ArrayAdapter<String>  l1List = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item, mItems3);
		l1List.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		String[] mItems4 = getResources().getStringArray(R.array.tap_setting_lock);
		ArrayAdapter<String>  l2List = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item, mItems4);
		l2List.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		String[] mItems5 = getResources().getStringArray(R.array.tap_setting);
		ArrayAdapter<String>  fList = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item, mItems5);
		fList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		sp_MBitrate.setAdapter(mList);
		sp_SBitrate.setAdapter(sList);
		sp_FileLen.setAdapter(fList);
		sp_Lock1.setAdapter(l1List);
		sp_Lock2.setAdapter(l2List);
	}
	
	/**
	 * Overlays the bar on the android.R.id.content frame instead of the layout, so this must run
	 * after setContentView. The bar starts invisible until an operation begins.
	 */
	private void createProgressBar(Activity activity) {
		FrameLayout rootFrameLayout = (FrameLayout)findViewById(android.R.id.content);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		pbar = new ProgressBar(activity);
		pbar.setLayoutParams(layoutParams);
		pbar.setVisibility(View.INVISIBLE);
		rootFrameLayout.addView(pbar); // Adding the ProgressBar to the View
	}
	
	
	/*目前值*/
	private void setStatus()
	{		
		// Wi-Fi fields are filled synchronously from stored values. The calls after it each start
		// a thread whose results arrive in any order; only the audio result (handler case 2) hides
		// the progress bar, and getDeviceInfo never shows it.
		setSSID_Data();
		getSBitrate();
		getFileLen();
		getMBitrate();
		getEventBeforeSec();
		getEventAfterSec();
		getDeviceInfo();
		getAudioStatus();
	}

	private void setSSID_Data() {
		try {
			// Any exception leaves both fields as they were.
			etSSID.setText(Util.getSSID_NAME(this));
			etPWD.setText(Util.getSSID_PWD(this));
		} catch (Exception e) {}		
	}

	/**
	 * 取得目前Audio狀態
	 */
	private void getAudioStatus()
	{
		pbar.setVisibility(View.VISIBLE);
		// Blocks the audio listener until handler case 2 has applied the loaded state and set the
		// flag back to true.
		isInitSetting=false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {				
					// The value goes through String.valueOf, so a null becomes the string "null"
					// and the switch ends unchecked. If anything throws, no message is posted and
					// the bar stays up for this read.
					String isOpen = Util.getAudio(sDeviceIP);
					Thread.sleep(1000);
					Message msg = new Message();
					msg.what = 2;
					msg.obj = String.valueOf(isOpen);				
					handler.sendMessage(msg);
				} catch (Exception e) {}
			}
		}).start();
	}
	
	/**
	 * 錄影前秒數
	 */
	private void getEventBeforeSec()
	{
		pbar.setVisibility(View.VISIBLE);
		// Each reader clears isInitSetting, but only cases 1, 2 and 14 set it back; the audio read
		// started last in setStatus is what normally restores it.
		isInitSetting=false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {				
					// The result is posted as code 7; case 7 maps "60", "180" and "300" to
					// positions 1 to 3, and anything else to 0.
					String seconds = Util.getEventSec(sDeviceIP , true);					
					Message msg = new Message();
					msg.what = 7;
					msg.obj = String.valueOf(seconds);				
					handler.sendMessage(msg);
				} catch (Exception e) {}
			}
		}).start();
	}
	
	/**
	 * 錄影後秒數
	 */
	private void getEventAfterSec()
	{
		pbar.setVisibility(View.VISIBLE);
		isInitSetting=false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {				
					// The false flag selects the after-event value, which is posted as code 8 and
					// applied to sp_Lock2.
					String seconds = Util.getEventSec(sDeviceIP , false);					
					Message msg = new Message();
					msg.what = 8;
					msg.obj = String.valueOf(seconds);				
					handler.sendMessage(msg);
				} catch (Exception e) {}
			}
		}).start();
	}
	
	/**
	 * 錄影檔Bitrate
	 */
	private void getMBitrate()
	{
		pbar.setVisibility(View.VISIBLE);
		isInitSetting=false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {				
					// Posted as code 6. For example, "7168" selects position 2 of sp_MBitrate, and
					// an unknown value or "null" selects 0.
					String bitrate = Util.getBitrate(sDeviceIP , true);					
					Message msg = new Message();
					msg.what = 6;
					msg.obj = String.valueOf(bitrate);				
					handler.sendMessage(msg);
				} catch (Exception e) {}
			}
		}).start();
	}
	
	/**
	 * 即視影像Bitrate
	 */
	private void getSBitrate()
	{
		pbar.setVisibility(View.VISIBLE);
		isInitSetting=false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {				
					// Posted as code 4. For example, "1024" selects position 2 of sp_SBitrate.
					String bitrate = Util.getBitrate(sDeviceIP , false);					
					Message msg = new Message();
					msg.what = 4;
					msg.obj = String.valueOf(bitrate);				
					handler.sendMessage(msg);
				} catch (Exception e) {}
			}
		}).start();
	}
	
	/**
	 * 單個檔案錄影時間
	 */
	private void getFileLen()
	{
		pbar.setVisibility(View.VISIBLE);
		isInitSetting=false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {				
					// The int is turned into a string here and parsed back with Integer.valueOf in
					// case 5. A value such as 240 matches no case and selects position 0.
					int recordTime = Util.getRecordTime(sDeviceIP);					
					Message msg = new Message();
					msg.what = 5;
					msg.obj = String.valueOf(recordTime);				
					handler.sendMessage(msg);
				} catch (Exception e) {}
			}
		}).start();
	}
	
	
	private void setListener()
	{
		// All listeners are attached once in onCreate; they start background threads, so they rely
		// on the progress bar, handler and sDeviceIP all being usable.
		switchAudio.setOnCheckedChangeListener(audioListener);
		btnSBitrate.setOnClickListener(SBitrateListener);
		btnFileLen.setOnClickListener(fileLenListener);
		btnMBitrate.setOnClickListener(MBitrateListener);
		btnEventBeforeSec.setOnClickListener(eventBeforeSecListener);
		btnEventAfterSec.setOnClickListener(eventAfterSecListener);
		btnSReset.setOnClickListener(eventResetSecListener);
		btn_WiFi.setOnClickListener(btn_WiFiListener);
	}
	
	/**
	 * 播放Audio Listener
	 */
	private OnCheckedChangeListener audioListener = new OnCheckedChangeListener() {		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Programmatic changes made by handler cases 1 and 2 happen while isInitSetting is
			// false, so they are ignored here. Only a user toggle after loading sends a write.
			if (isInitSetting  && isSettingAudio) {
				pbar.setVisibility(View.VISIBLE);
				if (isChecked) { // 開啟Audio
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The checked state is sent as 1, the unchecked state as 0.
							settingAudio(1);
						}
					}).start();				
				} else { // 關閉Audio
					new Thread(new Runnable() {
						@Override
						public void run() {
							settingAudio(0);
						}
					}).start();					
				}
			}		
		}
	};
	
	
	/**
	 * 錄影前秒數 Listener
	 */
	private OnClickListener eventBeforeSecListener = new OnClickListener() {		
		@Override
		public void onClick(View v) {
			// The bar is shown on the UI thread before the thread starts; handler case 14 hides
			// it.
			pbar.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {
				@Override
				public void run() {
					settingEvenSec(true);
				}
			}).start();			
		}
	};
	
	/**
	 * 錄影後秒數 Listener
	 */
	private OnClickListener eventAfterSecListener = new OnClickListener() {		
		@Override
		public void onClick(View v) {
			pbar.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {
				@Override
				public void run() {
					settingEvenSec(false);
				}
			}).start();			
		}
	};
		
	/**
	 * 重置
	 */
	private OnClickListener eventResetSecListener = new OnClickListener() {		
		@Override
		public void onClick(View v) {
			// The reset result comes back as code 10, which shows a dialog and hides the bar.
			pbar.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {
				@Override
				public void run() {
					settingReSet();
				}
			}).start();			
		}
	};
	
	/**
	 * WiFi SSID and PWD Listener
	 */
	private OnClickListener btn_WiFiListener = new OnClickListener() {		
		@Override
		public void onClick(View v) {
			// The empty check runs first, so an empty password gets the empty-field message rather
			// than the length message. Neither check shows the bar, because case 10 hides it
			// anyway.
			if(etPWD.getText().toString().equals("")||etSSID.getText().toString().equals("")){
				Message msg = new Message();
				msg.what = 10;
				msg.obj = getResources().getString(R.string.ssidNull);
				handler.sendMessage(msg);
			}else{
				// A password of 7 characters is refused here; 8 or more goes on to the write.
				if(etPWD.length()<8){
					Message msg = new Message();
					msg.what = 10;
					msg.obj = getResources().getString(R.string.ssidpwdlen);
					handler.sendMessage(msg);
				}else{
					pbar.setVisibility(View.VISIBLE);
					new Thread(new Runnable() {					
						@Override
						public void run() {
							// The field text is read on the worker thread when it runs, not when
							// the button is clicked.
							settingWiFi(etSSID.getText().toString(), etPWD.getText().toString());
						}
					}).start();
				}			
			}
		}
	};
	
	/**
	 * 錄影檔Bitrate Listener
	 */
	private OnClickListener MBitrateListener = new OnClickListener() {		
		@Override
		public void onClick(View v) {
			pbar.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {
				@Override
				public void run() {
					settingMBitrate();
				}
			}).start();			
		}
	};
	
	/**
	 * 即時影像Bitrate Listener
	 */
	private OnClickListener SBitrateListener = new OnClickListener() {		
		@Override
		public void onClick(View v) {
			pbar.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {
				@Override
				public void run() {
					settingSBitrate();
				}
			}).start();			
		}
	};
	
	/**
	 * 單個檔案錄影時間
	 */
	private OnClickListener fileLenListener = new OnClickListener() {		
		@Override
		public void onClick(View v) {
			pbar.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {
				@Override
				public void run() {
					settingFileLen();
				}
			}).start();			
		}
	};
	
	/**
	 * Created while the activity is constructed on the main thread, so every message posted from
	 * the worker threads is handled on the UI thread, where views may be touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);			
			String sMsg;	
			switch (msg.what) 
			{
				case 1: //設定Audio
					// A failed audio write cleared isInitSetting, so the switch is flipped back to
					// its state before the toggle; the listener ignores this flip because the flag
					// is still false.
					if(!isInitSetting)
						switchAudio.setChecked(!switchAudio.isChecked());
					isInitSetting = true;
					sMsg= (String)msg.obj;
					new AlertDialog.Builder(SettingActivity.this)
					.setTitle(getResources().getString(R.string.Alert_Title_Msg))
					.setMessage(sMsg)
					.setPositiveButton(getResources().getString(R.string.confirm), null).show();
					pbar.setVisibility(View.INVISIBLE);
				break;					
				case 2: //取得目前Audio
					if(((String)msg.obj).equals("1"))
						switchAudio.setChecked(true);
					else
						switchAudio.setChecked(false);
					// The flags are set only after setChecked, so that call does not trigger an
					// audio write.
					isSettingAudio=true;
					isInitSetting = true;
					pbar.setVisibility(View.INVISIBLE);
				break;
				case 3: //About
					String sDeviceInfo = (String)msg.obj;					
					try {
						// Unlike the other cases, this one does not touch the progress bar.
						setAbout(sDeviceInfo);
					} catch (Exception e) {
						Log.i("TAG", "handler  1  err");
					}
				break;					
				case 4: //取得目前即時影像bitrate
					try {
						sMsg=(String)msg.obj;
						if(sMsg.equals("2048"))
							sp_SBitrate.setSelection(3);
						else if(sMsg.equals("1024"))
							sp_SBitrate.setSelection(2);
						else if(sMsg.equals("512"))
							sp_SBitrate.setSelection(1);
						else
							sp_SBitrate.setSelection(0);	
					}catch(Exception e){}
				break;
				case 5: //取得目前單個檔案錄影時間
					try {
						sMsg= (String)msg.obj;
						// The number must match the seconds written by settingFileLen: 60, 120,
						// 180 and 300 are positions 1 to 4.
						switch (Integer.valueOf(sMsg)) {
						case 60:
							sp_FileLen.setSelection(1);
							break;
						case 120:
							sp_FileLen.setSelection(2);
							break;
						case 180:
							sp_FileLen.setSelection(3);
							break;
						case 300:
							sp_FileLen.setSelection(4);
							break;
						default:
							sp_FileLen.setSelection(0);
							break;
						}
					}catch(Exception e){}
				break;
				case 6: //取得目前錄影檔bitrate
					try {
						sMsg=(String)msg.obj;
						if(sMsg.equals("8192"))
							sp_MBitrate.setSelection(3);
						else if(sMsg.equals("7168"))
							sp_MBitrate.setSelection(2);
						else if(sMsg.equals("6144"))
							sp_MBitrate.setSelection(1);
						else
							sp_MBitrate.setSelection(0);
					}catch(Exception e){}
				break;
				case 7: //取得目前錄影前秒數
					try {						
						sMsg=(String)msg.obj;	
						if(sMsg.equals("300"))
							sp_Lock1.setSelection(3);
						else if(sMsg.equals("180"))
							sp_Lock1.setSelection(2);
						else if(sMsg.equals("60"))
							sp_Lock1.setSelection(1);
						else
							sp_Lock1.setSelection(0);
					} catch (Exception e) {}
				break;
				case 8: //取得目前錄影後秒數
					try {
						sMsg=(String)msg.obj;
						if(sMsg.equals("300"))
							sp_Lock2.setSelection(3);
						else if(sMsg.equals("180"))
							sp_Lock2.setSelection(2);
						else if(sMsg.equals("60"))
							sp_Lock2.setSelection(1);
						else
							sp_Lock2.setSelection(0);
					} catch (Exception e) {}
				break;
				case 10: //訊息提醒
					String sttMsg = (String)msg.obj;
					new AlertDialog.Builder(SettingActivity.this)
					.setTitle(getResources().getString(R.string.Alert_Title_Msg))
					.setMessage(sttMsg)
					.setPositiveButton(getResources().getString(R.string.confirm), null).show();
					pbar.setVisibility(View.INVISIBLE);
				break;
				case 11: //訊息提醒
					String wsttMsg = (String)msg.obj;
					new AlertDialog.Builder(SettingActivity.this)
					.setTitle(getResources().getString(R.string.Alert_Title_Msg))
					.setMessage(wsttMsg)
					.setPositiveButton(getResources().getString(R.string.confirm), null).show();
					pbar.setVisibility(View.INVISIBLE);
					// Stored values are saved only when the dialog text equals the success string,
					// using the current field contents.
					if(wsttMsg.equals(getResources().getString(R.string.SettingrOK))){
						Util.saveDeviceWiFiData(SettingActivity.this,etSSID.getText().toString(), etPWD.getText().toString());
					}
				break;
				case 14: // 設定結果
					// A failed write clears isInitSetting; the audio switch works again from here.
					isInitSetting = true;
					try {
						sMsg= (String)msg.obj;
						new AlertDialog.Builder(SettingActivity.this)
						.setTitle(getResources().getString(R.string.Alert_Title_Msg))
						.setMessage(sMsg)
						.setPositiveButton(getResources().getString(R.string.confirm), null).show();
						pbar.setVisibility(View.INVISIBLE);
					}catch(Exception e){}
				break;
				default:
				break;
			}
		}
	};
	
	
	private void settingAudio(int code) 
	{
		try {
			String sMsg;
			// A failure clears isInitSetting so that handler case 1 can tell the toggle failed and
			// revert the switch.
			if(Util.setAudio(sDeviceIP, code))
				sMsg = getResources().getString(R.string.SettingrOK);
			else{
				sMsg = getResources().getString(R.string.SettingRetry);
				isInitSetting = false;
			}

			// Keeps the progress bar visible for at least a second before the result dialog.
			Thread.sleep(1000);
			Message msg = new Message();
			msg.what = 1;
			msg.obj = String.valueOf(sMsg);
			handler.sendMessage(msg);						
		} catch (Exception e) {}
	}
	
	/**
	 * WiFi SSID and PWD
	 */
	private void settingWiFi(String n , String p) 
	{
		String sMsg;
		try {
			// Success and failure both post code 11; the handler decides whether to save by
			// comparing the message text.
			if(Util.setWiFi(sDeviceIP, n , p))
				sMsg = getResources().getString(R.string.SettingrOK);
			else
				sMsg =getResources().getString(R.string.SettingRetry);
			Message msg = new Message();
			msg.what = 11;
			msg.obj = String.valueOf(sMsg);
			handler.sendMessage(msg);						
		} catch (Exception e) {}
	}
	
	
	/**
	 * isBefore set to true means the before-event seconds, read from sp_Lock1. False means the
	 * after-event seconds, read from sp_Lock2.
	 */
	private void settingEvenSec(boolean isBefore) 
	{
		try {
			String sMsg;
			// Example: position 2 gives code 180. Position 0 leaves the code at -1, which fails
			// the check below, so nothing is sent and the retry message is shown.
			int value = isBefore?sp_Lock1.getSelectedItemPosition():sp_Lock2.getSelectedItemPosition();
			int code=-1;
			switch (value) {
				case 1:
					code=60;
				break;
				case 2:
					code=180;
				break;
				case 3:
					code=300;
				break;
				default:break;
			}			
			if(code>=60) {
				if(Util.setEventSec(sDeviceIP , code , isBefore))
					sMsg = getResources().getString(R.string.SettingrOK);
				else{
					sMsg = getResources().getString(R.string.SettingRetry);
					isInitSetting = false;
				}
				Thread.sleep(1000);	
			} else {
				sMsg = getResources().getString(R.string.SettingRetry);
				isInitSetting = false;
			}
			Message msg = new Message();
			msg.what = 14;
			msg.obj = String.valueOf(sMsg);
			handler.sendMessage(msg);						
		} catch (Exception e) {}
	}
	
	private void settingReSet() 
	{
		String sMsg;
		try {
			// This is the only setting call that also gets the activity as an argument.
			if(Util.setReSet(this, sDeviceIP))
				sMsg = getResources().getString(R.string.SettingrReset);
			else
				sMsg =getResources().getString(R.string.SettingRetry);
			Message msg = new Message();
			msg.what = 10;
			msg.obj = String.valueOf(sMsg);
			handler.sendMessage(msg);						
		} catch (Exception e) {}
	}
	
	/**
	 * 設定錄影檔Bitrate
	 */
	private void settingMBitrate() 
	{
		try {
			String sMsg;
			// Position 0 leaves the code at -1, below the 6144 threshold, so no write is
			// attempted; position 3 sends 8192.
			int value = sp_MBitrate.getSelectedItemPosition();
			int code=-1; 
			switch (value) {
				case 1:
					code=6144;
				break;
				case 2:
					code=7168;
				break;
				case 3:
					code=8192;
				break;
				default:break;
			}								
			if(code>=6144) {
				if(Util.setBitrate(sDeviceIP, code, true))
					sMsg = getResources().getString(R.string.SettingrOK);
				else{
					sMsg = getResources().getString(R.string.SettingRetry);
					isInitSetting = false;
				}

				Thread.sleep(1000);	
			} else {
				sMsg = getResources().getString(R.string.SettingRetry);
				isInitSetting = false;
			}
			Message msg = new Message();
			msg.what = 14;
			msg.obj = String.valueOf(sMsg);
			handler.sendMessage(msg);						
		} catch (Exception e) {}
	}
	
	/**
	 * 設定及時影像Bitrate
	 */
	private void settingSBitrate() 
	{
		try {
			String sMsg;
			// Same mapping as the recording bitrate but with 512, 1024 and 2048; position 0
			// reports the retry message without a write.
			int value = sp_SBitrate.getSelectedItemPosition();
			int code=-1;
			switch (value) {
				case 1:
					code=512;
				break;
				case 2:
					code=1024;
				break;
				case 3:
					code=2048;
				break;
				default:break;
			}								
			if(code>=512) {
				if(Util.setBitrate(sDeviceIP, code, false))
					sMsg = getResources().getString(R.string.SettingrOK);
				else{
					sMsg = getResources().getString(R.string.SettingRetry);
					isInitSetting = false;
				}
				Thread.sleep(1000);	
			} else {
				sMsg = getResources().getString(R.string.SettingRetry);
				isInitSetting = false;
			}
			Message msg = new Message();
			msg.what = 14;
			msg.obj = String.valueOf(sMsg);
			handler.sendMessage(msg);						
		} catch (Exception e) {}
	}
	
	/**
	 * 設定單個檔案錄影時間
	 */
	private void settingFileLen() 
	{
		try {
			String sMsg;
			// Four positions map to 60, 120, 180 and 300 seconds, so 60 is the lowest code
			// accepted below.
			int value = sp_FileLen.getSelectedItemPosition();
			int code=-1;
			switch (value) {
				case 1:
					code=60;
				break;
				case 2:
					code=120;
				break;
				case 3:
					code=180;
				break;
				case 4:
					code=300;
				break;
				default:break;
			}								
			if(code>=60) {
				if(Util.setRecordTime(sDeviceIP, code))
					sMsg = getResources().getString(R.string.SettingrOK);
				else{
					sMsg = getResources().getString(R.string.SettingRetry);
					isInitSetting = false;
				}
				Thread.sleep(1000);	
			} else {
				sMsg = getResources().getString(R.string.SettingRetry);
				isInitSetting = false;
			}
			Message msg = new Message();
			msg.what = 14;
			msg.obj = String.valueOf(sMsg);
			handler.sendMessage(msg);						
		} catch (Exception e) {}
	}
	
	private void getDeviceInfo() 
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Starting from an empty string means a message is posted even when the read
				// throws; setAbout then finds no firmware field.
				String v = "";
				try {
					v = Util.getDeviceInfo(sDeviceIP);
				} catch (Exception e) {}
				Message msg = new Message();
				msg.what = 3;
				msg.obj = v;					
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	
	private void setAbout(String s)
	{
		String info = "";
		try {
			// The text is split on single spaces, and the fourth token is used only when there are
			// at least five. For example, "w0 w1 w2 w3 w4" gives "w3"; an empty string gives one
			// part, so info stays empty.
			String[] parts=s.split(" ");
			if(parts.length>4)
				info=parts[3];			
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			tvAbout.setText(getResources().getString(R.string.switch_about) + "\uff1aF/W:" + info + " ," + "App:V" + versionName);
		} catch (Exception e) {}
	}


	@Override
	protected void onResume() {
		super.onResume();		
		// Re-read on every resume before setStatus, so a value set through setIP lasts only until
		// the next resume.
		sDeviceIP = Util.getDefaultGateway(this);	    
		setStatus();		
	}

	@Override
	protected void onPause() {
		super.onPause();		
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public String getDeviceIP() {
		return sDeviceIP;
	}

	public void setIP(String ip) {
		sDeviceIP = ip;
	}

}
