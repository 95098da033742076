/*
 * Shows a device's live stream and its recorded clips, and lets the user play, seek, pause, lock
 * or unlock, download and record them. onResume starts the live GetVideoThread_HW and asks
 * connectToDevice for the file list; Msg01Handler case 12 turns the JSON reply into the unlocked
 * and locked lists. SetImageAsyncTask fetches the missing thumbnails and posts them back as case
 * 18. Picking a row stops all players through stopVideo and starts a VideoThread, which demuxes
 * the device's TS stream with FFmpeg, feeds video to the shared mDecoder and plays audio itself.
 * Worker threads report back by posting numbered messages to Msg01Handler, handler or
 * MsgHandlerDown on the UI thread.
 */
package com.jalviria.VacronGo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.coremedia.iso.boxes.Container;
import com.jalviria.VacronGo.util.FlatTabGroup;
import com.jalviria.VacronGo.util.GetTSFile;
import com.jalviria.VacronGo.util.H264toBitmap;
import com.jalviria.VacronGo.util.Util;
import com.jalviria.VacronGo.util.connectToDevice;
import com.jalviria.audio.G711UCodec;
import com.jalviria.audio.jni.nativefaacAudio;
import com.jalviria.audio.jni.nativefaadAudio;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.H264TrackImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.avutil;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.NALUnitType;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.json.JSONArray;
import org.json.JSONObject;

public class PlayBackVideoActivity extends Activity {

	/**
	 * Name of the private SharedPreferences file that remembers which recordings have been opened.
	 */
	private static final String PB_CLICKFILE_DATE = "DATE";
	/**
	 * Key under which that file keeps the opened recordings as one comma-separated string of
	 * names, each with "_P", "_LOCK" and ".ts" removed.
	 */
	private static final String FILE_DATE = "FILE_DATE";
	/**
	 * Values of selectTab. ON_LOCK shows child_video_OnLock (files without a lock marker) and LOCK
	 * shows child_video_Lock. They also drive initRBUI and MySimpleAdapter.getView.
	 */
	private static final int ON_LOCK = 0;
	private static final int LOCK = 1;
	/**
	 * Values of now_type. In live mode a tap on the video shows ll_tool_live and hide() hides it;
	 * in playback mode ll_tool is used instead.
	 */
	public static int NOW_TYPE_LIVE = 0;
	public static int NOW_TYPE_PB = 1;

	/**
	 * Pull-to-refresh state. The list's touch listener takes it on ACTION_DOWN and compares it on
	 * ACTION_UP.
	 */
	private float downRawY;
	private int indexTopItem;
	private int indexBottomItem;
	private int itemCount;
	int now_type = NOW_TYPE_LIVE; // 0:直播 1:回播
	private FlatTabGroup tabGroup;

	private LinearLayout ll_dataList;

	private ImageButton ibtnback;
	private ImageButton ibtnLockLive;
	Display display;
	private ImageButton ib_play;
	private RadioButton tabGroup_RB_OnLock;
	private RadioButton tabGroup_RB_Lock;

	private LinearLayout ll_tool;
	private LinearLayout ll_noWifiMsg;
	private LinearLayout ll_tool_live;

	private RelativeLayout rl_title;
	private ImageButton ibtn_Recode;
	private ImageButton ibtn_Lock;
	private ImageButton ibtn_Down;
	private ImageButton ibtnLock;
	private ImageView iv_pb_background;
	private SeekBar seekBar;

	private TextView tvProcessStatus;
	private TextView tvTotalTime;
	private TextView tvLive;
	private TextView tvRec;
	private ProgressBar progBar = null;
	private boolean isPlayEnd;
	private boolean isRequesting;
	private ArrayAdapter<String> listAdapter;
	private ListView lv_PBData;
	/**
	 * Channel passed to playVideo for the live stream.
	 */
	private int CurrCH = 0;
	private SurfaceHolder sfh;
	private GetVideoThread_HW getVideoThread = null;
	private PowerManager mPowerManager;
	private PowerManager.WakeLock mWakeLock;
	private Timer m_videoTimer = null;
	private boolean bIsRunning = false;
	GetPlayBackThread getPlayBackThread;
	GetTSFile getTSFile;
	String sDeviceIP = "";

