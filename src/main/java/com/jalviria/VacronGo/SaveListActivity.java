/*
 * Lists the video files saved in the VacronGo/videos folder on external storage, plays a tapped
 * file in the VideoView, and lets the user share or delete it. Each resume rescans the folder into
 * child_video_OnLock, keeping thumbnails already made, and starts SetImageAsyncTask_save. That
 * task builds missing thumbnails on a background thread and sends each one to the handler, which
 * stores it in the row map and the row view if the name at that position still matches. Tapping a
 * row sends the name to the same handler for playback and adds it to a comma-separated list in
 * SharedPreferences, which decides the rows whose marker is hidden. Two tab buttons switch
 * selectTab and rebind the list, and orientation changes hide the list in landscape.
 */
package com.jalviria.VacronGo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.jalviria.VacronGo.util.FlatTabGroup;
import com.jalviria.VacronGo.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SaveListActivity extends Activity {

	/**
	 * Share button, shown only while the MediaController is visible (see onWindowFocusChanged).
	 */
	ImageView ibtnShare; // 分享按鈕
	RelativeLayout rl_video;
	
	private ListView lv_file; // listView
	private MediaController mController;

	public static String mCallbackUrl = "";
	private AlertDialog.Builder builder = null;
	//建立一個字串陣列
	private String[] shareTypeMenu = new String[4];
	/**
	 * Comma-separated names of files already opened; loaded from preferences in onResume and
	 * extended by setClickFileName.
	 */
	private String clickFileName = "";
	
	private VideoView video_player;
	/**
	 * Preference key under which the comma-separated list of opened files is stored.
	 */
	private static final String SAVE_FILE_DATE = "SAVE_FILE_DATE";
	/**
	 * Name of the SharedPreferences file that holds that list.
	 */
	private static final String SAVE_CLICKFILE_DATE = "SAVE_DATE";
	/**
	 * Values for selectTab: ON_LOCK shows child_video_OnLock and LOCK shows child_video_Lock.
	 */
	private static final int ON_LOCK = 0;
	private static final int LOCK = 1;
	
	private static final String AUTH_URL = "https://api.instagram.com/oauth/authorize/";
	private static final String TOKEN_URL = "https://api.instagram.com/oauth/access_token";
	private static final String API_URL = "https://api.instagram.com/v1";

	private FlatTabGroup tabGroup;
	private RadioButton tabGroup_RB_Lock, tabGroup_RB_OnLock;
	private ArrayList<RadioButton> listOfRadioButtons;

	private SharedPreferences SP_FileClick;
	/**
	 * Current thumbnail task; it is cancelled on resume, on pause and before a tab switch starts a
	 * new one.
	 */
	SetImageAsyncTask_save setImageAsyncTask = null;
	
	private int selectTab = ON_LOCK;
	/**
	 * Position of the last tapped row, or -1 when none; reset in onPause.
	 */
	private int selectItem = -1;
	/**
	 * Name of the last tapped file; used for row highlighting, playback and sharing.
	 */
	private String currFileName;
	String dir_path_videos;
	private ImageView iv_bg = null;
	private String delFileName;
	ListAdapter adapter = null;
	/**
	 * Rows of the two tabs; each map holds the file name under "child" and a thumbnail Bitmap, or
	 * null, under "image".
	 */
	List<Map<String, Object>> child_video_OnLock ;
	List<Map<String, Object>> child_video_Lock ;
	List<Map<String, Object>> child_video;
	List<Map<String, String>> child_video_L;
	List<Map<String, String>> child_video_P;
	List<Map<String, String>> child_video_D;
	List<Map<String, Object>> child_video_ALL;
	private LinearLayout ll_title = null,ll_lv = null,ll_video_bg = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_savelist);
		
		rl_video = ((RelativeLayout) this.findViewById(R.id.rl_video));
		ibtnShare = ((ImageView) this.findViewById(R.id.ibtnShare));
		lv_file = ((ListView) this.findViewById(R.id.lv_file));
		tabGroup = (FlatTabGroup) findViewById(R.id.tabGroup);
		video_player = (VideoView) this.findViewById(R.id.videoView);
		ll_title = (LinearLayout)findViewById(R.id.ll_title);
		ll_lv = (LinearLayout)findViewById(R.id.ll_lv);
		ll_video_bg = (LinearLayout)findViewById(R.id.ll_video_bg);
		iv_bg = (ImageView) findViewById(R.id.iv_save_background);
		Util.deleteDownloadTmpFile();
		// init must run after the views are found, because it wires the media controller, the
		// adapter and the listeners to them.
		init();
	}
	
	 @Override
	 protected void onResume() 
	 {
		super.onResume();
		try{
			// Preferences are opened before getFileName, which reads through SP_FileClick.
			SP_FileClick = getSharedPreferences(SAVE_CLICKFILE_DATE,MODE_PRIVATE);
			clickFileName = getFileName();
			// A running thumbnail task is cancelled before the rescan, because initChildDataList
			// starts a fresh one.
			if(setImageAsyncTask!=null) {
		    	setImageAsyncTask.cancel(true);
		    	Log.d("TAG", "setImageAsyncTask onResume ");
		    }
		    video_player.setVisibility(View.VISIBLE);
		    initChildDataList(dir_path_videos);
		    initRBUI();
		}
		catch(Exception e){
			// Any exception in the refresh is only logged, and the list stays as it was.
			Log.d("TAG", "onResume err");
		}
	}
	
	 @Override
	 protected void onPause() {
		 super.onPause();
		 // Clears the selection, stops playback and cancels the thumbnail task so it does not keep
		 // posting thumbnails while the screen is hidden.
		 selectItem = -1 ;
		 try{
			 video_player.stopPlayback();
			 video_player.setVisibility(View.INVISIBLE);
		 }catch (Exception e){}
		 if(setImageAsyncTask!=null) {
		    	setImageAsyncTask.cancel(true);
		    	Log.d("TAG", "setImageAsyncTask onStop ");
		 }
	 }
	
	 @Override
	 protected void onDestroy() 
	 {
 		super.onDestroy();


	}
	/**
	 * Returns the stored comma-separated list, or an empty string when the key is absent or
	 * reading fails, as it does before SP_FileClick is set.
	 */
	private String getFileName(){
		String fileName = "";
		try{
			fileName =  SP_FileClick.getString(SAVE_FILE_DATE, "");
		}catch (Exception e){
			
		}
		return fileName;
	}
	/**
	 * Adds name to the opened list and saves it unless indexOf already finds it in the text. This
	 * is a substring test, so a name contained in a longer stored name counts as present. Example:
	 * with "b.mp4" stored, adding "a.mp4" saves "b.mp4,a.mp4".
	 */
	private void setClickFileName(String name){
		try{
			if(clickFileName.indexOf(name) < 0)
			{
				if(clickFileName.equalsIgnoreCase(""))
				{
					clickFileName =  name;
				}
				else{
					clickFileName =  clickFileName + ","+ name;
				}										
				SP_FileClick.edit().putString(SAVE_FILE_DATE, clickFileName).commit();
			}				
		}catch (Exception e){
			Log.d("TAG", "setClickFileName err");
		}	
	}
	/**
	 * Substring test against clickFileName: true when name appears anywhere in the stored text.
	 */
	private boolean isClicked(String name){	
		return clickFileName.indexOf(name) >= 0;	
	}
	// 從已點選清單中移除被刪除的檔名
	private boolean Updated(String names){	
		// Reads the saved list from preferences, keeps each entry not found inside names, and
		// saves the rest. Example: stored "a.mp4,b.mp4" with names "a.mp4" saves "b.mp4". Returns
		// false only when an exception is caught. clickFileName itself is not changed, so it keeps
		// the removed name until onResume reloads it.
		try{
			String mName = "";
			String[] mNames = getFileName().split(",");
			for(int i = 0; i < mNames.length ;i++)
			{
				if(names.indexOf(mNames[i]) >= 0)
				{
					continue;
				}			
				else if (mName.equals(""))
				{
					mName =  mNames[i];
				}
				else{
					mName =  mName + ","+ mNames[i];
				}		
			}
			SP_FileClick.edit().putString(SAVE_FILE_DATE, mName).commit();
			return true;
		}catch (Exception e){
			
		}
		return false;
	}
		/**
		 * Fills the share menu labels and links the media controller to the player, then builds
		 * the lists and the adapter, reads the tab buttons and wires the listeners. setListener
		 * must come after setGroup because it uses the radio buttons.
		 */
		private void init()
		{			
			shareTypeMenu[0] = "Facebook"; 
			shareTypeMenu[1] = "Youtube"; 
			shareTypeMenu[2] = "IG"; 
			shareTypeMenu[3] = getResources().getString(R.string.cancel);
			 
			mController = new MediaController(this);
			video_player.setMediaController(mController);
			mController.setMediaPlayer(video_player);
		
			initLV();
			setGroup();
			setListener();
			
		}
		private void initLV(){
			child_video_OnLock = new ArrayList<Map<String, Object>>();
			child_video_Lock = new ArrayList<Map<String, Object>>();
			child_video = new ArrayList<Map<String, Object>>();
			child_video_L = new ArrayList<Map<String, String>>();
			child_video_P = new ArrayList<Map<String, String>>();
			child_video_D = new ArrayList<Map<String, String>>();		
			child_video_ALL = new ArrayList<Map<String, Object>>();
			// Folder that is scanned for videos; playVideo, ShareVideo and the delete action each
			// build the same path themselves.
			dir_path_videos = Environment.getExternalStorageDirectory().getAbsolutePath() +"/VacronGo/videos";
			// The list starts bound to child_video_OnLock, which matches the default selectTab of
			// ON_LOCK.
			adapter = new ListAdapter(this,child_video_OnLock);
			lv_file.setAdapter(adapter);
		}
		
		private void setGroup(){
			
			try{
				// The radio buttons are taken only when the group has exactly two children;
				// otherwise the fields stay null, and setListener depends on them.
				if (tabGroup.getChildCount() == 2){
					listOfRadioButtons = tabGroup.getadioBtn();	
					tabGroup_RB_OnLock = listOfRadioButtons.get(0);
					tabGroup_RB_Lock = listOfRadioButtons.get(1);
		
				}
			}catch(Exception ex){}
		}
		
		/**
		 * Reapplies the selected tab after a rescan so the list rebinds to the refreshed rows.
		 */
		private void initRBUI(){
			switch (selectTab) 
			{
				case ON_LOCK:
					setRB_OnLock_Data();
					break;
				case LOCK:
					setRB_Lock_Data();
					break;
			}
		}
		/**
		 * Binds a fresh adapter over child, so the list shows exactly that list object; exceptions
		 * are swallowed.
		 */
		private void updateLVDate(List<Map<String, Object>> child){
			try{
				adapter = new ListAdapter(this,child);
				lv_file.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
			catch(Exception e){
				
			}
		}
		@Override
		public void onWindowFocusChanged(boolean hasFocus) 
		{
			super.onWindowFocusChanged(hasFocus);
			
			// The share button's visibility follows the MediaController and is checked each time
			// window focus changes.
			if(mController.isShown()){
				ibtnShare.setVisibility(View.VISIBLE);
			}else{
				ibtnShare.setVisibility(View.INVISIBLE);
			}
		}
		
		private void setListener()
		{
			ibtnShare.setOnClickListener(share_OnLock_OnClickListener);
			ibtnShare.setOnTouchListener(iBtnWiFiTouchListenerfocolor);
			tabGroup_RB_OnLock.setOnClickListener(RB_OnLock_OnClickListener);
			tabGroup_RB_Lock.setOnClickListener(RB_Lock_OnClickListener);
			lv_file.setOnScrollListener(new AbsListView.OnScrollListener() 
			{
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount)
				{
					// On every scroll, recolours each visible row: the row whose name equals
					// currFileName gets the click colour and the others the plain colour. The
					// isClicked marker is hidden for names already opened. getView does not set
					// these, so recycled rows would otherwise keep the look of the row they showed
					// before.
					for(int i=0;i<visibleItemCount;i++)
					{
						View mView1 = lv_file.getChildAt(i);
						if(mView1!= null)
						{
							ViewHolder m_holder1 =  (ViewHolder) mView1.getTag();
							if(m_holder1.sFileName.getText().equals(currFileName))
							{
								m_holder1.hScrollView.setBackgroundResource(R.color.moto_click_color);
							}
							else{
								m_holder1.hScrollView.setBackgroundResource(R.color.moto_color_no); 
							}
							if (isClicked(m_holder1.sFileName.getText().toString()))
							{
								m_holder1.isClicked.setVisibility(View.INVISIBLE);
							}		
							else{
								m_holder1.isClicked.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			});
			// Row clicks only log; selection is handled by the click listener on the file name in
			// getView.
			lv_file.setOnItemClickListener(new AdapterView.OnItemClickListener
			    () {
			    @Override
			    public void onItemClick(AdapterView<?> parent, View view, int pos,
			      long id) {	
				    Log.d("TAG", "");
			    }
			});
		}
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) 
		{
			super.onActivityResult(requestCode, resultCode, data);
	
		}
		
		//======自定義Listener===============
		//分享按鈕 點擊事件
		private View.OnClickListener share_OnLock_OnClickListener = new View.OnClickListener() 	{
			@Override
			public void onClick(View v) {
				ShareVideo();
			}
		};				
		//RadioButton onLock 點擊事件
		private View.OnClickListener RB_OnLock_OnClickListener = new View.OnClickListener() 	{
			@Override
			public void onClick(View v) {
				// Acts only when the other tab was selected: it cancels the running thumbnail
				// task, rebinds to child_video_OnLock and starts a new task for that tab's rows.
				if(selectTab != ON_LOCK){
					if(setImageAsyncTask!=null) {
				    	setImageAsyncTask.cancel(true);
				    	Log.d("TAG", "setImageAsyncTask onResume ");
				    }
					setRB_OnLock_Data();
				    setImageAsyncTask = (SetImageAsyncTask_save) new SetImageAsyncTask_save().execute();
				}
			}
		};
		
		//RadioButton Lock 點擊事件
		private View.OnClickListener RB_Lock_OnClickListener = new View.OnClickListener() 	{
			@Override
			public void onClick(View v) {
				// Same steps for the LOCK tab, binding child_video_Lock.
				if(selectTab != LOCK){
					if(setImageAsyncTask!=null) {
				    	setImageAsyncTask.cancel(true);
				    	Log.d("TAG", "setImageAsyncTask onResume ");
				    }
					setRB_Lock_Data();
				    setImageAsyncTask = (SetImageAsyncTask_save) new SetImageAsyncTask_save().execute();
				}
			}
		};
	
		
		//==Handler==Start=========
		private Handler handler = new Handler() {
			@Override
			public void handleMessage( Message msg ) {
				String FileName = "";
				// Runs on the thread that created the handler, which is the main thread because
				// the handler is built with the activity. A message with what 1 carries a file
				// name to play; what 2 carries a thumbnail map from setImage_Video.
				switch(msg.what)
				{
					case 1:						
						FileName = (String) msg.obj;
						// An empty name leaves the background image showing instead of starting
						// playback.
						if(!FileName.equals("") && !FileName.equals(null))
						{
							playVideo(FileName);
							iv_bg.setVisibility(View.GONE);
						}else{
							iv_bg.setVisibility(View.VISIBLE);
						}
						break;
					case 2:
						try{							
							// An empty map, sent when no thumbnail was made, makes the unboxing of
							// "p" throw, and the catch skips the update.
							Map<String, Object> map = (Map<String, Object>)msg.obj;
							if(map != null)
							{								
								Bitmap bitmap = (Bitmap)map.get("b");
								int Lpos = (Integer)map.get("p");
								String Lname = (String)map.get("n");
								if(bitmap != null)
								{									
									
									// Finds the row view for Lpos. A visible row comes from
									// getChildAt(Lpos - first): for example, first visible 3 with
									// 5 children gives the range 3..7, and Lpos 5 maps to child 2.
									// A position off screen gets a throwaway view from getView, so
									// in effect only the stored map is updated.
									final int firstListItemPosition = lv_file.getFirstVisiblePosition();
								    final int lastListItemPosition = firstListItemPosition + lv_file.getChildCount() - 1;
								    final  ViewHolder tag;
								    if (Lpos < firstListItemPosition || Lpos > lastListItemPosition ) 
									{
								    	View view = lv_file.getAdapter().getView(Lpos, null, lv_file);
								    	tag = (ViewHolder) view.getTag();
								    } 
								    else 
								    {
								    	final int childIndex = Lpos - firstListItemPosition;
								    	View view = lv_file.getChildAt(childIndex);
								        tag = (ViewHolder) view.getTag();
								    }								
									if(tag != null)
									{
										Map<String, Object> tmp;
										// The position is looked up in the list of the tab that is
										// selected now.
										if(selectTab == LOCK)
										{
											 tmp = child_video_Lock.get(Lpos);
										}
										else
										{
											tmp = child_video_OnLock.get(Lpos);
										}
										
										String name = (String) tmp.get("child");
										// The name check drops a thumbnail whose position now
										// holds another file, as happens after a rescan or a tab
										// switch. Storing the bitmap in the map lets getView reuse
										// it when the row is rebuilt.
										if(name.equals(Lname))
										{
											tmp.put("image",bitmap);
											tag.iv_image.setImageBitmap(bitmap);
										}
									}
								}
							}
						}catch(Exception ex){}				
						break;
					}
				super.handleMessage(msg);
			}
		};
		//===Handler===End=========
		
		/******************
		 * 	私有Class 繼承自BaseAdapter
		 * 	設定ListView的View 要顯示的內容
		 * 	採用ViewHolder 提升效能
		 * 		1.複用Item View
		 * 		2.把圖片、文字抽離到ViewHolder
		 **************************/
		public class ListAdapter extends BaseAdapter 
		{
			
			private LayoutInflater mInflater;
			List<Map<String, Object>> mItemList;
			/**
			 * Screen size in pixels, taken at construction; vWidth sets the split between the
			 * thumbnail and the name.
			 */
			int vWidth ;
			int vHeight;
			/**
			 * Keeps itemList by reference, so changes to that list show after notifyDataSetChanged
			 * or a rebind.
			 */
			public ListAdapter(Context context, List<Map<String, Object>> itemList) 
			{
				//選用用mInflater抓取自訂的layout作畫面
				mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				mItemList = itemList;
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				vWidth = dm.widthPixels;
				vHeight = dm.heightPixels;
			}		
			@Override
			public int getCount()
			{
				return mItemList.size();
			}	
			@Override
			public Object getItem(int position) 
			{
				// Returns the position itself, not the row map; callers read mItemList directly.
				return position;
			}	
			@Override
			public long getItemId(int position) 
			{
				return position;
			}	
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) 
			{
				final int m_position = position;
				ViewHolder holder;
				// The view is inflated and its holder attached only when no recycled view is
				// passed in. A recycled view reuses its holder, so every per-row value below must
				// be set on each call.
				if (convertView == null) 
				{
					holder = new ViewHolder();
					//讓convertView的layout = res/layout/device_list_file_child.xml
					convertView = mInflater.inflate(R.layout.device_list_file_child, null);
					holder.hScrollView = (HorizontalScrollView)convertView.findViewById(R.id.hScrollView);
					holder.sFileName = (TextView) convertView.findViewById(R.id.tv_filename);
					holder.btn_delete = (Button) convertView.findViewById(R.id.btn_delete);
					holder.iv_image = (ImageView)convertView.findViewById(R.id.iv_saveimage);
					holder.isClicked = (TextView) convertView.findViewById(R.id.tvIsClickrd);
					try{
						Locale l = Locale.getDefault();
						// For languages other than Chinese, the marker text is set to size 25.
						if(l.getLanguage().indexOf("zh") < 0)
							holder.isClicked.setTextSize(25);
					}catch (Exception e){
						
					}
					convertView.setTag(holder);   
					holder.sFileName.setFocusable(false);
					holder.sFileName.setFocusableInTouchMode(false);
				}
				else
				{
					holder = (ViewHolder)convertView.getTag();
				}	
				// Row height is a quarter of the list's current height, so about four rows fill
				// it; getHeight is 0 before the first layout.
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, lv_file.getHeight()/4);
				convertView.setLayoutParams(lp);
				final String fileName = (String) mItemList.get(position).get("child");
				
				holder.sFileName.setText(fileName);
				
				//設定layout_width
				int width = (int) (vWidth*0.26);
				holder.sFileName.setWidth(vWidth - width);
				holder.iv_image.getLayoutParams().width = width;
				//設定影片預覽圖
				
				try{
					// Uses the stored thumbnail when there is one; otherwise shows the placeholder
					// until the handler supplies one.
					Bitmap bitmap = (Bitmap) mItemList.get(position).get("image");
					if(bitmap != null)
					{
						holder.iv_image.setImageBitmap(bitmap);
					}
					else
					{
						holder.iv_image.setImageResource(R.drawable.no_image);
					}
				}
				catch (Exception e)
				{
				}
				
				// The listener is set on every getView call so that it captures this call's
				// position and file name.
				holder.sFileName.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 		
					{
						selectItem = m_position;
						Log.d("TAG", "OnClickListener selectItem = " + selectItem );
						// The tapped row is found as a visible child at its position minus the
						// first visible position.
						final int firstListItemPosition = lv_file.getFirstVisiblePosition();
						View mView1 = lv_file.getChildAt(m_position-firstListItemPosition);
						final ViewHolder m_holder1 =  (ViewHolder) mView1.getTag();
						m_holder1.hScrollView.setBackgroundResource(R.color.moto_click_color);
						currFileName = m_holder1.sFileName.getText().toString();		
						// Playback goes through the handler with what 1. The short thread only
						// sends the message, so playVideo and the view changes still run on the
						// handler's thread.
						new Thread(new Runnable(){ public void run(){
							Message msg = new Message();
							msg.what = 1;
							msg.obj = currFileName;							
							handler.sendMessage(msg);
						} }).start();
						
						// Records the name as opened and hides its marker at once instead of
						// waiting for the next scroll.
						setClickFileName(currFileName);
						m_holder1.isClicked.setVisibility(View.INVISIBLE);
						
						// Other visible rows are scrolled back to the start and lose the
						// highlight, so only the tapped row stays marked.
						for(int i = 0;i <lv_file.getChildCount();i++)
						{
							if(i+firstListItemPosition != m_position)
							{
								View mView = lv_file.getChildAt(i);
								if(mView != null)
								{
									ViewHolder m_holder =  (ViewHolder) mView.getTag();
									m_holder.hScrollView.scrollTo(0,0);
									m_holder.hScrollView.setBackgroundResource(R.color.moto_color_no);
								}
							}
						}
					}
				});

				
				holder.btn_delete.setOnClickListener(new View.OnClickListener() 
				{				
					@Override
					public void onClick(View v) 
					{
						// The dialog is shown only when the current tab's list has rows.
						if(selectTab == ON_LOCK && child_video_OnLock.size()>0 || selectTab == LOCK && child_video_Lock.size() > 0) 
						{
							new AlertDialog.Builder(SaveListActivity.this)
							.setCancelable(false)
							.setTitle(getResources().getString(R.string.Alert_Title_Msg))
							.setMessage(getResources().getString(R.string.Alert_Title_Delete_Msg))
							.setPositiveButton(getResources().getString(R.string.about_confirm), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int whichButton) 
								{
									try
									{
										// Deletes by the name captured when this row was bound,
										// then rescans the folder, rebinds the current tab and
										// removes the name from the saved list. The result of
										// delete is not checked, so if deletion fails the rescan
										// still lists the file.
										String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() +"/VacronGo/videos";
										File dir = new File(file_path);
										File file = new File(dir, fileName);
										file.delete();
										initChildDataList(dir_path_videos);
										switch (selectTab) 
										{
											case ON_LOCK:
												updateLVDate(child_video_OnLock);
												break;
											case LOCK:
												updateLVDate(child_video_Lock);
												break;
										}
										
										Updated(fileName);
									}
									catch (Exception e)
									{
									}	
								}
							}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
							{
								@Override
								public void onClick(DialogInterface dialog, int whichButton) 
								{
								}
							}).show();
						}
					}
				});
				return convertView;
			}
		
		}		
		/*****************************
		 * class ViewHolder 
		 * 		對應ListAdapter內getView(final int position, 
		 * 		View convertView, ViewGroup parent)
		 * 		放在Item內作顯示的元件 EX:ImageView , TextView...
		 ****************************/
		public final class ViewHolder
		{
			/**
			 * Row parts, found once in getView and kept as the view's tag; hScrollView wraps the
			 * row and is reset and recoloured on selection.
			 */
			public HorizontalScrollView hScrollView;
			public ImageView iv_image;
			public TextView sFileName;
			public Button btn_delete;
			public TextView isClicked;
		}
		
		/**
		 * Marks ON_LOCK as selected, colours the checked button white and the other one teal, then
		 * binds that tab's rows.
		 */
		private void setRB_OnLock_Data() 
		{
			selectTab = ON_LOCK;
			tabGroup_RB_OnLock.setChecked(true);
			tabGroup_RB_Lock.setChecked(false);
			tabGroup_RB_OnLock.setTextColor(Color.WHITE);
			tabGroup_RB_Lock.setTextColor(Color.parseColor("#00546b"));
			updateLVDate(child_video_OnLock);
			
		}
		/**
		 * Mirror of setRB_OnLock_Data for the LOCK tab.
		 */
		private void setRB_Lock_Data()  
		{
			selectTab = LOCK;		
			tabGroup_RB_OnLock.setChecked(false);
			tabGroup_RB_Lock.setChecked(true);
			tabGroup_RB_OnLock.setTextColor(Color.parseColor("#00546b"));
			tabGroup_RB_Lock.setTextColor(Color.WHITE);
			updateLVDate(child_video_Lock);
		}
		//取得該資料夾下的所有影片檔(除了".h264")
		private void initChildDataList(List<Map<String, String>> child,String file_path) 
		{
			// Fills child with one map per plain file, keyed "child", and skips any file whose
			// last five characters are ".h264". The list is cleared first, so it stays empty if
			// listFiles returns null for a missing folder. A name shorter than five characters
			// makes substring throw, and the scan stops there.
			try{  
				child.clear();		
				File dir = new File(file_path);  
		        for (File f : dir.listFiles())    
		        {  
		        	if (f.isFile())  
		            {  
		        		String name = f.getName();
		        		if(!name.substring(name.length()-5, name.length()).equals(".h264")) 
		        		{
				             Map<String, String> childData = new HashMap<String, String>();
				             childData.put("child", name);
				             child.add(childData);
		        		}
		            }   
		        }  
			}
			catch(Exception e){e.getStackTrace();}
		}		
		// 重新讀取影片清單，保留已產生的縮圖
		private void initChildDataList(String file_path)
		{
			try{  
				// Copies the old rows first so thumbnails can be carried over by name after the
				// lists are cleared. Example: if "a.mp4" had a bitmap and is still in the folder,
				// its new map gets that bitmap and the task skips it.
				List<Map<String, Object>> child_video_OnLock_old = new ArrayList<Map<String, Object>>(child_video_OnLock);
				
				// Every list is cleared before the scan, and only child_video_OnLock is refilled
				// below.
				child_video_Lock.clear();
				child_video_OnLock.clear();
				
				child_video.clear();
				child_video_ALL.clear();
				child_video_L.clear();
				child_video_P.clear();
				child_video_D.clear();
				
				// Same filter and failure cases as the other overload; a missing folder leaves the
				// lists empty, and no task is started.
				File dir = new File(file_path);  

		        for (File f : dir.listFiles())    
		        {  
		        	if (f.isFile())  
		            {  
		        		String name = f.getName();
		        		if(!name.substring(name.length()-5, name.length()).equals(".h264")) 
		        		{	
							Map<String, Object> childData = new HashMap<String, Object>();
							childData.put("child", name);
							childData.put("image", null);
							child_video_OnLock.add(childData);							
							// Linear search of the old rows for each file, so the cost grows with
							// the product of the old and new counts.
							for(int j =0 ;j < child_video_OnLock_old.size() ;j++)
							{
								Map<String, Object> tmp = child_video_OnLock_old.get(j);
								
								if(((String)tmp.get("child")).equals(name)){
									childData.put("image", tmp.get("image"));
									break;
								}
							}				        
		        		}
		            }   
		        }  
		        sort(child_video_OnLock);
		        sort(child_video_Lock);
				// Starts thumbnail generation for the selected tab; rows that kept a bitmap are
				// skipped by the task.
				setImageAsyncTask = (SetImageAsyncTask_save) new SetImageAsyncTask_save().execute();
			}
			catch(Exception e){e.getStackTrace();}
			
		}
		

		/*********************************************
		* 依檔名由大到小排序
		**************************/
	    private static   void sort(List<Map<String, Object>> data) 
	    {
	           // Compares b to a so that names sort in descending order, for example "b.mp4"
	           // before "a.mp4".
	           Collections.sort(data, new Comparator<Map>()   
	           {
		           public int compare(Map o1, Map o2)   
		           {  				
			        	  String a = (String) o1.get("child");
			        	  String b = (String) o2.get("child");
			              return b.compareTo(a); 					              
				       
		           }
	           }); 
	    }
		
		/***************************************
		 * 播放影片 
		 * @param 	fileName
		 **************************/
		private void playVideo(String fileName)
		{
			String m_FileName = fileName;
			try 
			{				
				// Builds the file under the videos folder and hands its path to the player as a
				// URI; any exception is swallowed.
				String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() +"/VacronGo/videos";
				File dir = new File(file_path);
				File file = new File(dir, m_FileName);
				video_player.setVideoURI(Uri.parse(file.getPath()));
				//強制點選停顿的View切換成播放模式
				video_player.requestFocus();
				//开始播放
		        video_player.start();
			} catch (Exception e) {
			}		
		}
				
		/**
		 * True while the portrait layout is shown; configurationChanged acts only when the
		 * orientation differs from the last one recorded.
		 */
		private boolean isPort = true;
		
		boolean isLandscapeMode = false;
		/**
		 * Shows or hides the title, the list and the Table_Flow tab bar and title for the new
		 * orientation, so landscape leaves only the video area. Its name differs from
		 * onConfigurationChanged, so it is a plain public method that forwards the configuration
		 * to the Activity's handler. Orientations other than portrait and landscape change
		 * nothing.
		 */
		public void configurationChanged(Configuration newConfig) 
		{	
			
		
			super.onConfigurationChanged(newConfig);
			if(newConfig.orientation==Configuration.ORIENTATION_PORTRAIT)// 直的
			{
				if(!isPort)
				{
					isPort=true;
					isLandscapeMode = false;
					ll_title.setVisibility(View.VISIBLE);
					ll_lv.setVisibility(View.VISIBLE);
					Table_Flow.ll_tabbtn.setVisibility(View.VISIBLE);
					Table_Flow.ll_title.setVisibility(View.VISIBLE);
				}
			}
			else if(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE)// 橫的
			{
				if(isPort)
				{
					isPort=false;
					isLandscapeMode = true;
					ll_title.setVisibility(View.GONE);
					ll_lv.setVisibility(View.GONE);
					Table_Flow.ll_tabbtn.setVisibility(View.GONE);
					Table_Flow.ll_title.setVisibility(View.GONE);
					Log.i("2MobileView","PORT -> LAND");
				}
			}
			
					
		}
	
		private View.OnTouchListener iBtnWiFiTouchListenerfocolor = new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Swaps to the pressed icon on ACTION_DOWN and back on ACTION_UP. Returning false
				// lets the event reach the click listener.
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					ibtnShare.setImageResource(R.drawable.btn_share_icon_dow);
					Log.i("log", "action_down");
				}
				else if(event.getAction()==MotionEvent.ACTION_UP){
					Log.i("log", "action_up");
					ibtnShare.setImageResource(R.drawable.btn_share_icon);
				}
				return false;
			}
		};
		/***************************************
		 * 縮圖，產生後交給handler更新畫面
		 * @param 	fileName 	-->	檔案名稱
		 * 			p		 	-->	清單位置
		 **************************/
		private void setImage_Video(String fileName,final int p) 
		{
			try
			{
				// Called on the task's background thread. The map stays empty if no thumbnail was
				// made, and a message with what 2 is sent either way so the handler does the view
				// work.
				Map<String, Object> map = new HashMap<String, Object>();
				String file_path = dir_path_videos;
				try 
				{			
					File dir = new File(file_path);
					File file = new File(dir, fileName);
					// MINI_KIND requests the smaller thumbnail size; createVideoThumbnail returns
					// null when no frame can be read.
					Bitmap bitmap =   ThumbnailUtils.createVideoThumbnail(file.getPath(),MediaStore.Images.Thumbnails.MINI_KIND);
					if(bitmap != null)
					{
						map.put("b", bitmap);
						map.put("p", p);
						map.put("n", fileName);						
					}
				} catch (Exception e) {}
				Message msg = new Message();
				msg.what = 2;
				msg.obj = map;
				handler.sendMessage(msg);
			
			}
			catch(Exception e)
			{
			}
		}		
		
		/**************************************************
		 * 分享按鈕
		 */
		private void ShareVideo()
		{
			        	try{
			        			if(currFileName !=null && !currFileName.equals(""))
			        			{
			        				String file_path =Environment.getExternalStorageDirectory().getAbsolutePath()+"/VacronGo/videos";
			        				File dir = new File(file_path);
			        				File file = new File(dir, currFileName);
				        			Uri local = Uri.fromFile(file);
				        			//可以爲任意類型，包括圖片、文本、HTML、音樂以及其它的二進制數據。
				        			String type="video/*";
				        			Intent share = new Intent(Intent.ACTION_SEND);
				        			share.setType(type); 
				        			//分享發送的數據放進去
				        			share.putExtra(Intent.EXTRA_STREAM, local);
				        			//調用系統可以分享的組件
				        			startActivity(Intent.createChooser(share, getResources().getString(R.string.share)));
			        			}
			        	}
			        	catch (Exception e){}
			
		}
		/**
		 * Walks the rows of the selected tab in order on a background thread and calls
		 * setImage_Video for each row whose image is still null. selectTab is read once to pick
		 * the list. isCancelled is checked before each row, so a cancelled task stops at the next
		 * row.
		 */
		private class SetImageAsyncTask_save extends AsyncTask<Void, Void, Void> 
		{
		    protected Void doInBackground(Void... params) {	    	
		    	try{
		    		if(selectTab == LOCK)
		    		{
		    			for(int i = 0;i<child_video_Lock.size();i++)
						{
							if(isCancelled())
							{
								 Log.d("TAG", "setImageAsyncTask isCancelled");
								 break;
							}
							Map<String, Object> tmp = child_video_Lock.get(i);
							String fileName = (String) tmp.get("child");
							Bitmap bitmap = (Bitmap) tmp.get("image");
							
								if(bitmap == null)
								{
									setImage_Video(fileName,i);
								}
							
						}	
		    		}
		    		else
		    		{
		    			for(int i = 0;i<child_video_OnLock.size();i++)
						{
		    				if(isCancelled()) 
		    				{
		    					 Log.d("TAG", "setImageAsyncTask isCancelled");
		    					 break;
		    				}
		    				Map<String, Object> tmp = child_video_OnLock.get(i);
							String fileName = (String) tmp.get("child");
							Bitmap bitmap = (Bitmap) tmp.get("image");
							
								if(bitmap == null)
								{
									setImage_Video(fileName,i);
								}
							
						}		
		    		}
					Log.d("TAG", "setImageAsyncTask end");
				} catch (Exception e){}
				return null;
		    }

		    /**
		     * Nothing to do after the loop, because each thumbnail has already been posted to the
		     * handler.
		     */
		    protected void onPostExecute(Void result) 
		    {
		    	
		    }
		}
		
		//==HTTP==
		
		private String streamToString(InputStream is) throws IOException 
		{
		    /*
		     * To convert the InputStream to String we use the BufferedReader.readLine()
		     * method. We iterate until the BufferedReader return null which means
		     * there's no more data to read. Each line will appended to a StringBuilder
		     * and returned as String.
		     */
		    String str = "";
		    // A null stream gives an empty string.
		    if (is != null) 
		    {
		        StringBuilder sb = new StringBuilder();
		        try 
		        {
		            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		            String line;
		            while ((line = reader.readLine()) != null) 
		            {
		                // Lines are joined without separators, so "a\nb" becomes "ab".
		                sb.append(line);
		            }
		            reader.close();
		        } 
		        finally 
		        {
		            // The stream is closed even when reading throws, and the IOException still
		            // reaches the caller.
		            is.close();
		        }
		       
		        str = sb.toString();
		    }

		    return str;
		   }

	}
