/*
 * Lets the user pick a playback search window and a channel, then starts a background query for
 * recordings and hands the results on to the video tab. One two-tab group switches between a
 * whole-day search on the date fixed at creation and a search on a chosen date within one of eight
 * three-hour slots, and the choice is kept in isTodaySearch. A second two-tab group sets selectCH.
 * Pressing search builds start and end strings as date, "+" and time, shows a spinner dialog and
 * starts GetPBListThread with the handler. handleMessage closes the dialog, copies each returned
 * row with connection details into PlayBackActivity.playBackDataList and switches tab, or shows a
 * toast when the list is empty.
 */
package com.jalviria.VacronGo;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.jalviria.VacronGo.util.FlatTabGroup;
import com.jalviria.VacronGo.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class PlaybackQueryActivity extends Activity {

	/**
	 * Channel numbers passed to the query thread and stored in each result row as the strings "1"
	 * or "2".
	 */
	private static final int CH1 = 1;
	private static final int CH2 = 2;
	
	private LinearLayout ll1;
	private LinearLayout ll2;
	private ArrayList<RadioButton> listOfRadioButtons;
	private FlatTabGroup tabGroup;
	private RadioButton tabGroup_RB_1;
	private RadioButton tabGroup_RB_2;

	
	private ArrayList<RadioButton> listOfRadioButtons_ch;
	private FlatTabGroup tabGroup_ch;
	private RadioButton tabGroup_ch_RB_1;
	private RadioButton tabGroup_ch_RB_2;
	/**
	 * Starts at CH1 and changes only through the channel tab listeners.
	 */
	private int selectCH = CH1;
	
	
	private LinearLayout ll_sp_data;
	private LinearLayout ll_sp_time;	
	private Button btn_Search;
	private Spinner spinner_time;
	private ArrayAdapter<String> sp_time_List;
	/**
	 * Today's date as yyyy-MM-dd, set once in setTodayData; whole-day searches always use it.
	 */
	private String sTodyData;
	
	private Button btn_search_data;
	private LinearLayout ll_container;
	
	private ProgressDialog progdialog = null;
	private GetPBListThread loadDocThread = null;
	
	private String strStartTime;
	private String strEndTime;
	private String sDeviceIP;
	
	/**
	 * True selects the whole-day search on sTodyData, false the chosen date and time slot; only
	 * the first tab group's listeners change it.
	 */
	private boolean isTodaySearch = true;
	
	/**
	 * Holds the list last received by handleMessage; its rows are read by the keys START, END, ID,
	 * START_UTC and END_UTC.
	 */
	ArrayList<HashMap<String, Object>> aryPlayBackDataList = new ArrayList<HashMap<String, Object>>();
	
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {    	
        super.onCreate(savedInstanceState); 
        // The layout is inflated from the parent activity's context, so this activity expects to
        // run with a parent.
        View viewToLoad = LayoutInflater.from(this.getParent()).inflate(R.layout.activity_playback_query, null);
        this.setContentView(viewToLoad);
        
        
        tabGroup = (FlatTabGroup) findViewById(R.id.tabGroup);	
        tabGroup_ch = (FlatTabGroup) findViewById(R.id.tabGroup_ch);
        btn_Search = (Button)findViewById(R.id.btn_search);
        spinner_time = (Spinner)findViewById(R.id.spinner_time);
        ll_sp_data = (LinearLayout)findViewById(R.id.ll_sp_data);
        ll_sp_time = (LinearLayout)findViewById(R.id.ll_sp_time);
         
        ll1 = (LinearLayout)findViewById(R.id.ll1);
        ll2 = (LinearLayout)findViewById(R.id.ll2);
        btn_search_data = (Button) findViewById(R.id.btn_data);
        ll_container = (LinearLayout) findViewById(R.id.ll_container);
        init();
    }

    private void init()
    {        
    	// The tab groups are set up first so their starting state, a today search on CH1, is fixed
    	// before any click; setSPAdapter must run before setCurrentTime, because the spinner
    	// selection is an index into the eight slots the adapter supplies.
    	setGroup();
    	setGroup_ch();
    	setListener();
    	setSPAdapter();
    	setTodayData();
    	setCurrentTime();
    }
    
    private void setTodayData()
    {
    	try {
			SimpleDateFormat sdf = new SimpleDateFormat();
	        sdf.applyPattern("yyyy-MM-dd");
	        Date dtS = new Date();
	        // The button shows this date at start, and the date picker listener later replaces it
	        // with the chosen date.
	        sTodyData = sdf.format(dtS);
	        btn_search_data.setText(sTodyData);
		} catch (Exception e) {
			android.util.Log.d("TAG","setTodayData err");
		}

    }
    
    private void setCurrentTime()
    {
    	try {
    		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    		int item = 0;
    		
    		// Each branch maps a three-hour band to the matching spinner slot, the same as hour /
    		// 3; at 14:xx, for example, hour 14 falls in 12 to 15, so item 4, "12:00 ~ 15:00", is
    		// selected.
    		if (hour >= 0 && hour < 3) 			item = 0;
    		else if (hour >= 3 && hour < 6) 	item = 1;
    		else if (hour >= 6 && hour < 9) 	item = 2;
    		else if (hour >= 9 && hour < 12) 	item = 3;
    		else if (hour >= 12 && hour < 15) 	item = 4;
    		else if (hour >= 15 && hour < 18)	item = 5;
    		else if (hour >= 18 && hour < 21)	item = 6;
    		else if (hour >= 21 && hour < 24)	item = 7;
    		
    		spinner_time.setSelection(item);
		} catch (Exception e) {
			android.util.Log.d("TAG","setCurrentTime err");
		}

    }
    
    private void setSPAdapter()
    {
    	try {
    		// Labels must keep the "HH:MM ~ HH:MM" form, since getPBList splits them on " ~ " and
    		// ":" to build the query times.
    		String []sp_time = {"00:00 ~ 03:00","03:00 ~ 06:00","06:00 ~ 09:00","09:00 ~ 12:00", "12:00 ~ 15:00", "15:00 ~ 18:00", "18:00 ~ 21:00","21:00 ~ 24:00"};
    		sp_time_List = new ArrayAdapter<String>(this, R.layout.small_spin_text_size, sp_time);
    		sp_time_List.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		spinner_time.setAdapter(sp_time_List);
		} catch (Exception e) {
			android.util.Log.d("TAG","setSPAdapter err");
		}

    }
    
    private void setListener()
    {
    	btn_Search.setOnClickListener(new OnClickListener()
        {
             @Override
             public void onClick(View v)
             {    
            	 getPBList();
            	 
             }
        });
    	
    	btn_search_data.setOnClickListener(new OnClickListener()
        {
             @Override
             public void onClick(View v)
             {    
            	 try
            	 {
		        	 SimpleDateFormat sdf = new SimpleDateFormat();
		             sdf.applyPattern("yyyy-MM-dd");
		             Date dtS = null;
		             try {
						// While the button still shows its placeholder text, the picker opens on
						// today, and formatting then parsing drops the time of day; otherwise the
						// yyyy-MM-dd date already on the button is parsed.
						if (btn_search_data.getText().equals(getString(R.string.btn_search_data)))
						{
							Date dt = new Date();
							dtS = sdf.parse(sdf.format(dt));
						}
						else dtS = sdf.parse(btn_search_data.getText().toString());
					} catch (Exception e) {
					}
		             
		             
					Calendar cal = Calendar.getInstance();
					cal.setTime(dtS);
					
					// The dialog is built on PlayBackActivity.group, and its result goes to
					// datePicDlgonDateSelis, which writes it back to the button.
					DatePickerDialog datePicDlg = new DatePickerDialog(
							PlayBackActivity.group, datePicDlgonDateSelis,
							cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
							cal.get(Calendar.DAY_OF_MONTH));
					datePicDlg.setTitle(PlayBackActivity.group.getResources().getString(R.string.btn_search_data));
					datePicDlg.setMessage(null);
					datePicDlg.setIcon(android.R.drawable.ic_dialog_info);
					datePicDlg.setCancelable(false);
					datePicDlg.show();
            	 }catch(Exception e)
            	 {
            		 android.util.Log.d("TAG","btn_search_data.setOnClickListener");
            	 }
             }
        });
    
    }
    
    /**
     * Writes the picked date into the button as yyyy-MM-dd, the text getPBList later reads as the
     * search date.
     */
    private DatePickerDialog.OnDateSetListener datePicDlgonDateSelis = new DatePickerDialog.OnDateSetListener()
	{
	    @Override
	    public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth)
	    {
	    	try
	    	{
		        String Year = String.valueOf(year);
		        // The picker's month is zero-based, so one is added, and month and day are
		        // zero-padded: year 2000, monthOfYear 0, dayOfMonth 5 gives "2000-01-05".
		        String month = String.valueOf(monthOfYear + 1);
		        String day = String.valueOf(dayOfMonth);
		        if(month.length() == 1) month = "0" + month;
		        if(day.length() == 1) day = "0" + day;
		    	btn_search_data.setText(Year + "-" + month + "-" + day);
	    	}catch(Exception e)
	    	{
	    		android.util.Log.d("TAG","DatePickerDialog.OnDateSetListener err");
	    	}
	    }
	    
	};
    
    private void setGroup()
    {
		try 
		{
	        // Only a group with exactly two children is wired; with any other count no listener is
	        // set and the search stays a whole-day search.
	        if (tabGroup.getChildCount() == 2)
	        {
	            listOfRadioButtons = tabGroup.getadioBtn();
	            tabGroup_RB_1 = listOfRadioButtons.get(0);
	            tabGroup_RB_2 = listOfRadioButtons.get(1);
	            
	            tabGroup_RB_1.setChecked(true);
	            tabGroup_RB_1.setTextColor(Color.WHITE);
	            
	            // The starting state hides the date and slot rows and shows ll1 and ll2, matching
	            // the first tab.
	            ll_sp_data.setVisibility(View.GONE);
	            ll_sp_time.setVisibility(View.GONE);	            
	            ll1.setVisibility(LinearLayout.VISIBLE);
	            ll2.setVisibility(LinearLayout.VISIBLE);
	            
	            isTodaySearch = true;
	            
	            // Each listener sets both buttons itself, checking one, unchecking the other and
	            // swapping the white and dark text colors, then switches the visible rows and
	            // isTodaySearch.
	            tabGroup_RB_1.setOnClickListener(new OnClickListener()
	            {
					@Override
					public void onClick(View v) 
					{
						tabGroup_RB_1.setChecked(true);
						tabGroup_RB_2.setChecked(false);
						tabGroup_RB_1.setTextColor(Color.WHITE);
						tabGroup_RB_2.setTextColor(Color.parseColor("#00546b"));
						 
						ll_sp_time.setVisibility(View.GONE);
						ll_sp_data.setVisibility(View.GONE);	            
						ll1.setVisibility(LinearLayout.VISIBLE);
						ll2.setVisibility(LinearLayout.VISIBLE);
			            
						isTodaySearch = true;
						
					}
	            	
	            });
	            
	            tabGroup_RB_2.setOnClickListener(new OnClickListener()
	            {
					@Override
					public void onClick(View v) 
					{
						tabGroup_RB_1.setChecked(false);
						tabGroup_RB_2.setChecked(true);
						tabGroup_RB_2.setTextColor(Color.WHITE);
						tabGroup_RB_1.setTextColor(Color.parseColor("#00546b"));
						
						ll_sp_time.setVisibility(View.VISIBLE);
						ll_sp_data.setVisibility(View.VISIBLE);	            
						ll1.setVisibility(LinearLayout.GONE);
						ll2.setVisibility(LinearLayout.GONE);
						
						isTodaySearch = false;
					}
	            	
	            });
	        }
		} 
		catch (Exception e) 
		{
			android.util.Log.d("TAG","setGroup err");
		}
    }
    
    
    private void setGroup_ch()
    {
		try 
		{
	        // Same two-child rule as setGroup; with any other count selectCH stays CH1.
	        if (tabGroup_ch.getChildCount() == 2)
	        {
	            listOfRadioButtons_ch = tabGroup_ch.getadioBtn();
	            tabGroup_ch_RB_1 = listOfRadioButtons_ch.get(0);
	            tabGroup_ch_RB_2 = listOfRadioButtons_ch.get(1);
	            
	            tabGroup_ch_RB_1.setChecked(true);
	            tabGroup_ch_RB_1.setTextColor(Color.WHITE);
	            selectCH = CH1;
	            
	            tabGroup_ch_RB_1.setOnClickListener(new OnClickListener()
	            {
					@Override
					public void onClick(View v) 
					{
						tabGroup_ch_RB_1.setChecked(true);
						tabGroup_ch_RB_2.setChecked(false);
						tabGroup_ch_RB_1.setTextColor(Color.WHITE);
						tabGroup_ch_RB_2.setTextColor(Color.parseColor("#00546b"));

						selectCH = CH1;
					}
	            	
	            });
	            
	            tabGroup_ch_RB_2.setOnClickListener(new OnClickListener()
	            {
					@Override
					public void onClick(View v) 
					{
						tabGroup_ch_RB_1.setChecked(false);
						tabGroup_ch_RB_2.setChecked(true);
						tabGroup_ch_RB_2.setTextColor(Color.WHITE);
						tabGroup_ch_RB_1.setTextColor(Color.parseColor("#00546b"));

						selectCH = CH2;
					}
	            	
	            });
	        }
		} 
		catch (Exception e) 
		{
			android.util.Log.d("TAG","setGroup err");
		}
    }
    
    private void getPBList()
    {
    	try
    	{
	    	// Whole-day search on sTodyData, for example "2000-01-02+00:00:00" to
	    	// "2000-01-02+23:59:59".
	    	if (isTodaySearch)
			{
	        	strStartTime = sTodyData + "+" + "00:00:00" ;
	        	strEndTime = sTodyData + "+" + "23:59:59" ;
			}
	    	else
	    	{
	    		 // The search date is taken from the button text, which holds the picked date or
	    		 // the date set at start.
	    		 String selectData = btn_search_data.getText().toString();
	    		 String []array = ((String)spinner_time.getSelectedItem()).split(" ~ ");
	    		 	    		 
	    		 // Only the hour of the slot end is kept, as an int, and the query ends at the last
	    		 // second before it. For "06:00 ~ 09:00" on 2000-01-02, the result is start
	    		 // "2000-01-02+06:00:00" and end "2000-01-02+8:59:59". The int drops the leading
	    		 // zero, and "21:00 ~ 24:00" ends at "23:59:59".
	    		 String []endItem = array[1].split(":");
	    		 int endH = Integer.valueOf(endItem[0]).intValue();
	    		 strStartTime = selectData + "+" + array[0] + ":" + "00";
	    		 strEndTime = selectData + "+" + (endH - 1) +  ":" + "59:59";
	    	}
	    	   
	  	    // The device address is read again on each search and kept in sDeviceIP so the result
	  	    // rows can carry it.
	  	    sDeviceIP  = Util.getDefaultGateway(this);
	  	   
	        // The dialog is shown before the thread starts and is dismissed in handleMessage when
	        // the result arrives.
	        progdialog = new ProgressDialog(PlayBackActivity.group);
	        progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progdialog.setMessage(PlayBackActivity.group.getResources().getText(R.string.PlayBackPlayProgressMsg).toString());
			
			progdialog.setCanceledOnTouchOutside(false);
			progdialog.show();
			
			// The thread gets the times, address, stream port, channel, credentials and this
			// handler; handleMessage acts only on a message whose what is 1 and whose obj holds
			// the result list.
			loadDocThread = new GetPBListThread(strStartTime,strEndTime,sDeviceIP,String.valueOf(Util.DEFAULT_CX001_STREAM_PORT),String.valueOf(selectCH),Util.DEVICE_ACCOUNT,Util.DEVICE_PASSWORD,handler);
			loadDocThread.start();
			
    	}catch(Exception e)
    	{
    		android.util.Log.d("TAG","getPBList err");
    	}

    }
    
    private Handler handler = new Handler()
    {
        
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:

		        	if (progdialog != null)
		        	{
		        	 progdialog.dismiss();
		        	 progdialog = null;
		        	}
		        	
                	try
                	{
		        	
	        			// A null or non-list obj ends in the catch below, after the dialog has
	        			// already been closed.
	        			aryPlayBackDataList = (ArrayList<HashMap<String, Object>>)msg.obj;
	        			
	        			if (aryPlayBackDataList.size()> 0)
	        			{
	        				// The shared list is cleared only when new rows arrived, so an empty
	        				// result leaves the previous rows in place.
	        				PlayBackActivity.playBackDataList.clear();
	        				for ( int i =0; i < aryPlayBackDataList.size(); i++)
	        				{
	        					HashMap<String, Object> docs = aryPlayBackDataList.get(i);
	        					HashMap<String, Object> tmp = new HashMap<String, Object>();
	        					// START and END become STARTTIME and ENDTIME, and the UTC values
	        					// go under BeginTime and EndTime; each row also carries the
	        					// address, port, credentials and channel of this search, and an
	        					// empty TYPE.
	        					tmp.put("STARTTIME", (String)docs.get("START"));
	        					tmp.put("ENDTIME", (String)docs.get("END"));
	        					tmp.put("ID", (String)docs.get("ID"));
	        					tmp.put("IPADDRESS", sDeviceIP);
	        					tmp.put("STREAMPORT", String.valueOf(Util.DEFAULT_CX001_STREAM_PORT));
	        					tmp.put("ACCOUNT", Util.DEVICE_ACCOUNT);
	        					tmp.put("PASSWORD", Util.DEVICE_PASSWORD);
	        					tmp.put("CHANNEL", String.valueOf(selectCH));
	        					tmp.put("BeginTime",(String)docs.get("START_UTC"));//UTC
	        					tmp.put("EndTime", (String)docs.get("END_UTC"));//UTC
	        					tmp.put("TYPE", "");
	        					PlayBackActivity.playBackDataList.add(tmp);
	        				}
	        				
	        			}
	        			
	        			if (aryPlayBackDataList.size()> 0)
	        			{
	        				// When rows were found, the group switches to its VIDEO_TYPE tab,
	        				// passing this activity.
	        				PlayBackActivity.group.setActivity_tab(PlayBackActivity.VIDEO_TYPE, PlaybackQueryActivity.this);
        				}
	        			else
	        			{
	        				Toast.makeText(PlayBackActivity.group,PlayBackActivity.group.getResources().getString(R.string.PlayBackPlayProgressMsg02), Toast.LENGTH_LONG).show();
	        			}
			        
                	}
                	catch(Exception e)
                	{
                    	android.util.Log.d("TAG","get PB List err");
                	}
                	
	        		
	        		// Cleared on every what 1 message, whether or not the rows were read.
	        		loadDocThread = null;

                    break;
            }
            
            super.handleMessage(msg);
        }
    };
    
    @Override
	protected void onResume()
	{
    	super.onResume();
    	
    	// Orientation is forced to portrait on each resume, and the request is made only when the
    	// current one differs.
    	if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) 
		{
    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
        } 
    	
    	// Table_Flow's static ll_tabbtn and ll_title views are made visible again on each resume.
    	Table_Flow.ll_tabbtn.setVisibility(View.VISIBLE);
    	Table_Flow.ll_title.setVisibility(View.VISIBLE);
		
	}
    
    @Override
	protected void onPause()
	{
    	super.onPause();

		
	}
    
    @Override
	protected void onStop()
	{
    	super.onStop();

		
	}
    
    @Override
	protected void onDestroy()
	{
    	super.onDestroy();
	}
    
    
}