	private ArrayList<RadioButton> listOfRadioButtons;
	/**
	 * Selects the list that the tab bar, the adapter, item clicks and thumbnail loading work on.
	 * Set it before a list is bound, because MySimpleAdapter reads its rows through it.
	 */
	private int selectTab = ON_LOCK;
	/**
	 * Rows for each tab. Each map holds FILE_NAME, FILE_SIZE and FILE_DURATION as strings,
	 * FURR_FOCUS, and the thumbnail Bitmap under iv_iVideo (null until fetched). Msg01Handler case
	 * 12 rebuilds both lists in place, so adapters built on them stay attached.
	 */
	ArrayList<HashMap<String, Object>> child_video_OnLock = new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String, Object>> child_video_Lock = new ArrayList<HashMap<String, Object>>();
	private SharedPreferences SP_FileClick;
	/**
	 * In-memory copy of the opened-names string. onResume loads it and setClickFileName appends to
	 * it.
	 */
	private String clickFileName = "";
	/**
	 * Length of the selected file in seconds, taken from the list's duration field; it is the seek
	 * bar's maximum. -1 means no file is selected.
	 */
	private int playFileDuration = -1;
	/**
	 * When true, the next file-list reply keeps playFileName and playFileSize; when false, that
	 * reply clears them. The reply handler sets it back to false.
	 */
	boolean isreset = false;
	SetImageAsyncTask setImageAsyncTask = null;
	/**
	 * Percentage dialog of downloadFile. MsgHandlerDown updates it and closes it.
	 */
	ProgressDialog progressDialog = null;
	/**
	 * Cleared by the download dialog's Cancel button. VideoDownThread checks it between its steps.
	 */
	private boolean runningDown = false;
	/**
	 * Size string of the selected file, parsed to int and passed to the main-stream download.
	 */
	private int playFileSize = -1;
	private SurfaceView sfv_Video_pb = null;
	MySimpleAdapter adapter = null;
	/**
	 * Range-playback parameters. onResume copies them from PlayBackActivity's first record, and
	 * playBack hands them to GetPlayBackThread.
	 */
	private String playBack_StartTime = "";
	private String playBack_EndTime = "";
	private String playBack_Channel = "";
	private String playBack_IPAddress = "";
	private String Stream_Port = "";
	private String Account = "";
	private String Password = "";
	private String currPlayTime = "";
	private String recID = "";
	/**
	 * Hardware decoder shared by the live, range and file players. Whoever creates or releases it
	 * sets this field, so each player stops the previous one (stopVideo, playPB) before it starts.
	 */
	private MediaDecoder mDecoder = null;
	private String btnStatus = "P"; // 播放-P 暫停 -S
	private String playType = "Start";
	private boolean isSetPlay = false;
	private TimerTask mShowRecTextTask = null;
	private Timer mShowRecTextTimer = null;
	/**
	 * Orientation last handled by configurationChanged, so each layout switch runs only once per
	 * real change.
	 */
	private boolean isPort = true;
	boolean isLandscapeMode = false;
	/**
	 * Receives the hide messages from CountTimeThread.
	 */
	MyHandler mHandler = new MyHandler(this);
	ProgressBar pbar;
	private boolean isRecode = false;
	/**
	 * List fetcher started by getDFileName. MsgHandlerDown drops the reference when a download
	 * ends.
	 */
	private connectToDevice conTD = null;
	/**
	 * File chosen in the list, ".ts" included; empty when nothing is selected. It gates the
	 * playback toolbar, the play button, the seek bar, and the lock and download actions.
	 */
	private String playFileName = "";
	/**
	 * File player started by playPB; null when no file is playing.
	 */
	VideoThread videoThread = null;
	private boolean running = false;
	/**
	 * Spinner that MsgHandlerDown case 4 shows after the transfer, while the file is converted.
	 */
	ProgressDialog progdialog = null;
	/**
	 * Scratch outputs in the app's temporary folder. Both are deleted in onResume, onPause, by the
	 * back-to-live button and at the start of each download.
	 */
	private String dstH264FileName = "";
	private String dstMP4FileName = "";
	private AlertDialog.Builder builder = null;
	/**
	 * Labels of the download dialog, main stream first. The click handler compares the picked
	 * label with the main-stream string.
	 */
	private String[] addStreamMenu = new String[2];
	String lockFileName = "";
	/**
	 * Set while the list reloads after a lock change; the list reply and onResume clear it.
	 */
	boolean isLockReload = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playback_video);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		sfv_Video_pb = (SurfaceView) findViewById(R.id.sfv_video_pb);
		lv_PBData = (ListView) findViewById(R.id.lv_pb_data);
		rl_title = (RelativeLayout) findViewById(R.id.rl_title);
		ll_dataList = (LinearLayout) findViewById(R.id.ll_datalist);
		ll_tool = (LinearLayout) findViewById(R.id.ll_tool);
		ib_play = (ImageButton) findViewById(R.id.ibtnAction);
		seekBar = (SeekBar) findViewById(R.id.seekBar1);
		tvProcessStatus = (TextView) findViewById(R.id.tvProcessStatus);
		tvTotalTime = (TextView) findViewById(R.id.tvTotalTime);
		tvRec = (TextView) findViewById(R.id.textRec);
		progBar = (ProgressBar) findViewById(R.id.progressBar);
		ibtn_Recode = (ImageButton) findViewById(R.id.ibtn_record_pb);
		ibtn_Lock = (ImageButton) findViewById(R.id.ibtn_lock_pb);
		ibtn_Down = (ImageButton) findViewById(R.id.ibtnDown);
		iv_pb_background = (ImageView) findViewById(R.id.iv_pb_background);
		ibtnLock = (ImageButton) findViewById(R.id.ibtnlock);
		tabGroup = (FlatTabGroup) findViewById(R.id.tabGroup);
		
		ll_noWifiMsg = (LinearLayout) findViewById(R.id.ll_noWifiMsg);
		ll_tool_live = (LinearLayout) findViewById(R.id.ll_tool_live);
		ibtnLockLive = (ImageButton) findViewById(R.id.ibtnlock_live);
		tvLive = (TextView) findViewById(R.id.tvLive);
		ibtnback = (ImageButton) findViewById(R.id.ibtnback);

		sfh = sfv_Video_pb.getHolder();
		// init must run before setListener: setGroup, called from init, assigns the two tab
		// buttons that setListener wires. The countdown thread starts last; the video touch
		// listener and the seek bar reset it.
		init();
		setListener();
		startCountTimeThread();

	}

	/**
	 * Adds the centred pbar spinner directly to the window's content frame so it floats above the
	 * layout. It marks list loading, lock requests and live-event saves.
	 */
	private void createProgressBar(Activity activity) {
	    FrameLayout rootFrameLayout = (FrameLayout) findViewById(android.R.id.content);
	    FrameLayout.LayoutParams layoutParams
	            = new FrameLayout.LayoutParams(
	            FrameLayout.LayoutParams.WRAP_CONTENT,
	            FrameLayout.LayoutParams.WRAP_CONTENT);
	    layoutParams.gravity = Gravity.CENTER;
	    pbar = new ProgressBar(activity);
	    pbar.setLayoutParams(layoutParams);
	    pbar.setVisibility(View.VISIBLE);
	    rootFrameLayout.addView(pbar);
	}
	
	/**
	 * Starts connectToDevice with Msg01Handler to fetch the recording list; the handler's case 12
	 * parses a reply. Errors while starting are only logged.
	 */
	private void getDFileName(){
		try{
			conTD = new connectToDevice(Msg01Handler, this, 0);
			conTD.start();
		} catch (Exception e) {
			Log.d("TAG", "getDFileName err");
		}
	}
	
	/**
	 * Reloads the list but keeps the current selection, because isreset stays true until the reply
	 * arrives.
	 */
	public void reGetDFileName(){
		pbar.setVisibility(View.VISIBLE);
		isreset = true;
		getDFileName();
	}
	
	/**
	 * Must be called on rotation: it does not override onConfigurationChanged but calls the
	 * superclass version itself. The isPort flag makes it act only on an actual change, so
	 * repeated calls with the same orientation do nothing. Landscape hides the list and the
	 * Table_Flow bars so the video gets the screen; portrait brings them back.
	 */
	public void configurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			//原本是橫向，轉成直向
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			//隱藏標題
			if(!isPort){
				isPort = true;
				isLandscapeMode = false;
				rl_title.setVisibility(View.GONE);
				ll_dataList.setVisibility(View.VISIBLE);
				Table_Flow.ll_tabbtn.setVisibility(View.VISIBLE);
				Table_Flow.ll_title.setVisibility(View.VISIBLE);
			}
			
		}else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			//轉換方向
			
			if(isPort){
				isPort = false;
				isLandscapeMode = true;
				rl_title.setVisibility(View.GONE);
				ll_dataList.setVisibility(View.GONE);
				Table_Flow.ll_tabbtn.setVisibility(View.GONE);
				Table_Flow.ll_title.setVisibility(View.GONE);
				
				Log.i("2MobileView", "PORT -> LAND");
			}
		}	
	}
	
	/**
	 * Starts in the stopped state: placeholder image shown, button on the play icon, btnStatus
	 * "S". Both scratch paths share the folder from Util.getExternalStorageTmpPath. The wake lock
	 * is only created here.
	 */
	private void init(){
		iv_pb_background.setVisibility(View.VISIBLE);
		isSetPlay = false;
		btnStatus = "S";
		ib_play.setImageDrawable(getResources().getDrawable(
				R.drawable.playback_play));
		
		dstH264FileName = Util.getExternalStorageTmpPath(this, System.getenv("EXTERNAL_STORAGE")) + Util.DIR_SEPORATOR + "VacronGo_tmp.h264";
		dstMP4FileName = Util.getExternalStorageTmpPath(this, System.getenv("EXTERNAL_STORAGE")) + Util.DIR_SEPORATOR + "VacronGo_tmp.mp4";
		
		mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
		mWakeLock = mPowerManager.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "BackLight");

		createProgressBar(this);
		
		addStreamMenu[0] = getResources().getString(R.string.File_download_Stream_b);
		addStreamMenu[1] = getResources().getString(R.string.File_download_Stream_s);
		setGroup();
	}

	/**
	 * Returns the stored opened-names string. It returns an empty string when the preferences are
	 * not loaded yet (SP_FileClick is set in onResume) or when reading fails.
	 */
	private String getFileName(){
		String fileName = "";
		try{
			fileName = SP_FileClick.getString(FILE_DATE, "");
		}catch (Exception e) {}
		return fileName;
	}
	
	/**
	 * Marks a recording as opened. The suffixes are removed so a file and its locked copy share
	 * one entry; for example "0012_LOCK.ts" is stored as "0012". The test is a substring search
	 * over the whole string, so a name already contained in it is not added again. Changes are
	 * written back at once with commit.
	 */
	private void setClickFileName(String name){
		try{
			name = name.replace("_P", "");
			name = name.replace("_LOCK", "");
			name = name.replace(".ts", "");
			if(clickFileName.indexOf(name) < 0){
				if(clickFileName.equalsIgnoreCase("")){
					clickFileName = name;
				}else{
					clickFileName += "," + name;
				}
				SP_FileClick.edit().putString(FILE_DATE, clickFileName).commit();
			}
		}catch (Exception e) {
			Log.d("TAG", "setClickFileName err");
		}
	}
	
	/**
	 * Uses the same normalization and substring test as setClickFileName, so it is true for a
	 * recording opened in either its locked or unlocked form.
	 */
	private boolean isClicked(String name){
		name = name.replace("_P", "");
		name = name.replace("_LOCK", "");
		name = name.replace(".ts", "");
		return clickFileName.indexOf(name) >= 0;
	}
	
	/**
	 * Prunes the stored names to recordings still on the device: a stored name survives when it
	 * occurs inside any current file name. For example, stored "0001,0002" with files "0001_P.ts"
	 * and "0003.ts" saves "0001". Only the preference is rewritten; clickFileName keeps its value
	 * until onResume reloads it. Returns false only when something throws.
	 */
	private boolean Updated(String[] names) {
		boolean isOK = false;
		try{
			String clickFileNames = "";
			String[] mNames = getFileName().split(",");
			for (int i = 0; i < mNames.length; i++) {
				for(int j = 0; j < names.length; j++){
					if(names[j].indexOf(mNames[i]) >= 0){
						if(clickFileNames.equals("")){
							clickFileNames = mNames[i];
						}else{
							clickFileNames += "," + mNames[i];
						}
						break;
					}
				}
			}
			SP_FileClick.edit().putString(FILE_DATE, clickFileNames).commit();
			isOK = true;
		}catch (Exception e) {}
		return isOK;
	}
	
	/**
	 * Re-applies the checked state and colours for the current selectTab after a resume, without
	 * rebinding the list.
	 */
	private void initRBUI() {
		switch (selectTab) {
		case ON_LOCK:
			selectTab = ON_LOCK;
			tabGroup_RB_OnLock.setChecked(true);
			tabGroup_RB_Lock.setChecked(false);
			tabGroup_RB_OnLock.setTextColor(Color.WHITE);
			tabGroup_RB_Lock.setTextColor(Color.parseColor("#00546b"));
			break;
		case LOCK:
			selectTab = LOCK;
			tabGroup_RB_OnLock.setChecked(false);
			tabGroup_RB_Lock.setChecked(true);
			tabGroup_RB_OnLock.setTextColor(Color.parseColor("#00546b"));
			tabGroup_RB_Lock.setTextColor(Color.WHITE);
			break;
		}
	}
	
	private String tabLockTitle = "";
	/**
	 * Expects the FlatTabGroup to hold exactly two buttons, unlocked first. The locked tab's label
	 * gets a count " (nn/25)", where 25 is the limit the lock buttons enforce. The span starts one
	 * character after the title, so the space stays at normal size and the bracketed count is
	 * drawn at 17 dip.
	 */
	private void setGroup() {
		try {
			if (tabGroup.getChildCount() == 2) {
				listOfRadioButtons = tabGroup.getadioBtn();
				tabGroup_RB_OnLock = listOfRadioButtons.get(0);
				tabGroup_RB_Lock = listOfRadioButtons.get(1);
				tabLockTitle = tabGroup_RB_Lock.getText().toString();
				SpannableString ss1 = new SpannableString(tabLockTitle + " (00/25)"); // 里面的文字自己可以定义
				ss1.setSpan(new AbsoluteSizeSpan(17, true), tabLockTitle.length() + 1, ss1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				tabGroup_RB_Lock.setText(ss1);
			}
		} catch (Exception e) {}
	}

	/**
	 * Acts only when the tab really changes. The running thumbnail task is cancelled first, since
	 * it walks the list of the tab that was showing; then a new task starts for the list just
	 * bound.
	 */
	private OnClickListener RB_OnLock_OnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (selectTab != ON_LOCK) {
				if(setImageAsyncTask != null)
				{
					setImageAsyncTask.cancel(true);
					Log.d("TAG", "setImageAsyncTask onResume ");
				}
				setRB_OnLock_Data();
				setImageAsyncTask = (SetImageAsyncTask) new SetImageAsyncTask()
						.execute();
			}
		}
	};

	/**
	 * Sets selectTab before updateLVDate, because the adapter's getView picks its rows by
	 * selectTab.
	 */
	private void setRB_OnLock_Data() {
		selectTab = ON_LOCK;
		tabGroup_RB_OnLock.setChecked(true);
		tabGroup_RB_Lock.setChecked(false);
		tabGroup_RB_OnLock.setTextColor(Color.WHITE);
		tabGroup_RB_Lock.setTextColor(Color.parseColor("#00546b"));
		updateLVDate(child_video_OnLock);
	}

	private OnClickListener RB_Lock_OnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (selectTab != LOCK) {
				if(setImageAsyncTask != null)
				{
					setImageAsyncTask.cancel(true);
					Log.d("TAG", "setImageAsyncTask onResume ");
				}
				setRB_Lock_Data();
				setImageAsyncTask = (SetImageAsyncTask) new SetImageAsyncTask()
						.execute();
			}
		}
	};

	/**
	 * Builds a fresh adapter for the given list. The from/to arrays satisfy SimpleAdapter's
	 * constructor, but MySimpleAdapter.getView fills the rows itself.
	 */
	private void updateLVDate(ArrayList<HashMap<String, Object>> child){
		try{
			String[] from = new String[] { "sData", "iv_image", "iv_iVideo"};
			int[] to = new int[] { R.id.tv_data, R.id.iv_icon, R.id.iv_iVideo };
			adapter = new MySimpleAdapter(
					PlayBackVideoActivity.this.getBaseContext(), child, // 資料來源
					R.layout.device_list_child, from, to);
			
			
			lv_PBData.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}catch(Exception e){}
		
	}
	
	private void setRB_Lock_Data() {
		selectTab = LOCK;
		tabGroup_RB_OnLock.setChecked(false);
		tabGroup_RB_Lock.setChecked(true);
		tabGroup_RB_OnLock.setTextColor(Color.parseColor("#00546b"));
		tabGroup_RB_Lock.setTextColor(Color.WHITE);
		updateLVDate(child_video_Lock);
	}

	private void setListener() {
		ibtnLockLive.setOnClickListener(iBtn_LockLiveOnClickListener);
		ibtnback.setOnClickListener(iBtn_BackLiveOnClickListener);
		tabGroup_RB_OnLock.setOnClickListener(RB_OnLock_OnClickListener);
		tabGroup_RB_Lock.setOnClickListener(RB_Lock_OnClickListener);
		lv_PBData.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (lv_PBData.getLastVisiblePosition() < lv_PBData.getCount() - 1) {
					Log.d("TAa", "到了最底部～～～～" + scrollState);
				}
			}

			// Restyles every visible row while scrolling. All rows are reset, the playing file is
			// highlighted by comparing its name without ".ts", and the "new" marker is hidden for
			// rows already opened.
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				for (int i = 0; i < visibleItemCount; i++) {
					 View itemView = lv_PBData.getChildAt(i);  
					 if (itemView != null) {
						ViewHolder holder = (ViewHolder) itemView.getTag();
						holder.ll_background.setBackgroundResource(R.color.moto_color_no);	
						holder.isClicked.setVisibility(View.VISIBLE);
						if(holder.sData.getText().equals(playFileName.replaceFirst(".ts", ""))){
							holder.ll_background.setBackgroundResource(R.color.moto_click_color);
						}
						if(isClicked(holder.sData.getText().toString())){
							holder.isClicked.setVisibility(View.INVISIBLE);
						}
					 }
				}
			}
		});
		// Pull to refresh. Returning false lets the list keep scrolling normally.
		lv_PBData.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						downRawY = event.getRawY();
						indexTopItem = lv_PBData.getFirstVisiblePosition();
						indexBottomItem = lv_PBData.getLastVisiblePosition();
						itemCount = lv_PBData.getAdapter().getCount();
						break;
					case MotionEvent.ACTION_UP:
						float upRawY = event.getRawY();
						float distanceUPY = upRawY - downRawY;
						// The condition reduces to this: the first row was visible when the finger
						// went down, and the finger moved down more than a quarter of the list's
						// height. With an 800-pixel list that is a drag of more than 200 pixels;
						// the list is then reloaded with the selection kept.
						if ((indexTopItem == 0 || indexBottomItem == itemCount - 1) && (indexTopItem == 0 && distanceUPY > lv_PBData.getHeight()/4)) {
							pbar.setVisibility(View.VISIBLE);
							if(setImageAsyncTask != null)
							{
								setImageAsyncTask.cancel(true);
								Log.d("TAG", "setImageAsyncTask onResume ");
							}
							isreset = true;
							getDFileName();
						}
						break;
					default:
						break;
				}
				return false;
			}
		});
		// Switches to playback mode and stops the live stream and any other player before starting
		// the chosen file from second 0.
		lv_PBData.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				tvLive.setVisibility(View.GONE);
				ll_tool_live.setVisibility(View.GONE);
				now_type = NOW_TYPE_PB;
				stopVideo(true);
				try {
					HashMap<String, Object> selectedItem = null;
					if (selectTab == LOCK) {
						selectedItem = child_video_Lock.get(position);
					} else {
						selectedItem = child_video_OnLock.get(position);
					}
					isPlayEnd = false;
					playFileName = (String) selectedItem.get("FILE_NAME");
					String sSize = (String) selectedItem.get("FILE_SIZE");
					String sDuration = (String) selectedItem.get("FILE_DURATION");
					playFileSize = Integer.parseInt(sSize);
					// The "<= 0" test treats a name with no marker, or with a marker at its very
					// start, as unlocked. The lock button uses the same test to choose lockType.
					if(playFileName.indexOf("_P") <= 0 && playFileName.indexOf("_LOCK") <= 0){
						ibtnLock.setImageResource(R.drawable.pb_unlock_up);
					}else{
						ibtnLock.setImageResource(R.drawable.pb_lock_up);
					}
					setClickFileName(playFileName);
					
					// The seek bar counts seconds, so its maximum is the file's duration; message
					// 19 moves it while VideoThread plays.
					playFileDuration = Integer.valueOf(sDuration);
					seekBar.setMax(playFileDuration);

					seekBar.setProgress(0);
					setTotalTime2(0, playFileDuration);
					playPB(playFileName, false, 0, playFileDuration);
					ib_play.setImageDrawable(getResources().getDrawable(
							R.drawable.playback_stop));
					// Highlights the tapped row and clears the other visible rows. getChildAt
					// needs the position relative to the first visible row.
					int first = lv_PBData.getFirstVisiblePosition();
					
					View view0 = lv_PBData.getChildAt(position - first);
					ViewHolder holder = (ViewHolder) view0.getTag();
					holder.ll_background.setBackgroundResource(R.color.moto_click_color);
					holder.isClicked.setVisibility(View.INVISIBLE);
					for (int i = 0; i < lv_PBData.getChildCount(); i++) {
						if (i + first != position) {
							View itemView = lv_PBData.getChildAt(i);  
							 if (itemView != null) {
								ViewHolder holder0 = (ViewHolder) itemView.getTag();
								holder0.ll_background.scrollTo(0, 0);
								holder0.ll_background.setBackgroundResource(R.color.moto_color_no);
							 }
						}

					}
				} catch (Exception e) {
				} 
				Log.d("TAG", "position = " + position);
			}

		});
		
		// Any touch restarts the hide countdown. A press shows the toolbar for the current mode;
		// the playback toolbar appears only when a file is selected. Returning true consumes the
		// event.
		sfv_Video_pb.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				countTimeThread.reset();
				if (event.getAction() == MotionEvent.ACTION_DOWN
						&& now_type == NOW_TYPE_LIVE) {
					boolean isVisible = ll_tool_live.getVisibility() == View.VISIBLE;
					if (!isVisible) {
						ll_tool_live.setVisibility(View.VISIBLE);

					}
				} else {
					if (event.getAction() == MotionEvent.ACTION_DOWN
							&& playFileName != null && !playFileName.equals("") && now_type == NOW_TYPE_PB) {
						boolean isVisible = ll_tool.getVisibility() == View.VISIBLE;
						if (!isVisible) {
							ll_tool.setVisibility(View.VISIBLE);
						}
					}
				}
				return true;
			}
		});
		// Three cases. After the file ended, it restarts from 0. While a VideoThread exists, it
		// toggles pause and swaps the icon (stop icon while playing). With no thread but a
		// selected file, it starts playing.
		ib_play.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try{
					if(videoThread != null){
						if(isPlayEnd){
							isPlayEnd = false;
							ib_play.setImageDrawable(getResources().getDrawable(
									R.drawable.playback_stop));
							seekBar.setProgress(0);
							setTotalTime2(0,playFileDuration);
							playPB(playFileName, false, 0, playFileDuration);
						}else{
							boolean isP = videoThread.getPause();
							videoThread.setPause(!isP);
							Log.i("TAG", "sfv_Video_pb.setOnTouchListener:" + !isP);
							if(isP){
								ib_play.setImageDrawable(getResources().getDrawable(
										R.drawable.playback_stop));
							}else{
								ib_play.setImageDrawable(getResources().getDrawable(
										R.drawable.playback_play));
							}
						}
					}else if(playFileName != null && playFileName != ""){
						playPB(playFileName, false, 0, playFileDuration);
						ib_play.setImageDrawable(getResources().getDrawable(
								R.drawable.playback_stop));
					}
				}catch (Exception e) {}
			}
		});
		
		// Seeking stops the player when the drag starts and starts a new VideoThread at the chosen
		// second when it ends.
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				 if(playFileName != null && playFileName != ""){
					 isPlayEnd = false;
					 ib_play.setImageDrawable(getResources().getDrawable(
								R.drawable.playback_stop));
					 // The progress is in seconds and becomes VideoThread's startsec; for example,
					 // releasing at 95 in a 180-second file requests seconds 95 to 180.
					 playPB(playFileName, true, seekBar.getProgress(), playFileDuration);
				 }
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// false keeps the last frame visible instead of the placeholder.
				stopVideo(false);
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser){
					countTimeThread.reset();
				}
				// Also runs for programmatic updates, so message 19 keeps the "mm:ss/mm:ss" label
				// in step with playback.
				setTotalTime2(progress, playFileDuration);
			}
		});
		ibtn_Recode.setOnClickListener(iBtn_RecordOnClickListener);
		ibtn_Lock.setOnClickListener(iBtn_LockOnClickListener);
		ibtn_Lock.setOnTouchListener(iBtnTouchListenerfocolor_Lock);
		ibtn_Down.setOnClickListener(iBtn_DownOnClickListener);
		ibtn_Down.setOnTouchListener(iBtnTouchListenerfocolor_Down);
		// Toggles the lock of the selected file on the device. Locking an unlocked file is refused
		// once 25 files are locked; unlocking is always allowed.
		ibtnLock.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 if(playFileName != null && !playFileName.equals("")){
					 if(playFileName.indexOf("_P") >= 0 || playFileName.indexOf("_LOCK") >= 0){
					 }else{
						 if(child_video_Lock.size() >= 25){
							 new AlertDialog.Builder(PlayBackVideoActivity.this)
							  .setTitle(getResources().getString(
								R.string.Alert_Title_Msg)).setMessage(
										getResources().getString(R.string.overLock))
							  .setPositiveButton(getResources().getString(
								R.string.confirm), null).show();
							 return;
						 }
					 }
					 stopVideo(true);
					 progBar.setVisibility(View.GONE);
					 pbar.setVisibility(View.VISIBLE);
					 // 1 asks the device to lock, 0 to unlock.
					 final int lockType = (playFileName.indexOf("_P") <= 0 && playFileName.indexOf("_LOCK") <= 0) ? 1 : 0;
						// The request runs off the UI thread. After a one-second pause the outcome
						// goes to Msg01Handler case 17, which reloads the list and shows sMsg.
						new Thread(new Runnable()
						{
							  public void run()
							  {
								  Map<String, Object> map = new HashMap<String, Object>();
								try {
										String sMsg, isOK = "N";
										boolean isSet = Util.setLock(Util.getDefaultGateway(getApplicationContext()), playFileName, lockType);
										if(isSet)
										{
											if(lockType == 1)
												sMsg = getResources().getString(
														R.string.lock_OK);
											else
												sMsg = getResources().getString(
														R.string.unlock_OK);
										}
										else
										{
											isOK = "N";
											if(lockType == 1)
												sMsg = getResources().getString(
														R.string.lock_NG);
											else
												sMsg = getResources().getString(
														R.string.unlock_NG);
										}
										Thread.sleep(1000);
										map.put("MSG", sMsg);
										map.put("ISOK", isOK);
										map.put("LOCK_TYPE", lockType);
								} catch (Exception e) {}
								Message msg = new Message();
								msg.what = 17;
								msg.obj = map;
								Msg01Handler.sendMessage(msg);
							  }
						  }).start();
						 
				 }
			}
		});
	}

	/**
	 * Fetches thumbnails for the list of the tab chosen when it starts, one H264toBitmap per row
	 * that has no Bitmap. Each result is posted as message 18 and stored by the handler, so later
	 * runs skip rows already filled. isCancelled is checked before each row, so cancel(true) stops
	 * it between rows.
	 */
	private class SetImageAsyncTask extends AsyncTask<Void, Void, Void> {

		public SetImageAsyncTask() {

		}

		@Override
		protected Void doInBackground(Void... params) {
			try{
				if (selectTab == ON_LOCK) {
					for (int i = 0; i < child_video_OnLock.size(); i++) {
						if (isCancelled()) {
							Log.d("TAG", "setImageAsyncTask isCancelled");
							break;
						}
	
						HashMap<String, Object> tmp = child_video_OnLock.get(i);
						String fileName = (String) tmp.get("FILE_NAME");
						Bitmap bitmap = (Bitmap) tmp.get("iv_iVideo");
						if (bitmap == null) {
							setImage_Video(fileName, i);
						}
					}
				} else {
					for (int i = 0; i < child_video_Lock.size(); i++) {
						if (isCancelled()) {
							Log.d("TAG", "setImageAsyncTask isCancelled");
							break;
						}
						HashMap<String, Object> tmp = child_video_Lock.get(i);
						String fileName = (String) tmp.get("FILE_NAME");
						Bitmap bitmap = (Bitmap) tmp.get("iv_iVideo");
						if (bitmap == null) {
							setImage_Video(fileName, i);
						}
					}
				}
				Log.d("TAG", "setImageAsyncTask end");
			}catch(Exception e){}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}

	}

	/**
	 * Toggles recording of the range stream run by GetPlayBackThread. startRecord and stopRecord
	 * keep isRecode and the REC label in step.
	 */
	private OnClickListener iBtn_RecordOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			if (isRecode) {
				ibtn_Recode.setImageResource(R.drawable.live_record);
				stopRecord();
			} else {
				ibtn_Recode.setImageResource(R.drawable.live_record_recording);
				startRecord();
			}
		}
	};

	private OnClickListener iBtn_LockOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
		}
	};
	
	/**
	 * Offers two download qualities for the selected file. The main stream passes the file's own
	 * size. The sub stream passes the fixed value 3500000, which VideoDownThread scales by the
	 * device's recording length.
	 */
	private OnClickListener iBtn_DownOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (playFileName != null && !playFileName.equals("")) {
				builder = new AlertDialog.Builder(PlayBackVideoActivity.this);
				builder.setTitle(getResources().getString(R.string.File_download_Resolution));
				builder.setItems(addStreamMenu, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if(addStreamMenu[item].equals(getResources().getString(R.string.File_download_Stream_b))){
							downloadFile(playFileName, true, playFileSize);
						}else{
							downloadFile(playFileName, false, 3500000);
						}
					}
				});
				builder.create();
				builder.show();
			}
		}
	};

	/**
	 * Swaps the pressed and released images; returning false lets the click listener still run.
	 */
	private OnTouchListener iBtnTouchListenerfocolor_Lock = new OnTouchListener() {

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) { // 按下
				ibtn_Lock.setImageResource(R.drawable.autolock_dow);
				Log.i("log", "action_down");
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				ibtn_Lock.setImageResource(R.drawable.autolock_up);
				Log.i("log", "action_up");
			}
			return false;
		}
	};
	private OnTouchListener iBtnTouchListenerfocolor_Down = new OnTouchListener() {

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) { // 按下
				Log.i("log", "action_down");
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				Log.i("log", "action_up");
			}
			return false;
		}
	};

	/**
	 * Order matters here. The preferences must be loaded before getFileName reads them, and the
	 * old thumbnail task is cancelled before the list is requested again. isreset is true so the
	 * reply does not clear a selection, and the live stream starts before the list arrives.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		sDeviceIP = Util.getDefaultGateway(this);
		SP_FileClick = getSharedPreferences(PB_CLICKFILE_DATE, Context.MODE_PRIVATE);
		clickFileName = getFileName();
		isreset = true;
		isLockReload = false;
		sfv_Video_pb.setVisibility(View.VISIBLE);
		isPlayEnd = false;
		this.pbar.setVisibility(View.VISIBLE);
		if(setImageAsyncTask != null)
		{
			setImageAsyncTask.cancel(true);
			Log.d("TAG", "setImageAsyncTask onResume ");
		}
		initRBUI();
		now_type = NOW_TYPE_LIVE;
		playVideo(CurrCH);
		tvLive.setVisibility(View.VISIBLE);
		getDFileName();
		try{
			File f1 = new File(dstH264FileName);
			f1.delete();
			
			File f2 = new File(dstMP4FileName);
			f2.delete();
		}catch (Exception e) {}
		// As PlayBackActivity's video tab it plays the range of the first recording the query found.
		if (getParent() instanceof PlayBackActivity && PlayBackActivity.playBackDataList.size() > 0) {
			HashMap<String, Object> rec = PlayBackActivity.playBackDataList.get(0);
			playBack_StartTime = (String) rec.get("STARTTIME");
			playBack_EndTime = (String) rec.get("ENDTIME");
			playBack_Channel = (String) rec.get("CHANNEL");
			playBack_IPAddress = (String) rec.get("IPADDRESS");
			Stream_Port = (String) rec.get("STREAMPORT");
			Account = (String) rec.get("ACCOUNT");
			Password = (String) rec.get("PASSWORD");
			recID = (String) rec.get("ID");
			playBack();
		}
	}

	/**
	 * Tears down what onResume started: selection cleared, toolbars hidden, all players stopped,
	 * wake lock released if held, scratch files deleted, surface hidden and the thumbnail task
	 * cancelled.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		playFileName = "";
		playFileSize = -1;
		ll_tool.setVisibility(View.GONE);
		ll_tool_live.setVisibility(View.GONE);
		try {
			stopVideo(true);
			progBar.setVisibility(View.GONE);
			if (mWakeLock.isHeld())		mWakeLock.release();
		} catch (Exception e0) {}
		
		try{
			File f1 = new File(dstH264FileName);
			f1.delete();
			
			File f2 = new File(dstMP4FileName);
			f2.delete();
		}catch (Exception e) {}
		sfv_Video_pb.setVisibility(View.GONE);
		iv_pb_background.setVisibility(View.VISIBLE);
		if(setImageAsyncTask != null)
		{
			setImageAsyncTask.cancel(true);
			Log.d("TAG", "setImageAsyncTask onStop ");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Fills the video surface with black.
	 */
	private void clearDraw() {
		Canvas canvas = sfh.lockCanvas(null);
		canvas.drawColor(Color.BLACK);
		sfh.unlockCanvasAndPost(canvas);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		countTimeThread.interrupt();
	}

	/**
	 * Saves an event on the live stream through settingEven on a worker thread. It is refused when
	 * 25 files are already locked, the same limit the playback lock button uses.
	 */
	private OnClickListener iBtn_LockLiveOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			if(child_video_Lock.size() >= 25){
				new AlertDialog.Builder(
						PlayBackVideoActivity.this)
						.setTitle(getResources().getString(
								R.string.Alert_Title_Msg)).setMessage(
								getResources().getString(R.string.overLock))
						.setPositiveButton(getResources().getString(
								R.string.confirm), null).show();
			} else{
				pbar.setVisibility(View.VISIBLE);
				new Thread(new Runnable()
				  {
					  public void run()
					  {
						  settingEven();
					  }
				  }).start();
			}
		}
	};

	/**
	 * Leaves playback with the same teardown as onPause, then returns to live mode and restarts
	 * the live stream on CurrCH. Unlike onPause, it keeps playFileName.
	 */
	private OnClickListener iBtn_BackLiveOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				ll_tool.setVisibility(View.GONE);
				ll_tool_live.setVisibility(View.GONE);
			try {
				stopVideo(true);
				progBar.setVisibility(View.GONE);
				if (mWakeLock.isHeld())		mWakeLock.release();
			} catch (Exception e) {}
			try{
				File f1 = new File(dstH264FileName);
				f1.delete();
				
				File f2 = new File(dstMP4FileName);
				f2.delete();
			}catch (Exception e) {}
			
				sfv_Video_pb.setVisibility(View.GONE);
				iv_pb_background.setVisibility(View.VISIBLE);
				sfv_Video_pb.setVisibility(View.VISIBLE);
				now_type = NOW_TYPE_LIVE;
				playVideo(CurrCH);
				tvLive.setVisibility(View.VISIBLE);
			}catch (Exception e) {
				Log.d("TAG", "iBtn_BackLiveOnClickListener err");
			}
		}

	};

	/**
	 * Same as the two-argument version, but it also passes the target ImageView under "v" and no
	 * file name.
	 */
	private void setImage_Video(String fileName, ImageView iVideo,
			int position) {
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			H264toBitmap h264toBitmap = new H264toBitmap(
					Util.getDefaultGateway(getApplicationContext()), fileName);
			Bitmap bitmap = h264toBitmap.getBitmap();
			if (bitmap != null) {
				map.put("v", iVideo);
				map.put("b", bitmap);
				map.put("p", position);
			}
			Message msg = new Message();
			msg.what = 18;
			msg.obj = map;
			Msg01Handler.sendMessage(msg);
		} catch (Exception e) {}
	}

	/**
	 * Gets a frame of the named recording from the device through H264toBitmap and posts message
	 * 18 with the Bitmap, the row position and the file name. The name lets the handler check that
	 * the row still holds this file, since the list may be rebuilt meanwhile. Without a Bitmap the
	 * map is empty and the row is left as it is.
	 */
	private void setImage_Video(String fileName, int position) {
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			H264toBitmap h264toBitmap = new H264toBitmap(
					Util.getDefaultGateway(getApplicationContext()), fileName);
			Bitmap bitmap = h264toBitmap.getBitmap();
			if (bitmap != null) {
				map.put("b", bitmap);
				map.put("p", position);
				map.put("n", fileName);
			}
			Message msg = new Message();
			msg.what = 18;
			msg.obj = map;
			Msg01Handler.sendMessage(msg);
		} catch (Exception e) {}
	}

	/**
	 * Plays a time range through GetPlayBackThread using the playBack_ fields set in onResume. It
	 * resumes from currPlayTime when message 2 saved one, otherwise from the start time. A thread
	 * starts only when none is running and the channel is not negative; an empty account falls
	 * back to Util.DEVICE_ACCOUNT.
	 */
	public void playBack() {
		try {
			progBar.setVisibility(View.VISIBLE);
			stopVideo(false);
			// Gives the stopped threads time to let go of the decoder before a new one is made.
			Thread.sleep(200);
			if (mDecoder == null)
				mDecoder = new MediaDecoder(sfv_Video_pb.getHolder(), this, sfv_Video_pb.getWidth(), sfv_Video_pb.getHeight());
			if (getPlayBackThread == null && Integer.valueOf(playBack_Channel).intValue() >= 0) {
				getPlayBackThread = new GetPlayBackThread(this,
						playBack_IPAddress, Stream_Port,
						Account == null || Account.equals("") ? Util.DEVICE_ACCOUNT
								: Account, Password == null ? "" : Password,
						playBack_Channel,
						currPlayTime.equals("") ? playBack_StartTime
								: currPlayTime, playBack_EndTime, Msg01Handler,
						playBack_StartTime, mDecoder, recID);
				getPlayBackThread.start();
			}
		} catch (InterruptedException e) {
			stopVideo(true);
			Log.d("TAG", "playBack err");
		}
	}

	/**
	 * Stops the live stream and every playback thread, then releases the shared decoder; the 100
	 * ms pause lets those threads leave their decode calls first. true also shows the placeholder
	 * image over the video.
	 */
	public void stopVideo(boolean isSetVideoBG) {
		if (isSetVideoBG)
			iv_pb_background.setVisibility(View.VISIBLE);
		stopLive();
		stopPB();
		try {
			if (mDecoder != null) {
				Thread.sleep(100);
				mDecoder.release();
				mDecoder = null;
			}
		} catch (Exception e) {
			Log.d("TAG", "mDecoder err");
		}
	}

	/**
	 * Runs on the UI thread and acts on the status codes posted by the playback, list, lock and
	 * thumbnail workers; each case handles one code.
	 */
	private Handler Msg01Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				String processStatus = (String) msg.obj;
				setProcessStatus(processStatus);
				break;
			// obj holds the current and end timestamps. The current one moves the seek bar as a
			// percentage of the range and is kept so playBack can resume from it.
			case 2:
				String showTime[] = (String[]) msg.obj;
				setTotalTime(showTime[0], showTime[1]);
				seekBar.setProgress(timeToProgress(playBack_StartTime,
						playBack_EndTime, showTime[0]));
				setcurrPlayTime(showTime[0]);
				setProcessStatus("3");
				break;
			// Playback error with only an OK button, which stops the range player.
			case 3:
				try {
					new AlertDialog.Builder(PlayBackActivity.group)
						.setCancelable(false)
						.setTitle(getResources().getString(R.string.PlayBackAlarmMsgTitleError))
						.setMessage(getResources().getString(R.string.PlayBackError01))
						.setPositiveButton(getResources().getString(R.string.about_confirm),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								ib_play.setImageDrawable(getResources().getDrawable(R.drawable.playback_play));
								setProcessStatus("4");
								if (getPlayBackThread != null)
									stopVideo(false);
							}
						}).show();
				} catch (Exception e) {}
				break;
			// Playback error offering a retry: OK stops the range player, waits one second and
			// calls playBack again, which resumes from the saved time.
			case 4:
				try {
					AlertDialog.Builder ad = new AlertDialog.Builder(PlayBackActivity.group)
					.setCancelable(false)
					.setTitle(getResources().getString(R.string.PlayBackAlarmMsgTitleError))
					.setMessage(getResources().getString(R.string.PlayBackError02))
					.setPositiveButton(getResources().getString(R.string.about_confirm),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							ib_play.setImageDrawable(getResources().getDrawable(R.drawable.playback_play));
							setProcessStatus("4");
							if (getPlayBackThread != null) {
								stopVideo(false);
								try {
									Thread.sleep(1000);
								} catch (Exception e) {
								}
								playBack();
							}
						}
					}).setNegativeButton(getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,int whichButton) {
							ib_play.setImageDrawable(getResources().getDrawable(R.drawable.playback_play));
							setProcessStatus("4");
							if (getPlayBackThread != null)
								stopVideo(false);
						}
					});
					ad.show();
				} catch (Exception e) {}
				break;
			// End of the range: the bar is set full, the player stops and the resume point goes
			// back to the start time, so the next play starts over.
			case 5:
				try {
					seekBar.setProgress(100);
					setProcessStatus("4");
					setTotalTime(playBack_EndTime, playBack_EndTime);
					btnStatus = "S";
					ib_play.setImageDrawable(getResources().getDrawable(R.drawable.playback_play));
					stopVideo(false);
					currPlayTime = playBack_StartTime;
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// obj is {width, height}; a decoder is created first if none exists.
			case 6:
				try {
					if (mDecoder == null)
						mDecoder = new MediaDecoder(sfv_Video_pb.getHolder(), PlayBackVideoActivity.this, sfv_Video_pb.getWidth(), sfv_Video_pb.getHeight());

					int[] wh = (int[]) msg.obj;
					mDecoder.createDecoder(wh[0], wh[1]);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Stops all players and shows a message whose OK hides the loading bar.
			case 7:
				stopVideo(true);
				new AlertDialog.Builder(PlayBackActivity.group)
					.setCancelable(false)
					.setTitle(getResources().getString(
							R.string.Alert_Title_Msg))
					.setMessage(getResources()
							.getString(R.string.PlayBackPlayProgressMsg02))
					.setPositiveButton(
							getResources().getString(R.string.about_confirm),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									progBar.setVisibility(View.GONE);
								}
							}).show();
				break;
			// REC label state: "1" hides it, "2" makes it invisible and "3" visible. startRecord's
			// timer alternates 2 and 3 each second, which makes the label blink.
			case 8:
				String status = (String) msg.obj;
				switch (Integer.valueOf(status).intValue()) {
				case 1:
					tvRec.setVisibility(View.GONE);
					break;
				case 2: // 點滅
					tvRec.setVisibility(View.INVISIBLE);
					break;
				case 3:
					tvRec.setVisibility(View.VISIBLE);
				}
				break;
			// First frame of the range stream arrived: the loading bar goes away.
			case 10:
				Log.d("TAG", "10");
				progBar.setVisibility(View.GONE);
				sfv_Video_pb.setBackgroundDrawable(null);
				break;
			case 11:
				if (tvRec != null)
					tvRec.setVisibility(View.GONE);
				isRecode = false;
				break;
			// File-list reply. An empty reply or an empty "filelist" empties both lists; otherwise
			// both are rebuilt from the "fname", "fsize" and "duration" fields. The locked count
			// on the tab is refreshed in every case.
			case 12:
				boolean isOK = false;
				try{
					String ResData = (String) msg.obj;
					if (ResData == null || ResData.equals("")) {
						if(adapter == null){
							String[] from = new String[] { "sData", "iv_image", "iv_iVideo"};
							int[] to = new int[] { R.id.tv_data, R.id.iv_icon, R.id.iv_iVideo };
							if (selectTab == ON_LOCK) {
								adapter = new MySimpleAdapter(
										PlayBackVideoActivity.this.getBaseContext(), child_video_OnLock, // 資料來源
										R.layout.device_list_child, from, to);
							} else {
								adapter = new MySimpleAdapter(
										PlayBackVideoActivity.this.getBaseContext(), child_video_Lock, // 資料來源
										R.layout.device_list_child, from, to);
							}
							lv_PBData.setAdapter(adapter);
						}
						child_video_OnLock.clear();
						child_video_Lock.clear();
						adapter.notifyDataSetChanged();
					} else {
						JSONObject jObj = new JSONObject(ResData);
						JSONArray jArray = jObj.getJSONArray("filelist");
						if(jArray.length() > 0){
							if (ResData == null || ResData.equals("")) {
								child_video_OnLock.clear();
								child_video_Lock.clear();
							} else {
								if(jArray.length() > 0){
									String tmp[] = new String[jArray.length()];
									String tmpSize[] = new String[jArray.length()];
									String duration[] = new String[jArray.length()];
									for(int i = 0; i < jArray.length(); i++){
										JSONObject jj = jArray.getJSONObject(i);
										tmp[i] = jj.getString("fname");
										tmpSize[i] = jj.getString("fsize");
										duration[i] = jj.getString("duration");
									}
									
									// Copies of the old rows are kept so thumbnails already
									// fetched carry over by exact file name instead of being
									// fetched again.
									List<HashMap<String, Object>> child_video_OnLock_old = new ArrayList<HashMap<String, Object>>(child_video_OnLock);
									List<HashMap<String, Object>> child_video_Lock_old = new ArrayList<HashMap<String, Object>>(child_video_Lock);
									child_video_OnLock.clear();
									child_video_Lock.clear();
									// Drops the opened marks of recordings no longer on the
									// device.
									if(tmp.length > 0)Updated(tmp);
									// Walks the array from last to first, so the lists show the
									// files in reverse of the device's order.
									for(int i = (tmp.length - 1); i >= 0; i--){
										String fileName = tmp[i];
										String fileSize = tmpSize[i];
										String fileDuration = duration[i];

										HashMap<String, Object> tmpMap = new HashMap<String, Object>();
										tmpMap.put("FURR_FOCUS", "N");
										tmpMap.put("FILE_NAME", fileName);
										tmpMap.put("FILE_SIZE", fileSize);
										tmpMap.put("FILE_DURATION", fileDuration);
										tmpMap.put("iv_iVideo", null);
										// A "_P" or "_LOCK" after the first character puts the
										// file in the locked list.
										if (fileName.indexOf("_P") > 0 || fileName.indexOf("_LOCK") > 0) {
											for(int j = 0; j < child_video_Lock_old.size(); j++){
												HashMap<String, Object> oldItem = child_video_Lock_old.get(j);
												if(((String)oldItem.get("FILE_NAME")).equals(fileName)){
													tmpMap.put("iv_iVideo", oldItem.get("iv_iVideo"));
													break;
												}
											}
											child_video_Lock.add(tmpMap);
										} else {
											for(int j = 0; j < child_video_OnLock_old.size(); j++){
												HashMap<String, Object> oldItem = child_video_OnLock_old.get(j);
												if(((String)oldItem.get("FILE_NAME")).equals(fileName)){
													tmpMap.put("iv_iVideo", oldItem.get("iv_iVideo"));
													break;
												}
											}
											child_video_OnLock.add(tmpMap);
										}
									}
									isOK = true;
								}
							}
							String[] from = new String[] { "sData", "iv_image", "iv_iVideo"};
							int[] to = new int[] { R.id.tv_data, R.id.iv_icon, R.id.iv_iVideo };
							// A new adapter is built on the list of the current tab. Both lists
							// were refilled in place, so the other tab shows the new rows when
							// selected.
							if (selectTab == ON_LOCK) {
								adapter = new MySimpleAdapter(
										PlayBackVideoActivity.this.getBaseContext(), child_video_OnLock, // 資料來源
										R.layout.device_list_child, from, to);
							} else {
								adapter = new MySimpleAdapter(
										PlayBackVideoActivity.this.getBaseContext(), child_video_Lock, // 資料來源
										R.layout.device_list_child, from, to);
							}
							lv_PBData.setAdapter(adapter);
							// Thumbnail fetching starts only when rows were built.
							if(isOK){
								setImageAsyncTask = (SetImageAsyncTask) new SetImageAsyncTask().execute();
								Log.d("TAG", "setImageAsyncTask execute ");
							}
							// A plain refresh forgets the selection; reloads that set isreset
							// (pull down, lock, live event, resume) keep it.
							if(!isreset){
								playFileName = "";
								playFileSize = -1;
							}
							isreset = false;
							isLockReload = false;
						}else{
							if(adapter == null){
								String[] from = new String[] { "sData", "iv_image", "iv_iVideo"};
								int[] to = new int[] { R.id.tv_data, R.id.iv_icon, R.id.iv_iVideo };
								if (selectTab == ON_LOCK) {
									adapter = new MySimpleAdapter(
											PlayBackVideoActivity.this.getBaseContext(), child_video_OnLock, // 資料來源
											R.layout.device_list_child, from, to);
								} else {
									adapter = new MySimpleAdapter(
											PlayBackVideoActivity.this.getBaseContext(), child_video_Lock, // 資料來源
											R.layout.device_list_child, from, to);
								}
								lv_PBData.setAdapter(adapter);
							}
							child_video_OnLock.clear();
							child_video_Lock.clear();
							adapter.notifyDataSetChanged();
						}
					}
					// Two-digit locked count: 7 files give " (07/25)" and 12 give " (12/25)". The
					// smaller span again starts after the space that follows the title.
					String sIndex = "";
					if(child_video_Lock.size() < 10){
						sIndex = "0" + child_video_Lock.size();
					}else{
						sIndex = "" + child_video_Lock.size();
					}
					SpannableString ss1 = new SpannableString(tabLockTitle + " (" + sIndex + "/25)"); // 里面的文字自己可以定义
					ss1.setSpan(new AbsoluteSizeSpan(17, true), tabLockTitle.length() + 1, ss1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					tabGroup_RB_Lock.setText(ss1);
				}catch (Exception e) {
					e.printStackTrace();
					if(adapter == null){
						String[] from = new String[] { "sData", "iv_image", "iv_iVideo"};
						int[] to = new int[] { R.id.tv_data, R.id.iv_icon, R.id.iv_iVideo };
						if (selectTab == ON_LOCK) {
							adapter = new MySimpleAdapter(
									PlayBackVideoActivity.this.getBaseContext(), child_video_OnLock, // 資料來源
									R.layout.device_list_child, from, to);
						} else {
							adapter = new MySimpleAdapter(
									PlayBackVideoActivity.this.getBaseContext(), child_video_Lock, // 資料來源
									R.layout.device_list_child, from, to);
						}
						lv_PBData.setAdapter(adapter);
					}
				}
				// The spinner is hidden whichever path the reply took, including a parse error.
				pbar.setVisibility(View.GONE);
				break;
			// Hides the loading bar, the placeholder and the surface.
			case 13:
				progBar.setVisibility(View.GONE);
				iv_pb_background.setVisibility(View.INVISIBLE);
				sfv_Video_pb.setVisibility(View.INVISIBLE);
				break;
			case 14:
				Toast.makeText(PlayBackVideoActivity.this, getResources().getString(R.string.playback_fail), Toast.LENGTH_SHORT).show();
				break;
			// First frame decoded by VideoThread: the loading bar and the placeholder go away.
			case 15:
				 progBar.setVisibility(View.GONE);
				 iv_pb_background.setVisibility(View.INVISIBLE);
				sfv_Video_pb.setBackgroundDrawable(null);
				break;
			// VideoThread reached the end of the file by itself; the play button then restarts
			// from 0.
			case 16:
				isPlayEnd = true;
				iv_pb_background.setVisibility(View.VISIBLE);
				ib_play.setImageDrawable(getResources().getDrawable(
						R.drawable.playback_play));
				seekBar.setProgress(seekBar.getMax());
				break;
			// A lock or unlock finished. The list is reloaded so the file moves between tabs, and
			// the lock icon is set by comparing the message text with the success strings.
			case 17:
				try {
					String sMsg = "";
					Map<String, Object> mapdata = (Map<String, Object>) msg.obj;
					if(mapdata != null){
						pbar.setVisibility(View.VISIBLE);
						sMsg = (String) mapdata.get("MSG");
						isLockReload = true;
						getDFileName();
						if(sMsg.equals(getResources().getString(R.string.lock_OK))){
							ibtnLock.setImageResource(R.drawable.pb_lock_up);
						}else if(sMsg.equals(getResources().getString(R.string.unlock_OK))){
							ibtnLock.setImageResource(R.drawable.pb_unlock_up);
						}
					}else{
						sMsg = getResources().getString(R.string.SettingRetry);
					}
					new AlertDialog.Builder(PlayBackVideoActivity.this).setTitle(getResources().getString(R.string.Alert_Title_Msg)).setMessage(sMsg).setPositiveButton(getResources().getString(R.string.confirm), null).show();
				} catch (Exception e2) {}
				iv_pb_background.setVisibility(View.VISIBLE);
				pbar.setVisibility(View.INVISIBLE);
				
				break;
			// Thumbnail from setImage_Video. The Bitmap is stored in the row's map only when the
			// row at that position still holds the same file name, so a list rebuilt since the
			// request does not get a wrong picture.
			case 18:
				try {
					Map<String, Object> map = (Map<String, Object>) msg
							.obj;
					if (map != null) {
						Bitmap bitmap = (Bitmap) map.get("b");
						int position = (Integer) map.get("p");
						String dName = (String) map.get("n");
						if(dName.indexOf("0085") >= 0){
							Log.d("TAG", "");
						}
						if (bitmap != null) {
							int firstListItemPosition = lv_PBData
									.getFirstVisiblePosition();
							int lastListItemPosition = firstListItemPosition
									+ lv_PBData.getChildCount() - 1;

							ViewHolder holder = null;
							// A visible row is updated in place through its ViewHolder. For an
							// off-screen row a holder is made through getView with no view to
							// reuse; the stored Bitmap is what getView shows when that row scrolls
							// in.
							if (position >= firstListItemPosition
									&& position <= lastListItemPosition) {
								int childIndex = position
										- firstListItemPosition;
								holder = (ViewHolder) lv_PBData
										.getChildAt(childIndex).getTag();
							} else {
								View view = lv_PBData.getAdapter()
										.getView(position, null, lv_PBData);
								holder = (ViewHolder) view
										.getTag();

							}
							if (holder != null) {
								HashMap<String, Object> tmp = null;
								if (selectTab == ON_LOCK) {
									tmp = child_video_OnLock
											.get(position);
								} else {
									tmp = child_video_Lock
											.get(position);
								}
								if (((String) tmp.get("FILE_NAME"))
										.equals(dName)) {
									tmp.put("iv_iVideo", bitmap);
									holder.iv_video.setImageBitmap(bitmap);
								}

							}
						}
					}
				} catch (Exception e) {
				}
				break;
			// Position in seconds from VideoThread for the seek bar.
			case 19:
				try {
					int time = (Integer) msg.obj;
					seekBar.setProgress(time);
				} catch (Exception e) {}
				break;
			case 20: // NO WIFI MSG
				// obj 1 shows the banner and any other value hides it; visibility changes only
				// when it differs.
				try {
					int type = (Integer) msg.obj;
					if (type == 1) {
						if (ll_noWifiMsg.getVisibility() != View.VISIBLE)
							ll_noWifiMsg.setVisibility(View.VISIBLE);
					} else {
						if (ll_noWifiMsg.getVisibility() != View.GONE)
							ll_noWifiMsg.setVisibility(View.GONE);
					}
				} catch (Exception e) {}
				break;
			}
		}
	};

	/**
	 * Starts recording the range stream when GetPlayBackThread exists and is not already
	 * recording; without mounted external storage only a toast is shown. The blink timer is
	 * created once and fires every second.
	 */
	public void startRecord() {
		try {
			isRecode = true;
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				Toast.makeText(this, getResources().getString(R.string.insert_sd),
						Toast.LENGTH_LONG).show();
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});

			} else {
				if (getPlayBackThread != null && !getPlayBackThread.isRecording()) {
					getPlayBackThread.startRecordingToFile();
					if (mShowRecTextTimer == null) {
						mShowRecTextTask = new TimerTask() {
							@Override
							public void run() {
								// tvRec.isShown is read on the timer thread, while the change
								// itself is posted as message 8, so the view is changed on the UI
								// thread.
								if (tvRec != null) {
									if (tvRec.isShown()) {
										try {
											Message msg = new Message();
											msg.what = 8;
											msg.obj = "2";
											Msg01Handler.sendMessage(msg);
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									} else {
										if (getPlayBackThread != null && getPlayBackThread.isRecording()) {
											try {
												Message msg = new Message();
												msg.what = 8;
												msg.obj = "3";
												Msg01Handler.sendMessage(msg);
											} catch (Exception ex) {
												ex.printStackTrace();
											}
										}
									}
								}
							}
						};
						mShowRecTextTimer = new Timer("ShowRecTextTimer");
						// schedule as soon as recording is true
						mShowRecTextTimer.schedule(mShowRecTextTask, 0, 1000);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Stopping the recorder runs on its own thread. The blink timer is cancelled before message 11
	 * hides the label half a second later, so the timer cannot show the label again.
	 */
	public void stopRecord() {
		try {
			ibtn_Recode.setImageResource(R.drawable.live_record);

			isRecode = false;
			Table_Flow.btn_Record.setImageResource(R.drawable.btn_record);
			if (getPlayBackThread != null && getPlayBackThread.isRecording()) {
				new Thread(new Runnable() {
					public void run() {
						getPlayBackThread.stopRecordingToFile();
					}
				}).start();
			}

			if (mShowRecTextTask != null) {
				mShowRecTextTask.cancel();
				mShowRecTextTask = null;
			}
			if (mShowRecTextTimer != null) {
				mShowRecTextTimer.cancel();
				mShowRecTextTimer = null;
			}
			if (tvRec != null) {
				try {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(500);
								Message msg = new Message();
								msg.what = 11;
								msg.obj = "1";
								Msg01Handler.sendMessage(msg);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}).start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
		}
	}

	CountTimeThread countTimeThread;

	// 開啟計時器(計算影片上的任何動作是否到達上限)
	private void startCountTimeThread() {
		// Controls hide after two seconds without a touch.
		countTimeThread = new CountTimeThread(2);
		countTimeThread.start();
	}

	// -----------控制項消失-------------------
	private void hide() {
		// Hides only the toolbar of the current mode.
		if (now_type == NOW_TYPE_LIVE) {
			if (ll_tool_live.getVisibility() == View.VISIBLE) {
				ll_tool_live.setVisibility(View.GONE);
			}
		} else {
			if (ll_tool.getVisibility() == View.VISIBLE) {
				ll_tool.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Maps the status codes "1" to "4" to the PlayBackAction strings; other values leave the text
	 * unchanged.
	 */
	public void setProcessStatus(String status) {
		if (status != null) {
			if (status.equals("1")) {
				tvProcessStatus.setText(getResources().getString(
						R.string.PlayBackAction1));
			} else if (status.equals("2")) {
				tvProcessStatus.setText(getResources().getString(
						R.string.PlayBackAction2));
			} else if (status.equals("3")) {
				tvProcessStatus.setText(getResources().getString(
						R.string.PlayBackAction3));
			} else if (status.equals("4")) {
				tvProcessStatus.setText(getResources().getString(
						R.string.PlayBackAction4));
			}
		}
	}

	/**
	 * The timestamps carry the date in their first 11 characters; only the rest, the time of day,
	 * is shown as "current/end".
	 */
	public void setTotalTime(String currTime, String EndTime) {
		try {
			tvTotalTime.setText(currTime.substring(11, currTime.length()) + "/"
					+ EndTime.substring(11, EndTime.length()));
		} catch (Exception e) {
			Log.e("TAG", "VacronViewerPlayBack B01:" + e.getMessage());
		}

	}
	
	/**
	 * Same label for file playback, built from second counts; for example, 95 and 180 give
	 * "01:35/03:00".
	 */
	public void setTotalTime2(int currTime, int EndTime) {
		try {
			tvTotalTime.setText(sTom(currTime) + "/" + sTom(EndTime));
		} catch (Exception e) {
			Log.e("TAG", "VacronViewerPlayBack B01:" + e.getMessage());
		}

	}

	/**
	 * Wakes every second and posts a hide when more than maxVisibleTime ms have passed since the
	 * last reset; startVisibleTime starts at 0, so the first check hides unless reset ran first.
	 * After hiding, the period restarts. With 2 seconds, a touch at t = 10.0 s hides the controls
	 * at the first check after 12.0 s, by about 13 s.
	 */
	class CountTimeThread extends Thread {

		private long maxVisibleTime;
		private long startVisibleTime;

		public CountTimeThread(int second) {
			maxVisibleTime = second * 1000;
			this.setDaemon(true);
		}

		/**
		 * Called from the UI listeners to restart the countdown.
		 */
		private synchronized void reset() {
			this.startVisibleTime = System.currentTimeMillis();
		}

		@Override
		public void run() {
			super.run();
			while (true) {
				if (startVisibleTime + maxVisibleTime < System
						.currentTimeMillis()) {
					mHandler.sendHideControllMessage();
					startVisibleTime = System.currentTimeMillis();
				}
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					return; // onDestroy interrupts it
				}
			}
		}
	}

	/**
	 * Holds the activity through a WeakReference so queued hide messages do not keep it alive.
	 * Once the activity is collected, the message does nothing.
	 */
	class MyHandler extends Handler {
		private final int MSG_HIDE = 1;
		private WeakReference<PlayBackVideoActivity> weakRef;

		public MyHandler(PlayBackVideoActivity playBackVideoActivity) {
			weakRef = new WeakReference<PlayBackVideoActivity>(playBackVideoActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			PlayBackVideoActivity mainActivity = weakRef.get();
			if (mainActivity != null) {
				switch (msg.what) {
				case MSG_HIDE:
					mainActivity.hide();
					break;
				default:
					break;
				}
			}
			super.handleMessage(msg);
		}

		public void sendHideControllMessage() {
			obtainMessage(MSG_HIDE).sendToTarget();
		}
	}

	/**
	 * Converts seconds to "mm:ss" with two-digit fields. Minutes are not capped at 59: 125 gives
	 * "02:05" and 3725 gives "62:05".
	 */
	@SuppressLint("DefaultLocale")
	private String sTom(int sTime) {
		String s = "00:00";
		try {
			int m = sTime / 60;
			int s1 = sTime % 60;
			s = String.format("%02d:%02d", m, s1);
		} catch (Exception e) {}
		return s;
	}

	/**
	 * Turns a percentage of the range (0 to 100) into a timestamp of the form
	 * "yyyy-MM-dd+HH:mm:ss". The product is computed in long and divided as integers, so seconds
	 * are truncated before rounding; a one-hour range at 50 gives 50 * 3600000 / 100 / 1000 = 1800
	 * seconds after the start. A parse error returns an empty string.
	 */
	private String progressToTime(String startTime, String endTime,
			int progress) {
		SimpleDateFormat sdf = new SimpleDateFormat();
		sdf.applyPattern("yyyy-MM-dd+HH:mm:ss");
		String currTime = "";
		try {
			Date endDate = sdf.parse(endTime);
			Date startDate = sdf.parse(startTime);
			Calendar endCal = Calendar.getInstance();
			endCal.setTime(endDate);
			Date tendCal = endCal.getTime();
			Calendar startCal = Calendar.getInstance();
			startCal.setTime(startDate);
			Date tstartCal = startCal.getTime();
			long DiffTime = tendCal.getTime() - tstartCal.getTime();
			float tmp = progress * DiffTime / 100 / 1000;
			int DiffTimeSec = Math.round(tmp);
			Date dtS = sdf.parse(startTime);
			Calendar calendarS = Calendar.getInstance();
			calendarS.setTime(dtS);
			calendarS.add(Calendar.SECOND, DiffTimeSec);
			Date tdtS = calendarS.getTime();
			currTime = sdf.format(tdtS);

		} catch (Exception e) {
		}
		return currTime;
	}

	/**
	 * Inverse of progressToTime: where currTime lies in the range, as a rounded percentage. Only
	 * characters 0–10 and 11–19 are read, so any separator between date and time works. For
	 * 10:00:00 to 10:10:00 with 10:02:30 it gives 150 / 600 * 100 = 25. A parse error gives 0.
	 */
	private int timeToProgress(String startTime, String endTime,
			String currTime) {
		SimpleDateFormat sdf = new SimpleDateFormat();
		sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
		int progress = 0;
		try {

			Date endDate = sdf.parse(endTime.substring(0, 10) + " "
					+ endTime.substring(11, 19));
			Date startDate = sdf.parse(startTime.substring(0, 10) + " "
					+ startTime.substring(11, 19));
			Date currDate = sdf.parse(currTime.substring(0, 10) + " "
					+ currTime.substring(11, 19));
			Calendar endCal = Calendar.getInstance();
			endCal.setTime(endDate);
			Date tendCal = endCal.getTime();
			Calendar startCal = java.util.Calendar.getInstance();
			startCal.setTime(startDate);
			Date tstartCal = startCal.getTime();
			Calendar currCal = java.util.Calendar.getInstance();
			currCal.setTime(currDate);
			Date tcurrCal = currCal.getTime();
			long AllDiffTime = tendCal.getTime() - tstartCal.getTime();
			long currDiffTime = tcurrCal.getTime() - tstartCal.getTime();
			float tmp = (float) currDiffTime / (float) AllDiffTime * 100;
			progress = Math.round(tmp);
		} catch (Exception e) {
		}
		return progress;
	}

	/**
	 * Saved by message 2 and reset by message 5; playBack resumes from it.
	 */
	public void setcurrPlayTime(String playtime) {
		currPlayTime = playtime;
	}

	/**
	 * True only while GetPlayBackThread is recording.
	 */
	public boolean isRecording() {
		if (getPlayBackThread != null && getPlayBackThread.isRecording()) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Replaces the running VideoThread with a new one for fileName. A seek (isSelectTime) starts
	 * at second Ssec and leaves the surface as it is; a normal start shows the surface and the
	 * placeholder. The old thread has its flag cleared, gets 100 ms to leave its loop, and is then
	 * interrupted.
	 */
	private void playPB(String fileName, boolean isSelectTime, int Ssec, int Esec){
		progBar.setVisibility(View.VISIBLE);
		if(!isSelectTime){
			iv_pb_background.setVisibility(View.VISIBLE);
			sfv_Video_pb.setVisibility(View.VISIBLE);
		}
		MediaController mediaController = new MediaController(this);
		try{
		if(videoThread != null){
			Log.d("TAG", "videoThread cleare");
			videoThread.setIsRun(false);
			try{
				Thread.sleep(100);
				videoThread.interrupt();
			}catch(Exception e){
				e.printStackTrace();
			}
			videoThread = null;
		}
		if(isSelectTime){
			videoThread = new VideoThread(fileName, String.valueOf(Ssec), String.valueOf(Esec));
		}else{
			videoThread = new VideoThread(fileName);
		}
		videoThread.setIsRun(true);
		videoThread.start();
		}catch (Exception e) {}
	}
	
	/**
	 * Stops any file playback, then starts VideoDownThread and shows a 0–100 progress dialog.
	 * Cancel clears runningDown, stops the current GetTSFile transfer and interrupts the thread
	 * half a second later.
	 */
	private void downloadFile(String download, boolean isBigStream, int fileSize) {
		try {
			if(videoThread != null){
				 seekBar.setProgress(0);
				 stopVideo(true);
			 }
			running = true;
			runningDown = true;
			VideoDownThread dd = new VideoDownThread(download, isBigStream, fileSize);
			dd.start();
			progressDialog = new ProgressDialog(this);
			progressDialog.setMax(100);
			progressDialog.setCancelable(false);
			progressDialog.setIcon(null);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle(getResources().getString(R.string.Download03));
			progressDialog.setButton(getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (dd != null) {
								runningDown = false;
								if (getTSFile != null) {
									getTSFile.stop();
								}
								try {
									Thread.sleep(500);
									dd.interrupt();
								} catch (Exception e) {}
							}
						}
					});
			progressDialog.show();
			progressDialog.setProgress(0);
		} catch (Exception e) {
			Log.d("TAG", "downloadFile err");
		}
	}

	/**
	 * Muxes a raw H.264 file, plus an AAC file when one exists, into an MP4 with mp4parser. The
	 * track gets a timescale of fps*1000 and 1000 ticks per frame, so each sample lasts 1/fps
	 * second; 25 fps gives timescale 25000. Both source files are deleted afterwards, whether
	 * muxing worked or not; errors are only logged.
	 */
	private void saveToMP4(String h264path, String aacpath, String mp4path,
			int fps) {
		File fileSrc = new File(h264path);
		File fileAudioAACSrc = new File(aacpath);
		File fileDst = new File(mp4path);
		try {
			if (fileSrc.exists()) {
				FileDataSourceImpl datasource = new FileDataSourceImpl(fileSrc);
				FileDataSourceImpl datasourceAudio = null;
				Log.i("TAG", "fps:" + fps);
				long dTmpA1 = (long) (fps * 1000.0f);
				Log.i("TAG", "dTmpA1:" + dTmpA1);
				H264TrackImpl h264Track = new H264TrackImpl(datasource, "eng", dTmpA1, 1000);
				AACTrackImpl aacTrack = null;
				if (fileAudioAACSrc.exists()) {
					datasourceAudio = new FileDataSourceImpl(fileAudioAACSrc);
					aacTrack = new AACTrackImpl(datasourceAudio);
				}
				Movie m = new Movie();
				m.addTrack(h264Track);
				if (aacTrack != null) {
					m.addTrack(aacTrack);
					Log.i("TAG", " Add AAC to Track");
				} else {
					Log.i("TAG", " No AAC to Track");
				}
				Container out = new DefaultMp4Builder().build(m);
				FileOutputStream fos1 = new FileOutputStream(fileDst);
				out.writeContainer(fos1.getChannel());
				fos1.close();
				datasource.close();
				if (datasourceAudio != null)
					datasourceAudio.close();
				fileSrc.delete();
				fileAudioAACSrc.delete();
				Log.i("TAG", "saveToMP4 Success!!");
			} else {
				Log.i("TAG", "saveToMP4 filename:" + h264path + ".264 Not Found!!");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("TAG", "saveToMP4:" + e.getMessage());
		} finally {
			if (fileSrc != null)
				fileSrc.delete();
			if (fileAudioAACSrc != null)
				fileAudioAACSrc.delete();
		}
	}

	public String getDeviceIP() {
		return sDeviceIP;
	}

	/**
	 * True when path resolves to something strictly below folder after both are made canonical,
	 * which also resolves ".." and links. The appended separator keeps a sibling such as
	 * "/x/videos2" from passing as inside "/x/videos". Resolution errors count as outside.
	 */
	private boolean isInsideFolder(String folder, String path) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Starts the live stream for channel ch from the device at the default gateway. Any running
	 * live task is stopped first, and the new GetVideoThread_HW runs once on a fresh Timer after
	 * 100 ms. It reports to handler, whose case 1 reveals the surface.
	 */
	private void playVideo(int ch) {
		try {
			progBar.setVisibility(View.VISIBLE);
			bIsRunning = true;
			sDeviceIP = Util.getDefaultGateway(this);
			if (getVideoThread != null) {
				try {
					getVideoThread.SetRunning(false);
					Thread.sleep(100);
					getVideoThread.cancel();
					getVideoThread = null;
				} catch (Exception e) {
				}
			}
			if (m_videoTimer != null) {
				m_videoTimer.cancel();
				m_videoTimer = null;
			}
			getVideoThread = new GetVideoThread_HW(this,
					ch, sDeviceIP, Util.DEFAULT_CX001_STREAM_PORT, Util.DEVICE_ACCOUNT, Util.DEVICE_PASSWORD,
					Util.AdminBase64EncodedStr, sfv_Video_pb, handler);
			m_videoTimer = new Timer("videoTimer");
			m_videoTimer.schedule(getVideoThread, 100);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops the live stream: recording first, then the task's flag is cleared and it gets 50 ms
	 * before it and its timer are cancelled.
	 */
	private void stopLive() {
		bIsRunning = false;
		if (getVideoThread != null) {
			try {
				stopRecord();
				getVideoThread.SetRunning(false);
				Thread.sleep(50);
				getVideoThread.cancel();
				getVideoThread = null;
			} catch (Exception e) {}
		}
		try {
			if (m_videoTimer != null) {
				Thread.sleep(50);
				m_videoTimer.cancel();
				m_videoTimer = null;
			}
		} catch (Exception e) {}
	}

	/**
	 * Stops both the range player and the file player and nulls their fields, so later null checks
	 * see nothing running. The play button returns to the play icon.
	 */
	private void stopPB() {
		ib_play.setImageDrawable(getResources().getDrawable(R.drawable.playback_play));
		if (getPlayBackThread != null) {
			try {
				stopRecord();
				getPlayBackThread.setRunning(false);
				Thread.sleep(100);
				getPlayBackThread.interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}
			getPlayBackThread = null;
		}

		if (videoThread != null) {
			Log.d("TAG", "videoThread clear");
			try {
				videoThread.setIsRun(false);
				Thread.sleep(100);
				videoThread.interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}
			videoThread = null;
		}
	}
	
	/**
	 * Runs on a worker thread and posts its result to handler (message 4) for the dialog. The
	 * failure branch hides pbar on the UI thread.
	 */
	private void settingEven(){
		// This default message stays when an exception interrupts the request.
		String sMsg = getResources().getString(R.string.SettingRetry);
		try{
			boolean isSet = Util.setLiveEvent(sDeviceIP);
			if(isSet){
				if(setImageAsyncTask != null)
				{
					setImageAsyncTask.cancel(true);
					Log.d("TAG", "setImageAsyncTask onResume ");
				}
				// Waits a second after the event is saved, then reloads the list with the
				// selection kept.
				Thread.sleep(1000);
				isreset = true;
				getDFileName();
				sMsg = getResources().getString(R.string.lock_OK);
			}else{
				runOnUiThread(new Runnable() {
					public void run() {
						pbar.setVisibility(View.GONE);
					}
				});
				sMsg = getResources().getString(R.string.lock_NG);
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
	 * UI-thread handler for the live stream task and settingEven: 1 marks the first live frame, 3
	 * hides the REC label, and 4 shows the string in obj as a dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				sfv_Video_pb.setBackgroundDrawable(null);
				iv_pb_background.setVisibility(View.INVISIBLE);
				sfv_Video_pb.setVisibility(View.VISIBLE);
				progBar.setVisibility(View.GONE);
				break;
			case 3:
				if (tvRec != null)
					tvRec.setVisibility(View.GONE);
				break;
			case 4:
				try {
					String sMsg = (String) msg.obj;
					new AlertDialog.Builder(PlayBackVideoActivity.this)
							.setTitle(getResources().getString(R.string.Alert_Title_Msg))
									.setMessage(sMsg)
									.setPositiveButton(getResources().getString(R.string.confirm), null).show();
				} catch (Exception e) {}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Row views cached on each list row through setTag, so the listeners and message 18 can reach
	 * a row's parts without findViewById.
	 */
	public final class ViewHolder {
		public ImageView iv_image;
		public ImageView iv_video;
		public TextView isClicked;
		public TextView sData;
		public LinearLayout ll_background;
	}

	/**
	 * Rows come from the list of the current tab, not from the data handed to SimpleAdapter, so
	 * selectTab must match the list the adapter was built on.
	 */
	public class MySimpleAdapter extends SimpleAdapter {
		private LayoutInflater mInflater;
		public MySimpleAdapter(Context context, ArrayList<HashMap<String, Object>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public void setViewImage(ImageView v, String value) {
			super.setViewImage(v, value);
			try {
				new URL(value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Recycles rows through ViewHolder. Each row is a quarter of the list's height, so four
		 * rows fill it. Outside Chinese locales the opened-marker text is enlarged to 25. The
		 * shown name is the file name without ".ts", and rows without a thumbnail show no_image.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.device_list_child, null);
				holder.sData = (TextView) convertView.findViewById(R.id.tv_data);
				holder.iv_image = (ImageView) convertView.findViewById(R.id.iv_icon); 
				holder.iv_video = (ImageView) convertView.findViewById(R.id.iv_iVideo);
				holder.ll_background = (LinearLayout) convertView.findViewById(R.id.ll_background);
				holder.isClicked = (TextView) convertView.findViewById(R.id.tvIsClickrd);
				try {
					Locale l = Locale.getDefault();
					if (l.getLanguage().indexOf("zh") < 0) {
						holder.isClicked.setTextSize(25);
					}
				} catch (Exception e) {}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, lv_PBData.getHeight()/4);
			convertView.setLayoutParams(lp);
			try {
				HashMap<String, Object> tmp = null;
				if (selectTab == LOCK) {
					tmp = child_video_Lock
							.get(position);
				} else {
					tmp = child_video_OnLock
							.get(position);
				}
				String fileName = (String) tmp.get("FILE_NAME");
				fileName = fileName.replaceFirst(".ts", "");
				holder.sData.setText(fileName);
				holder.iv_image.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.d("TAG", "");
					}
				});
				Bitmap bitmap = (Bitmap) tmp.get("iv_iVideo");
				if (bitmap != null) {
					holder.iv_video.setImageBitmap(bitmap);
				} else {
					holder.iv_video.setImageResource(R.drawable.no_image);
				}
			} catch (Exception e) {}
			return convertView;
		}
	}
	
	public int getNowType() {
		return now_type;
	}

	
	/**
	 * Restarts the live stream on CurrCH; ip is not used.
	 */
	public void rePlay(String ip) {
		playVideo(CurrCH);
	}

	/**
	 * Lets code on any thread toggle the no-Wi-Fi banner: the request goes through Msg01Handler
	 * case 20, with 1 to show and 0 to hide.
	 */
	public void setIsShowWifiMsg(boolean isShow) {
		Message msg = new Message();
		msg.what = 20;
		if (isShow) {
			msg.obj = 1;
		} else {
			msg.obj = 0;
		}
		Msg01Handler.sendMessage(msg);
	}

	/**
	 * Download states on the UI thread. 1 (success) and 2 (failure) close both dialogs and show a
	 * toast; 3 sets the percentage; 4 closes the percentage dialog and shows a spinner,
	 * "downloading" when obj is 0 and "downloadEnd" otherwise.
	 */
	private Handler MsgHandlerDown = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				if(progdialog != null){
					progdialog.dismiss();
					progdialog = null;
				}
				if(progressDialog != null){
					progressDialog.dismiss();
					progressDialog = null;
				}
				if(conTD != null){
					conTD = null;
				}
				Toast.makeText(PlayBackVideoActivity.this, getResources().getString(R.string.File_download_success), Toast.LENGTH_SHORT).show();
				break;
			case 2: // error
				if(progdialog != null){
					progdialog.dismiss();
					progdialog = null;
				}
				if(progressDialog != null){
					progressDialog.dismiss();
					progressDialog = null;
				}
				if(conTD != null){
					conTD = null;
				}
				Toast.makeText(PlayBackVideoActivity.this, getResources().getString(R.string.File_download_fail), Toast.LENGTH_SHORT).show();
				break;
			case 3:
				try{
					int progress = (Integer)msg.obj;
					if(progressDialog != null){
						progressDialog.setProgress(progress);
					}
				}catch (Exception e) {}
				break;
			case 4:
				try{
					int type = (Integer)msg.obj;
					if(progressDialog != null){
						progressDialog.setProgress(100);
						progressDialog.dismiss();
						progressDialog = null;
					}
					
					if(type == 0){
						if(progdialog == null)progdialog = new ProgressDialog(PlayBackVideoActivity.this);
						progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progdialog.setMessage(getResources().getText(R.string.downloading).toString());
						progdialog.setCanceledOnTouchOutside(false);
						progdialog.show();
					}else{
						if(progdialog == null){
							progdialog = new ProgressDialog(PlayBackVideoActivity.this);
							progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							progdialog.setMessage(getResources().getText(R.string.downloadEnd).toString());
							progdialog.setCanceledOnTouchOutside(false);
							progdialog.show();
						}else{
							progdialog.setMessage(getResources().getText(R.string.downloadEnd).toString());
						}
					}
					
				}catch (Exception e) {}
				break;
			}
		}
	};
	
	/**
	 * Downloads one recording as an MP4 into the VacronGo/videos folder of external storage. It
	 * tries up to three times: fetch the TS with GetTSFile, convert it with Util.ffmpeg_ts2mp4,
	 * turn any PCM audio into AAC, mux with saveToMP4 and copy the result. A success posts 1 and
	 * ends; any other outcome ends with 2.
	 */
	public class VideoDownThread extends Thread {
		String sDeviceIP;
		boolean isBigStream;
		String fileName = "";
		int fSize = 0;
		/**
		 * Multiplier for the sub-stream size, taken from the device's recording length.
		 */
		int offset = 3;
		public VideoDownThread(String name, boolean isBigStream) {
			sDeviceIP = Util.getDefaultGateway(PlayBackVideoActivity.this);
			fileName = name;
			this.isBigStream = isBigStream;
		}
		
		public VideoDownThread(String name, boolean isBigStream, int fSize) {
			sDeviceIP = Util.getDefaultGateway(PlayBackVideoActivity.this);
			fileName = name;
			this.isBigStream = isBigStream;
			this.fSize = fSize;
		}

		@Override
		public void run() {
			// Path of the bundled libfaac.so, handed to the native AAC encoder.
			String nativeLibraryPath = getApplicationInfo().nativeLibraryDir + "/libfaac.so";
			runningDown = true;
			boolean run = false;
			try {
				File f1 = new File(dstH264FileName);
				f1.delete();
				
				File f2 = new File(dstMP4FileName);
				f2.delete();
			} catch (Exception e) {}
			
			
			// Only the sub stream is scaled. A 120-second recording length gives offset 2, so
			// 3500000 becomes 7000000. Lengths not listed, or a failed query, use 3.
			if(!isBigStream){
				try{
					int second = Util.getRecordTime(Util.getDefaultGateway(PlayBackVideoActivity.this));
					switch(second){
					case 60:
						offset = 1;
						break;
					case 120:
						offset = 2;
						break;
					case 180:
						offset = 3;
						break;
					case 300:
						offset = 5;
						break;
					default:
						offset = 3;
					}
				}catch (Exception e) {
					offset = 3;
				}
				fSize = fSize * offset;
			}
			
			// Each try needs runningDown, so a cancel ends the loop without more transfers. An
			// empty TS result waits 500 ms and tries again.
			for(int i = 0; i < 3; i++){
				try {
					if(runningDown){
						String fTS = "";
						getTSFile = new GetTSFile(sDeviceIP, String.valueOf(Util.DEFAULT_CX001_STREAM_PORT),
								fileName, getApplicationContext(), true,
								isBigStream, MsgHandlerDown, fSize);
						fTS = getTSFile.getTSFile();
						// Switches the dialog to the spinner as soon as the transfer call returns.
						Message msg = new Message();
						msg.what = 4;
						msg.obj = 1;
						MsgHandlerDown.sendMessage(msg);
						if (!runningDown || fTS == null || fTS.equals("") || fileName.equals("")) {
							Thread.sleep(500);
							continue;
						}

						if(runningDown){
							int FPS_duration = Util.ffmpeg_ts2mp4(fTS, dstMP4FileName, fileName);
							Log.i("TAG", "A002");
							Log.i("TAG", "FPS_duration:" + FPS_duration);
							// The saved name is the file name minus its first nine and last three
							// characters, with "_M.mp4" added for the main stream or "_S.mp4" for
							// the sub stream.
							String name = fileName.substring(9, fileName.length());
							if (isBigStream) {
								name = name.substring(0, name.length() - 3) + "_M.mp4";
							} else {
								name = name.substring(0, name.length() - 3) + "_S.mp4";
							}
							String videosDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VacronGo/videos";
							String dstPath = videosDir + Util.DIR_SEPORATOR + name;
							// A name that would resolve outside videosDir saves nothing; the TS is
							// removed and the download ends as failed.
							if (!isInsideFolder(videosDir, dstPath)) {
								File t = new File(fTS);
								if (t.exists()) t.delete();
								break;
							}
							// ffmpeg_ts2mp4 returns the frame interval in ms. For example, 40 ms
							// gives round(1000/40) = 25 fps for the MP4 muxer. When it is not
							// positive (no video, or the file can't be opened), nothing is saved
							// and the download fails.
							if (FPS_duration > 0) {
								final int FPS = Math.round(1000.0f / FPS_duration);
								// The side files share dstMP4FileName's path with its
								// four-character ".mp4" ending swapped; mp4filename equals
								// dstMP4FileName.
								final String h264filename = dstMP4FileName.substring(0,dstMP4FileName.length() - 4) + ".h264";
								final String pcmfilename = dstMP4FileName.substring(0,dstMP4FileName.length() - 4) + ".pcm";
								final String aacfilename = dstMP4FileName.substring(0,dstMP4FileName.length() - 4) + ".aac";
								final String mp4filename = dstMP4FileName.substring(0,dstMP4FileName.length() - 4) + ".mp4";
								File faac = new File(aacfilename);
								if (faac.exists()) faac.delete();
		
								File fpcm = new File(pcmfilename);
								if (fpcm.exists()) {
									nativefaacAudio nfaac = new nativefaacAudio();
									Log.i("TAG", "PCMFileName:" + pcmfilename);
									nfaac.transPCMToAACByFile(32000L, 1, 16,pcmfilename, aacfilename, nativeLibraryPath, 0);
								} else {
									Log.i("TAG", "pcmfilename not found~~");
								}
								// Any file already at the output path is deleted before saveToMP4
								// writes it.
								File fmp4 = new File(dstMP4FileName);
								if (fmp4.exists()) fmp4.delete();
		
								File fh264 = new File(h264filename);
								if (fh264.exists()) {
									Log.i("TAG", "h264 exist !");
								} else {
									Log.i("TAG", "h264 not exist !");
								}
								saveToMP4(h264filename, aacfilename,mp4filename, FPS);
								Util.CopyFile(dstMP4FileName, dstPath);
								fh264.delete();
								faac.delete();
								fpcm.delete();
							}
							File t = new File(fTS);
							if (t.exists()) t.delete();
							// A failed conversion ends the loop without retrying, and the failure
							// is reported after it.
							if (FPS_duration <= 0) break;
							run = true;
							Message msg1 = new Message();
							msg1.what = 1;
							MsgHandlerDown.sendMessage(msg1);
							break;
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			if(!run){
				Message msg1 = new Message();
				msg1.what = 2;
				MsgHandlerDown.sendMessage(msg1);
			}
			runningDown = false;
		}
	}

	/***********************************************************************
	 *  開啟Thread 播放影片
	 ***********************************************************************/	
	public class VideoThread extends Thread {
		/**
		 * Per-file player. running ends the read loop, Pause holds it between video packets, and
		 * offsetTime is the start second of a seek, added to the positions sent to the seek bar.
		 */
		String sDeviceIP;
		String fileName = "";
		boolean running = false, Pause = false, isSelectStart = false;
		String Ssec = "", Esec = "";
		int offsetTime = 0;
		public VideoThread(String name) {
			sDeviceIP = Util.getDefaultGateway(PlayBackVideoActivity.this);
			fileName = name;
			isSelectStart = false;
		}

		public VideoThread(String name, String Ssec, String Esec) {
			sDeviceIP = Util.getDefaultGateway(PlayBackVideoActivity.this);
			fileName = name;
			this.Ssec = Ssec;
			this.Esec = Esec;
			isSelectStart = true;
			offsetTime = Integer.valueOf(Ssec);
		}

		public void setIsRun(boolean isRun) {
			running = isRun;
		}

		public void setPause(boolean pause) {
			this.Pause = pause;
		}

		public boolean getPause() {
			return this.Pause;
		}

		/**
		 * Releases any decoder left by an earlier player after half a second and creates a new
		 * one, then plays the "downfile.ts" URL. If that reports failure it tries a second URL:
		 * the same range on channel 0 for a seek, or the sdget.cgi path for a whole file.
		 */
		@Override
		public void run() {
			try {
				if (mDecoder != null) {
					Thread.sleep(500);
					mDecoder.release();
					mDecoder = null;
				}
			} catch (Exception e) {
				Log.d("TAG", "mDecoder err");
			}
			if (mDecoder == null)
				mDecoder = new MediaDecoder(sfv_Video_pb.getHolder(), PlayBackVideoActivity.this, sfv_Video_pb.getWidth(), sfv_Video_pb.getHeight());
			String url = "";
			try {
				url = "http://" + Util.DEVICE_ACCOUNT + ":" + Util.DEVICE_PASSWORD + "@" + sDeviceIP + ":80/downfile.ts?fn="+ fileName;
				// For a seek, the first attempt adds the second range and channel=1.
				if(isSelectStart){
					url += "&startsec=" + Ssec + "&endsec=" + Esec + "&channel=1";
				}
				if (!ffmpeg_tsToh264(url)) {
					try {
						if(mDecoder != null)		{
							mDecoder.release();
							mDecoder = null;
						}
						if (mDecoder == null)
							mDecoder = new MediaDecoder(sfv_Video_pb.getHolder(),
									PlayBackVideoActivity.this,
									sfv_Video_pb.getWidth(),
									sfv_Video_pb.getHeight());
					} catch (Exception e) {
						Log.d("TAG", "mDecoder err");
					}
					if(isSelectStart){
						url = "http://" + Util.DEVICE_ACCOUNT + ":" + Util.DEVICE_PASSWORD + "@" + sDeviceIP + ":80/downfile.ts?fn=" + fileName + "&startsec=" + Ssec + "&endsec=" + Esec + "&channel=0";
					}else{
						url = "http://" + Util.DEVICE_ACCOUNT + ":" + Util.DEVICE_PASSWORD + "@" + sDeviceIP + ":80/sdget.cgi?fn=mmc/ipnc/" + fileName;
					}
					// When the second attempt fails too, playback failed; there is no third fallback.
					if (!ffmpeg_tsToh264(url)) {
						Message msg = new Message();
						msg.what = 14;
						Msg01Handler.sendMessage(msg);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A newer thread that took over uses mDecoder now and releases this one's itself.
			try {
				if (mDecoder != null && (videoThread == null || videoThread == this)) {
					mDecoder.release();
					mDecoder = null;
				}
			} catch (Exception e) {
				Log.d("TAG", "mDecoder err");
			}
			
			Log.e("TAG", "VideoThread End ~~");
			// If running is still true, the stream ended on its own rather than through
			// setIsRun(false), so 16 tells the UI the file is finished.
			if (running) {
				Message msg = new Message();
				msg.what = 16;
				Msg01Handler.sendMessage(msg);
			}
		}

		/**
		 * Demuxes and plays one TS source: video packets go to mDecoder, audio is played as AAC or
		 * G.711u. Returns false when the source could not be opened or decoding failed on a
		 * "downfile.ts" source, which tells run() to retry with the other URL; any other outcome
		 * counts as handled.
		 */
		private boolean ffmpeg_tsToh264(String srcfilename) {
			// Stays true unless decoding fails on a downfile.ts source; that false is the retry
			// signal.
			boolean isSub = true;
			AudioTrack audio_track = null;
			G711UCodec g711u = null;
			nativefaadAudio aacd = null;
			boolean isGetaacHead = false;
			// G.711 sample rate in Hz and the fallback frame interval in ms.
			int sampleRate = 8000;
			int diffTime01 = 30;
			AVPacket pkt = new AVPacket();
			AVFormatContext input_fmtctx = avformat.avformat_alloc_context();
			AVStream in_stream = null;

			boolean isSetWH = false;
			int w = 0, h = 0;
			int ret;
			int i;

			BytePointer dataPtr = null;
			int size = 0;

			int videoindex = -1,audioindex = -1;

			avformat.av_register_all();
			
			// A source that cannot be opened returns false, which also makes run() try the second
			// URL.
			if (avformat.avformat_open_input(input_fmtctx, srcfilename, null, null) != 0) {
				Log.i("TAG", "avformat_open_input error!");
				return false;
			}

			// A failure here is only logged; the streams found by open are still used.
			if (avformat.avformat_find_stream_info(input_fmtctx,(AVDictionary) null) < 0) {
				Log.i("TAG", "avformat_find_stream_info error!");
			}
			avformat.av_dump_format(input_fmtctx, 0, srcfilename, 0);
			// The last video stream and the last audio stream found are used. -1 means none, so
			// packets never match it.
			for (i = 0; i < input_fmtctx.nb_streams(); i++) {
				Log.i("TAG","input_fmtctx.streams(i).codec().codec_type():"+ input_fmtctx.streams(i).codec().codec_type());
				if (input_fmtctx
						.streams(i)
						.codec()
						.codec_type() == avutil.AVMEDIA_TYPE_VIDEO) {
					videoindex = i;
				} else {
					if (input_fmtctx
							.streams(i)
							.codec()
							.codec_type() == avutil.AVMEDIA_TYPE_AUDIO) {
						audioindex = i;
					}
				}
			}
			long dTime = 0;
			avcodec.av_init_packet(pkt);
			byte[] videoData = null;
			pkt.data(null);
			pkt.size(0);
			// Reads packets until the source ends or setIsRun(false) is called. An exception in
			// one packet frees it and goes on with the next.
			while (running) {
				try {
					// A decoder released by stopVideo is recreated here, and its frame size must
					// be found again.
					if (mDecoder == null) {
						mDecoder = new MediaDecoder(sfv_Video_pb.getHolder(), PlayBackVideoActivity.this, sfv_Video_pb.getWidth(), sfv_Video_pb.getHeight());
						isSetWH = false;
					}
					if ((ret = avformat.av_read_frame(input_fmtctx, pkt)) < 0) {
						Log.i("TAG", "av_read_frame < 0");
						break;
					}
					in_stream = input_fmtctx.streams(pkt.stream_index());
					if (pkt.stream_index() == videoindex) {
						pkt.pos(-1);

						dataPtr = pkt.data();
						size = pkt.size();
						videoData = new byte[size];
						dataPtr.get(videoData);

						// Packets before the first SPS are not decoded, since the decoder is
						// created only once the frame size is known. The size counts 16-pixel
						// macroblocks: pic_width_in_mbs_minus1 of 79 gives 80 << 4 = 1280, and a
						// height value of 44 gives 720. After createDecoder the thread waits 1.5
						// s.
						if (!isSetWH) {
							ByteBuffer buff = ByteBuffer.wrap(videoData);
							ByteBuffer nalBuffer = H264Utils.nextNALUnit(buff);
							if (nalBuffer != null) {
								NALUnit nalUnit = NALUnit.read(nalBuffer);
								NALUnitType nalType = nalUnit.type;
								if (nalType.getValue() == NALUnitType.SPS.getValue()) {
									SeqParameterSet sps = SeqParameterSet.read(nalBuffer);
									w = (sps.pic_width_in_mbs_minus1 + 1) << 4;
									h = (sps.pic_height_in_map_units_minus1 + 1) << 4;
									Log.i("TAG", "w:" + w + ",h:" + h);
								}
							}
							
							if (w > 0 && h > 0) {
								isSetWH = true;
								mDecoder.createDecoder(w, h);
								try {
									Thread.sleep(1500);
								} catch (Exception e1) {}
							}
						}
						
						if(isSetWH){
							int decodeType = mDecoder.doDecode2(videoData, size);
							// A decode error on the first URL abandons it so run() can retry.
							if (decodeType < 0 && srcfilename.indexOf("downfile.ts") > 0) {
								isSub = false;
								avcodec.av_free_packet(pkt);
								Log.d("TAG~","解析失敗，換主碼流");
								break;
							} else {
								// update the seek bar position
								try{
									// pts times the stream time base gives seconds: pts 900000 at
									// 1/90000 is 10 s, reported as 9 plus offsetTime, so a seek
									// started at 95 reports 104.
									int second = (int)(pkt.pts() * avutil.av_q2d(in_stream.time_base()));
									if(second >= 1)second = second - 1;
									second = second + offsetTime;
									Message msg = new Message();
									msg.what = 19;
									msg.obj = second;
									Msg01Handler.sendMessage(msg);
								}catch (Exception e1) {}
								
								// decodeType 0 is taken as a frame shown, which lifts the
								// placeholder through message 15.
								if (decodeType == 0) {
									Message msg = new Message();
									msg.what = 15;
									Msg01Handler.sendMessage(msg);
								}
								try{
									AVRational ss = in_stream.avg_frame_rate();
									// Frame pacing: den/num*1000 is the frame interval in ms. For
									// example, 25/1 fps gives 40 ms. When the rate is unknown (num
									// 0), the fixed 30 ms in diffTime01 is used instead.
									int FPS_duration = ss.num() > 0 ? Math.round((float) ss.den() / ss.num() * 1000) : 0;
									// dTime is when the previous frame went out. The thread sleeps
									// for what is left of the interval; at 40 ms per frame, 15 ms
									// after the previous frame it sleeps 25 ms.
									if (dTime > 0) {
										long now = new Date().getTime();
										if(FPS_duration > 0){
											if (now - dTime < FPS_duration) {
												Thread.sleep(FPS_duration - (now - dTime));
											}
										}else{
											if (now - dTime < diffTime01) {
												Thread.sleep(diffTime01 - (now - dTime));
											}
										}
									}
									dTime = new Date().getTime();
								}catch(Exception e1){}
							}
						}
						// Pause holds the loop between video packets; clearing running also ends
						// the wait.
						while (this.Pause && running) {
							try { Thread.sleep(100); } 
							catch (InterruptedException e) {}
						}

						if (ret < 0) {
							Log.i("TAG", "av_write_frame < 0");
							break;
						}
						avcodec.av_free_packet(pkt);
					} else if (pkt.stream_index() == audioindex) {
						pkt.pos(-1);

						dataPtr = pkt.data();
						size = pkt.size();
						videoData = new byte[size];
						dataPtr.get(videoData);
						// Once AAC has been detected, later packets go straight to the AAC
						// decoder; if the decoder fails to start, AAC detection resets.
						if(isGetaacHead){
							if(aacd == null){
								aacd = new nativefaadAudio();
								int cc = aacd.nativeAACInit(videoData, videoData.length);
								if(cc < 0){
									aacd.nativeAACClose();
									aacd = null;
									isGetaacHead = false;
								}
							}
							if(aacd != null){
								byte pcm[] = aacd.nativeAACDecode(videoData, videoData.length);
								if(pcm != null && pcm.length > 0){
									audio_track.write(pcm, 0, pcm.length);
								}
							}
						}else{
							// an ADTS sync word (0xFFF) at the packet's start marks AAC audio
							for(i = 0; i < Math.min(1, videoData.length - 1); i++){
								// The sync test needs two bytes. Packets shorter than 2 bytes are
								// never taken as AAC.
								if(videoData[i] == (byte)0xff && (videoData[i + 1]&0xf0) == 0xf0){
									isGetaacHead = true;
									break;
								}
							}
							// The output track is created on the first audio packet: AAC plays as
							// 16 kHz stereo, G.711u as mono at sampleRate. Both buffers are twice
							// the platform minimum.
							int audio_track_size = 0;
							if(isGetaacHead){
								if (audio_track == null){
									audio_track_size = AudioTrack.getMinBufferSize(16000,
											AudioFormat.CHANNEL_CONFIGURATION_STEREO,
											AudioFormat.ENCODING_PCM_16BIT);
									audio_track = new AudioTrack(
											AudioManager.STREAM_MUSIC, 16000, 
											AudioFormat.CHANNEL_CONFIGURATION_STEREO,
											AudioFormat.ENCODING_PCM_16BIT, 
											audio_track_size*2, 
											AudioTrack.MODE_STREAM);	
									audio_track.setStereoVolume(1.0f, 1.0f);
									audio_track.play();
									Log.i("TAG", "004 PB ffmpeg_tsToh264 AAC audio_track_size:" + audio_track_size);
								}
								if(aacd == null){
									aacd = new nativefaadAudio();
									int cc = aacd.nativeAACInit(videoData, videoData.length);
									if(cc < 0){
										aacd.nativeAACClose();
										aacd = null;
										isGetaacHead = false;
									}
								}
								if(aacd != null){
									byte pcm[] = aacd.nativeAACDecode(videoData, videoData.length);
									if(pcm != null && pcm.length > 0){
										audio_track.write(pcm, 0, pcm.length);
									}
								}
							}else{
								if(g711u == null)
									g711u = new G711UCodec();
								if (audio_track == null){
									audio_track_size = AudioTrack.getMinBufferSize(sampleRate,
											AudioFormat.CHANNEL_CONFIGURATION_MONO,
											AudioFormat.ENCODING_PCM_16BIT);
									audio_track = new AudioTrack(
											AudioManager.STREAM_MUSIC, sampleRate, 
											AudioFormat.CHANNEL_CONFIGURATION_MONO,
											AudioFormat.ENCODING_PCM_16BIT, 
											audio_track_size*2, 
											AudioTrack.MODE_STREAM);	
									audio_track.setStereoVolume(1.0f, 1.0f);
									audio_track.play();
									Log.i("TAG", "0041 PB ffmpeg_tsToh264 G711 audio_track_size:" + audio_track_size);
								}
								if(g711u != null){
									// G.711u gives one 16-bit sample per byte, so a 160-byte
									// packet becomes 160 samples, 20 ms at 8000 Hz.
									short[] playBuffer = new short[videoData.length];
									g711u.decode(playBuffer, videoData, videoData.length, 0);
									audio_track.write(playBuffer, 0, playBuffer.length);
								}
							}
						}
						avcodec.av_free_packet(pkt);
					}
				} catch (Exception e2) {
					if (pkt != null) {
						try {
							avcodec.av_free_packet(pkt);
						} catch (Exception e) {}
					}
				}
			}
			// Releases the input, the audio track and the AAC decoder on every exit from the loop.
			try {
				avformat.avformat_close_input(input_fmtctx);
			} catch (Exception e) {}
			if(audio_track != null){
				audio_track.flush();
				audio_track.stop();
				audio_track.release();
			}
			if(aacd != null)
				aacd.nativeAACClose();
			return isSub;
		}
	}
}
