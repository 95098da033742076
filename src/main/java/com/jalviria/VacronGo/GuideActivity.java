/*
 * Shows a full-screen, five-page image tour in a ViewPager with a row of five dot indicators, and
 * on the last page reveals a checkbox-style button. onCreate wires the buttons, then builds the
 * pages and collects the dots. After that, onPageSelected keeps the dot images and the checkbox
 * row in step with the page on screen. The start button may hand the checkbox state to
 * Util.saveDisplay, then opens Table_Flow and finishes this activity.
 */
package com.jalviria.VacronGo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalviria.VacronGo.util.GuidePageAdapter;
import com.jalviria.VacronGo.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页
 *
 */
public class GuideActivity extends Activity implements ViewPager.OnPageChangeListener{
	
	private ViewPager vp;
	private List<ImageView> imageViewList;
	private int[] imageIdArray;//图片资源的数组  
    private List<View> viewList;//图片资源的集合
    private ViewGroup vg;//包裹滑动图片LinearLayout
    private ImageView iv_point;//小圆点图片
    private LinearLayout llchecLayout;
	private ImageButton ibStart;
	private ImageButton ibCheck;
	/**
	 * Starts true and flips on each checkbox click; the start button saves it only when it is
	 * false.
	 */
	boolean isDisplay=true;
	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		//去除标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);   
		//设置全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// requestWindowFeature must run before setContentView, so both window settings above come
		// first.
		setContentView(R.layout.activity_guider);
		llchecLayout = (LinearLayout)findViewById(R.id.ll_CheckLayout);
		ibCheck = (ImageButton)findViewById(R.id.ibCheck);
		ibCheck.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					// The image matches the state after the flip: showing btn_check means
					// isDisplay becomes false.
					if(isDisplay){
						ibCheck.setImageResource(R.drawable.btn_check);
					}else{
						ibCheck.setImageResource(R.drawable.btn_uncheck);
					}
					isDisplay=!isDisplay;				
				}catch(Exception ex){					
				}
			}
		});
		ibStart = (ImageButton)findViewById(R.id.ibStart);
		ibStart.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
		            ((ImageView)v).setImageResource(R.drawable.btn_start_down);  
		            Log.i("log","action_down");
		        }else if(event.getAction()==MotionEvent.ACTION_UP){
		        	Log.i("log","action_up");
		            ((ImageView)v).setImageResource(R.drawable.btn_start_up);  
		        }
				// Returning false leaves the event unconsumed, so the click listener below still
				// fires on release.
				return false;
			}        
        });
		ibStart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only a false value is passed on; if the box was never toggled, nothing is saved.
				if(!isDisplay){
					Util.saveDisplay(GuideActivity.this, isDisplay);
				}
				Intent intent = new Intent();
				intent.setClass(GuideActivity.this, Table_Flow.class); 
				Bundle bundle = new Bundle(); 
				// Table_Flow receives tab_type set to MenuActivity.TYPE_WIFI, and finishing
				// afterwards drops the guide from the back stack.
				bundle.putInt("tab_type", MenuActivity.TYPE_WIFI);
				intent.putExtras(bundle); 
				startActivity(intent);				
				GuideActivity.this.finish();
			}
		});
		initViewPager(); 
        initPoint();
	}

	// 初始化小圆点  
    private void initPoint(){  
        // Dots are kept in page order, because onPageSelected indexes this list by page position.
        imageViewList = new ArrayList<ImageView>();  
          
        imageViewList.add((ImageView) findViewById(R.id.imageView1));  
        imageViewList.add((ImageView) findViewById(R.id.imageView2));  
        imageViewList.add((ImageView) findViewById(R.id.imageView3));  
        imageViewList.add((ImageView) findViewById(R.id.imageView4));  
        imageViewList.add((ImageView) findViewById(R.id.imageView5));  
    } 
    
    // 初始化viewPager   
    private void initViewPager(){  
        vp = (ViewPager) findViewById(R.id.viewpager);  
        imageIdArray = new int[]{R.drawable.demo_1, R.drawable.demo_2,  R.drawable.demo_3, R.drawable.demo_4, R.drawable.demo_5};  
        viewList = new ArrayList<View>();// 将要分页显示的View装入数组中    
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);  
          
        // One full-size ImageView per drawable gives five pages, at positions 0 to 4.
        for(int i = 0, len = imageIdArray.length; i < len; i++){  
            ImageView iv = new ImageView(this);  
            iv.setLayoutParams(mParams);  
            iv.setImageResource(imageIdArray[i]);         
            viewList.add(iv);  
        } 
        
        vp.setAdapter(new GuidePageAdapter(viewList));  
        // Registers this activity, so onPageSelected runs whenever the page changes.
        vp.setOnPageChangeListener(this);  
    }

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// Position 4 is the last of the five pages and the only one that shows the checkbox row.
		if(position==4){
			llchecLayout.setVisibility(View.VISIBLE);
		}else{
			llchecLayout.setVisibility(View.GONE);
		}
		
		int length = imageIdArray.length;
		// The loop counts over the image array but indexes the dot list, so both must have the
		// same length. Example: position 2 marks dot 2 selected and dots 0, 1, 3 and 4 unselected.
		for(int i = 0; i < length; i++){  
            // 遍历数组让当前Point变成选中状态  
            imageViewList.get(position).setImageResource(R.drawable.point_selected);  
            // 不是当前选中的page，其小圆点设置为未选中的状态   
            if (position != i) {  
                imageViewList.get(i).setImageResource(R.drawable.point_unselected);  
            }  
        }  
	}	
	

}
