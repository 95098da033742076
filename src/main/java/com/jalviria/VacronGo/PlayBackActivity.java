/*
 * Hosts one of two child activities, the playback query or the playback video, inside
 * ll_container, and setActivity_tab swaps between them. The static group and ll_container let
 * child activities reach this host. back returns from video to query, and on the Back key from
 * query it finishes the group. onPause calls back(false), so leaving while on video resets the
 * view to query.
 */
package com.jalviria.VacronGo;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class PlayBackActivity extends ActivityGroup {
	
	public static final int QUERY_TYPE = 1;
	public static final int VIDEO_TYPE = 2;

	public static LinearLayout ll_container; 
	public static PlayBackActivity group;
	private ArrayList<View> history;
	private ArrayList<Activity> history1;
	public int selectTab = QUERY_TYPE;
	
	/**
	 * A static list that outlives any single group instance and holds the playback entries shared
	 * with the child screens.
	 */
	public static ArrayList< HashMap<String,Object> > playBackDataList=new ArrayList< HashMap<String,Object> >();//回放列表資訊
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playback);
		ll_container = (LinearLayout) findViewById(R.id.ll_container);
		group = this;
		history = new ArrayList<View>();
		selectTab = QUERY_TYPE;
		// 一開始顯示 查詢選項
		setActivity_tab(QUERY_TYPE, this);
	}
	
	//切換畫面
	public void setActivity_tab(int tapy, Context cont) { 
		try {
			ll_container.removeAllViews(); 
			Window subActivity;
			Intent intent;
			switch (tapy) {
			case QUERY_TYPE: // 1
				selectTab = QUERY_TYPE;
				intent = new Intent(cont, PlaybackQueryActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The "Module"+type id, together with CLEAR_TOP, makes the local activity manager
				// reuse or restart the same child for each type.
				subActivity = getLocalActivityManager().startActivity( "Module"+QUERY_TYPE, intent);
				ll_container.addView(subActivity.getDecorView());
				break;
			case VIDEO_TYPE: // 2
				selectTab = VIDEO_TYPE;
				intent = new Intent(cont, PlayBackVideoActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				subActivity = getLocalActivityManager().startActivity( "Module"+VIDEO_TYPE, intent);
				ll_container.addView(subActivity.getDecorView());
				break;
			}
		} catch (Exception e) {
			Log.d("TAG", "setActivity_tab err");
		}
	}

	 /**
	  * Each view is kept in history, which only getSize reads. setContentView replaces the whole
	  * group layout, including ll_container.
	  */
	 public void replaceView(View v) {   
		 history.add(v);
		 setContentView(v);
	 }
	 
	 @Override
	protected void onResume() {
		super.onResume();
	}
	 
	 @Override
	protected void onPause() {
		super.onPause();
		back(false);
	}
	 @Override
	protected void onDestroy() {
		super.onDestroy();
	}

 	public void back(boolean isBackey) {
		try {
			if(selectTab == VIDEO_TYPE) {
				setActivity_tab(QUERY_TYPE, this);
			}else {
				if(isBackey) {
					finish();
				}
			}
		}catch (Exception e) {
			Log.d("TAG", "back err");
		}
	}
	 public int getSize() {
		 return history.size();
	 }
	 
	/**
	 * Returns true for every key, so no key reaches the default handling, and Back is routed
	 * through back(true).
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:	
			back(true);
			break;

		}
		return true;
	}
	
	public int getSelectTab() {
			return selectTab;
	}
	
}
