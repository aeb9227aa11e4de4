/*
 * Shows one calendar event read-only and offers edit, send and delete buttons for it. The event id
 * arrives as the "EventID" intent extra. onCreate binds the views and, with a toast, closes the
 * screen if no event has that id. onResume reloads the Event, refills every text field and then
 * attaches the button handlers. Each update method builds its text from the shared mEvent and
 * leaves its view blank when the value is null or empty; the repeat rule and reminder offset are
 * turned into labels taken by index from string-array resources.
 */
package com.lenovo.app.Calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class EventDetail extends Activity 
{
	private Event	mEvent;
	private int     mEventID;
	private Button  mBtnEdit;
	private Button  mBtnDelete;
	private Button  mBtnSend;
	
	private TextView	mTVTitle;     //事件标题
	private TextView	mTVTime;      //事件时间字串
	private TextView	mTVLocation;  //事件地点
	private TextView	mTVType; 	  //事件类型
	private TextView	mTVRepeat;    //事件重复规则
	private TextView	mTVAlarm;	  //事件提醒方式
	private TextView	mTVDetail;	  //事件详细信息
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.event_datail_layout);

		mBtnEdit 	= (Button) findViewById(R.id.BtnEdit);
		mBtnDelete 	= (Button) findViewById(R.id.BtnDelete);
		mBtnSend 	= (Button) findViewById(R.id.BtnSend);
		
		mTVTitle		= (TextView) findViewById(R.id.EventTitle);
		mTVTime 		= (TextView) findViewById(R.id.EventTime);
		mTVLocation 	= (TextView) findViewById(R.id.EventLocation);
		mTVType 		= (TextView) findViewById(R.id.EventType);
		mTVRepeat 		= (TextView) findViewById(R.id.EventRepeat);
		mTVAlarm 		= (TextView) findViewById(R.id.EventAlarm);
		mTVDetail 		= (TextView) findViewById(R.id.EventDetail);
		
        Intent i = getIntent();
		if(i != null)
		{
			// Without the extra the id stays 0, and the existence check below decides whether the
			// screen stays open.
			mEventID = i.getIntExtra("EventID", 0);
		}
		
		if(!EventManager.isEventExistedById(this, mEventID))
        {
        	Toast.makeText(getApplication(), getResources().getString(R.string.event_no_exist), Toast.LENGTH_SHORT).show();
    		finish();
        }
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		// Rebuilt on each resume rather than once in onCreate, so the fields are read again
		// whenever the activity comes back to the front, such as after the edit screen.
		mEvent = new Event(this, mEventID);
		
		updateUI();
		// Handlers are attached on every resume; setting a listener replaces the previous one, so
		// they do not pile up.
		if(mBtnEdit != null)
    	{
    		mBtnEdit.setOnClickListener(new Button.OnClickListener()
    	    {  
    	        public void onClick(View v) 
    	        { 
    	        	EditEventUtil Util = new EditEventUtil(EventDetail.this, mEventID);
    				Util.showEditEventUI();
    	        }
    	    });
    	}
    	if(mBtnSend != null)
    	{
    		mBtnSend.setOnClickListener(new Button.OnClickListener()
    	    {  
    	        public void onClick(View v) 
    	        { 
    	        	sendEventById(mEventID);
    	        }
    	    });
    	}
    	if(mBtnDelete != null)
    	{
    		mBtnDelete.setOnClickListener(new Button.OnClickListener()
    	    {  
    	        public void onClick(View v) 
    	        { 
    	        	DeleteEventUtil Util = new DeleteEventUtil(EventDetail.this, mEventID);
    				Util.showDeleteEventUI();
    	        }
    	    });
    	}
	}

	private void updateUI()
	{
		updateEventTitle();
		updateEventTime();
		updateEventLocation();
		updateEventType();
		updateEventRepeat();
		updateEventAlarm();
		updateEventDetail();
	}
	
	private void updateEventTitle()
	{
		if(mTVTitle == null)
		{
			return;
		}
		mTVTitle.setText(mEvent.getTitle());
	}
	private void updateEventTime()
	{
		if(mTVTime == null)
		{
			return;
		}
		StringBuffer strBuf = new StringBuffer();
		
		// All-day events show only the start date followed by the all-day label; timed events show
		// both start and end with date and time.
		if(mEvent.getIsAllDay())
		{
			strBuf.append(DateFormat.format("MM-dd", mEvent.getBeginTime()).toString());
			strBuf.append(getResources().getString(R.string.str_all_day));
	    }
		else
		{
			strBuf.append(DateFormat.format("MM-dd kk:mm", mEvent.getBeginTime()).toString());
			strBuf.append(" - ");
			strBuf.append(DateFormat.format("MM-dd kk:mm", mEvent.getEndTime()).toString());
		}		
		mTVTime.setText(strBuf.toString());
	}

	private void updateEventLocation()
	{
		if(mTVLocation == null)
		{
			return;
		}
		StringBuffer strBuf = new StringBuffer();
		
		String strLocation = mEvent.getLocation();	
		if(strLocation != null && strLocation.length() != 0)
		{
			strBuf.append(strLocation);
		}
		mTVLocation.setText(strBuf.toString());
	}
	
    private void updateEventType()
	{
    	if(mTVType == null)
		{
			return;
		}
		StringBuffer strBuf = new StringBuffer();
		
		String strType = mEvent.getAccountName();
		// The local sync account name is swapped for a localized label; any other account name is
		// shown as is, and null or empty shows nothing.
		if( ( strType != null ) && strType.equals(EventDefine.AndroidCalendars.LOCAL_CALENDAR_ACCOUNT_NAME)) 
		{
			strType = getResources().getString(R.string.str_type_local);
		}
		if(strType != null && strType.length() > 0)
		{
			strBuf.append(strType);
		}
		mTVType.setText(strBuf.toString());
	}
	
	private void updateEventRepeat()
	{
		if(mTVRepeat == null)
		{
			return;
		}
		StringBuffer strBuf = new StringBuffer();
		
		String strRepeat = getRepeatTextFormRrule(mEvent.getRepeatRule());
		strBuf.append(strRepeat);
		
		mTVRepeat.setText(strBuf.toString());
	}
	
	private String getRepeatTextFormRrule(String rRule)
	{
		String strText = null;
		String[] RepeatArray = getResources().getStringArray(R.array.todo_repeat_array);
		
		if( rRule != null && rRule.length() != 0 ) 
		{
			if( rRule.contains("FREQ=DAILY") ) 
			{
				strText = RepeatArray[1];
			} 
			else if( rRule.contains("FREQ=WEEKLY") ) 
			{
				if(rRule.contains("DAY=MO,TU,WE,TH,FR"))
				{
					strText = RepeatArray[2];
				}
				else
				{
					strText = RepeatArray[3];
				}
				
			} 
			else if( rRule.contains("FREQ=MONTHLY") ) 
			{
				if(rRule.contains("BYMONTHDAY"))
				{
					strText = RepeatArray[4];
					
				}
				else
				{
					strText = RepeatArray[5];
				}
			} 
			else if( rRule.contains("FREQ=YEARLY") ) 
			{
				strText = RepeatArray[6];
			} 
			else
			{
				strText = RepeatArray[0];
			}
		}
		else
		{
			strText = RepeatArray[0];
		}
		
		return strText;
	}
	private void updateEventAlarm()
	{
		if(mTVAlarm == null)
		{
			return;
		}
		StringBuffer strBuf = new StringBuffer();
		
		String strAlarm = getAheadTimeString();
		if(strAlarm != null)
		{
			strBuf.append(strAlarm);
		}
		mTVAlarm.setText(strBuf.toString());
	}
	
	private String getAheadTimeString() 
	{
		String strText = null;
		String[] aheadArray = getResources().getStringArray(R.array.todo_alert_time_array);
		
		if(mEvent.getHasAlarm() != 0)
		{
			int aheadTime = mEvent.getAheadTime();
			String[] values = getResources().getStringArray(R.array.todo_alert_time_values);
			// Index 0 is the no-alarm label used below, so the search starts at 1. If no value
			// matches, strText stays null and updateEventAlarm shows an empty field; a non-numeric
			// entry would throw NumberFormatException.
			for(int i = 1; i < values.length; i++ ) 
			{
				if( Integer.parseInt(values[i]) == aheadTime) 
				{
					strText = aheadArray[i];
					break;
				}
			}
		}
		else
		{
			strText = aheadArray[0];
		}
		
		return strText;
	}
	
	private void updateEventDetail()
	{
		if(mTVDetail == null)
		{
			return;
		}
		StringBuffer strBuf = new StringBuffer();
		
		String strDetail = mEvent.getDetail();	
		if(strDetail != null && strDetail.length() != 0)
		{
			strBuf.append(strDetail);
		}
		mTVDetail.setText(strBuf.toString());
	}

	private void sendEventById(int id)
	{
		// Sending goes through EventManager; only a failure is reported, with a long toast.
		boolean isOK = EventManager.sendEventById(this, id);
		if(!isOK)
		{
			Toast.makeText(getApplication(), getResources().getString(R.string.str_send_fail), Toast.LENGTH_LONG).show();
		}
	}

}
