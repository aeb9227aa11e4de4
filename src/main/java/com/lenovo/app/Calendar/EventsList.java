/*
 * Shows the device's calendar events as an expandable list with one group per day that has events,
 * covering a date range that starts as today plus 30 days. The range is held in mStartTime and
 * mEndTime. getEventIDs fills two parallel lists, mEventDate and mEventIDs, over the whole range,
 * and EventListAdapter reads those lists to draw the rows. The header and footer rows widen the
 * range by 30 days backwards or forwards. They scan only the new days and then redraw without a
 * full rescan. The date picker and gotoToday reset the range to 30 days and force a full rescan.
 */
package com.lenovo.app.Calendar;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.app.Calendar.UIComponent.DatePickerDialogEx;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class EventsList extends Activity
{
	private static final String BUNDLE_KEY_START = "BundleKeyStart";  
	private static final String BUNDLE_KEY_END = "BundleKeyEnd";  
	
	private ImageView mAddBtn = null;
	private ExpandableListView mEventList = null;

	private TextView mHeadText = null; //for event list of previous
	private TextView mTailText = null;	//for event list of followed
	/**
	 * Inclusive start of the shown range, a local midnight; mEndTime is its exclusive end.
	 */
	private long mStartTime;
	private long mEndTime;
	private Resources mResources;
	
	/**
	 * Parallel to mEventIDs: index i in both lists refers to the same day, and days with no events
	 * get no entry in either, so both lists always have equal size.
	 */
	ArrayList<Long> mEventDate = new ArrayList<Long>();
	ArrayList <ArrayList<Integer> >  mEventIDs = new ArrayList <ArrayList<Integer> >();
	
	/**
	 * When false, the next updateExpandableList rescans the whole range; when true it only redraws
	 * from the lists already built.
	 */
	private boolean mIsListInit = false; // Is event list initialized
	/**
	 * Set once the header and footer views are added, so they are never added to the list twice.
	 */
	private boolean mUpdatedListHeadTail = false;

	/**
	 * Event id of the row whose context menu is open, kept until onContextItemSelected runs.
	 */
	private int mCurSelectID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //hide the title 
		setContentView(R.layout.event_list_layout);
		
		mResources = getResources();
		
		// A restored bundle only counts if it holds the start key, which onSaveInstanceState
		// always writes.
		if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_KEY_START)) {
            mStartTime = savedInstanceState.getLong(BUNDLE_KEY_START);
            mEndTime = savedInstanceState.getLong(BUNDLE_KEY_END);
		}
		else
		{
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			mStartTime = calendar.getTimeInMillis();
			mEndTime = EventManager.addDays(mStartTime, 30);
		}
		Log.i("mStartTime = " + mStartTime + "mEndTime = " + mEndTime);
		
		mAddBtn	= (ImageView)findViewById(R.id.BtnAddEvent);
		mEventList = (ExpandableListView)findViewById(R.id.EventsList);

	}

	
	@Override
	public void onResume() 
	{
		super.onResume();

		// Forces a rescan on every resume, so the list is rebuilt from the events table each time
		// the activity returns to the front, for example after adding an event.
		mIsListInit = false;
		updateUI();
		
		if (mAddBtn != null)
		{
			mAddBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ActivityUtils.startAddNewEventActivity(EventsList.this, 0L);
				}
			});
		}

		TitleOperationBar opBar = new TitleOperationBar(this);
		opBar.updateTitleOperationBar();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Clearing drops anything the superclass saved, so only the two range bounds survive a
	    // restart.
	    outState.clear();
	    outState.putLong(BUNDLE_KEY_START, mStartTime);
	    outState.putLong(BUNDLE_KEY_END, mEndTime);
	}
	

	private void updateUI() 
	{
		updateExpandableList();
	}


	private void updateExpandableList() 
	{
		if(!mIsListInit)
		{
			getEventIDs();
			mIsListInit = true;
		}
			
		updateListHeadFootView();
		// A new adapter is set on every update instead of notifying the old one, so the groups are
		// then expanded again one by one.
		mEventList.setAdapter(new EventListAdapter(this));
		for( int i = 0 ; i < mEventDate.size() ; i++)
		{
			mEventList.expandGroup(i);
		}
		mEventList.setGroupIndicator(null);
		// Listeners are set again on each update, which is harmless because each call replaces the
		// previous listener.
		mEventList.setOnChildClickListener(mChildClickListener);
		mEventList.setOnCreateContextMenuListener(mContextMenuListener);
	}


	/**
	 * Passing false makes the list rescan the whole current range; passing true redraws the
	 * existing groups only.
	 */
	protected void updateEventsList(boolean bHaveInit) 
	{
		mIsListInit = bHaveInit;
		updateExpandableList();
	}

	//add the view that show "more prev 30 days" and "more followed 30 days"
	private void updateListHeadFootView()
	{
		if(!mUpdatedListHeadTail)
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			
			View viewHead = inflater.inflate(R.layout.eventlist_head_layout, null);
			mHeadText = (TextView)viewHead.findViewById(R.id.HeadTailText);
			updateHeadTailText(mHeadText,true);
			
			mHeadText.setOnClickListener(new View.OnClickListener() 
			{

				public void onClick(View v) 
				{
					// Must run before mStartTime moves, since addPrevEventIDs scans the 30 days
					// before the current start. After the move, updateExpandableList sees
					// mIsListInit still true and keeps the prepended groups instead of rescanning.
					addPrevEventIDs();
					mStartTime = EventManager.addDays(mStartTime, -30);
					updateHeadTailText(mHeadText,true);
					updateExpandableList();
				}
			});
			
			mEventList.addHeaderView(viewHead);
			
			// The footer uses the same layout as the header and differs only in its text and click
			// handler.
			View viewFoot = inflater.inflate(R.layout.eventlist_head_layout, null);
			mTailText = (TextView)viewFoot.findViewById(R.id.HeadTailText);
			updateHeadTailText(mTailText,false);
			
			mTailText.setOnClickListener(new View.OnClickListener() 
			{

				public void onClick(View v) 
				{
					// Called before mEndTime advances, because addNextEventIDs scans the 30 days
					// from the current end onward.
					addNextEventIDs();
					mEndTime = EventManager.addDays(mEndTime, 30);
					updateHeadTailText(mTailText,false);
					updateExpandableList();
					// getCount includes the header and footer rows, so this scrolls to the footer
					// at the bottom.
					mEventList.setSelection(mEventList.getCount() - 1);
				}
			});
			
			mEventList.addFooterView(viewFoot);

			
			mUpdatedListHeadTail = true;
		}
		else //not create new view, just show the info of StartTime and EndTime
		{
			updateHeadTailText(mHeadText,true);
			updateHeadTailText(mTailText,false);
		}
	}

	//show the info of StartTime and EndTime 
	private void updateHeadTailText(TextView tv,boolean bHead) 
	{ 
		if (tv != null)
		{
			//create the info
			String strShow; 
			if(bHead)//bHead==true create the head info
			{
				strShow = mResources.getString(R.string.list_start_from);
				strShow = strShow + DateFormat.format(" yyyy-MM-dd", mStartTime).toString() + " , "; 
				strShow = strShow + mResources.getString(R.string.show_more_prev);
			}
			else //bHead==false create the tail info
			{
				strShow = mResources.getString(R.string.list_end_to);
				// mEndTime is the exclusive end at a midnight, so stepping back 10 ms lands on the
				// last day shown. For a range starting at day D with end D+30, this displays D+29
				// instead of D+30.
				strShow = strShow + DateFormat.format(" yyyy-MM-dd", mEndTime-10).toString() + " , "; // minus some time avoid show wrong next day. 
				strShow = strShow + mResources.getString(R.string.show_more_next);
			}
			tv.setTextColor(getResources().getColor(R.color.color_event_list_head_text));
			tv.setText(strShow);
		}
	}
	
	//child item click listener, go to event detail
	private ExpandableListView.OnChildClickListener mChildClickListener = new ExpandableListView.OnChildClickListener()
	{
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			Log.i("ChildItem click , groupPosition = " + groupPosition
					+ "childPosition =" + childPosition);
			// groupPosition and childPosition index mEventIDs directly, so the adapter's groups
			// must match the lists' order.
			int eventId = mEventIDs.get(groupPosition).get(childPosition);
			ActivityUtils.startEventDetailActiviy(EventsList.this, eventId);
			return true;
		}

	};

	private View.OnCreateContextMenuListener mContextMenuListener = new View.OnCreateContextMenuListener()
	{

		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
			// For a child row this id comes from getChildId, which is the event id. For a group
			// row getGroupId returns 0, so no menu is created for day headings.
			mCurSelectID = (int) info.id;
			if (mCurSelectID != 0) {
				EventContextMenuHelper.onCreateContextMenu(EventsList.this, menu);
			}
		}
	};

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The helper receives the event id saved when the menu was created; anything it does not
		// handle falls back to the default handling.
		boolean result = EventContextMenuHelper.onContextItemSelected(this, item, mCurSelectID);
		if (!result) {
			result = super.onContextItemSelected(item);
		}

		return result;
	}
	
/**
 * Rebuilds both lists from scratch over [mStartTime, mEndTime) in one-day windows [ds, de), each
 * from one local midnight to the next. With a 30-day range, the last window ends exactly at
 * mEndTime, giving 30 windows. Any exception ends the scan and keeps the groups found so far. The
 * cursor is closed in every case.
 */
private void getEventIDs()
{
	mEventIDs.clear();
	mEventDate.clear();
	
	Cursor cursor = null;
	try 
	{
		cursor = EventManager.getEventsTableCursor(this);
		if (cursor != null) 
		{
			// Each pass queries the same cursor for one day window [ds, de); days that return no
			// ids are skipped.
			long ds = mStartTime;
			long de = EventManager.addDays(ds, 1);
		    do {
		    	ArrayList<Integer> idArray = EventManager.getEventsInTimeDurationFromCursor(cursor, ds, de );
		    	if (idArray.size() != 0) 
		    	{
		    		mEventIDs.add(idArray);
		    		mEventDate.add(ds);
		    	}
		    	ds = de;
		    	de = EventManager.addDays(ds, 1); 
		    } while (de <= mEndTime);
		} 
	}
	catch (Exception e) 
	{
		//TODO deal the exceptions.
	}
	finally
	{
		if (cursor != null)
		     cursor.close();
	}
}

/**
 * Scans the 30 days before mStartTime, newest first, without changing mStartTime. Window k covers
 * [start-k days, start-(k-1) days). The loop continues while the next ds is at or after start-30,
 * so it runs for k = 1 to 30. Any exception stops the scan and keeps the groups already inserted.
 */
private void addPrevEventIDs()
{
	Cursor cursor = null;
	try 
	{
		cursor = EventManager.getEventsTableCursor(this);
		if (cursor != null) 
		{
			long ds = EventManager.addDays(mStartTime, -1);
			long de = mStartTime;
		    do 
		    {
		    	ArrayList<Integer> idArray = EventManager.getEventsInTimeDurationFromCursor(cursor, ds, de );
		    	if (idArray.size() != 0) 
		    	{
		    		// Inserting at index 0 while walking backwards keeps both lists in ascending
		    		// date order.
		    		mEventIDs.add(0, idArray);
		    		mEventDate.add(0, ds);
		    	}
		    	de = ds;
		    	ds = EventManager.addDays(de, -1); 
		    } while (ds >= EventManager.addDays(mStartTime, -30));
		} 
	}
	catch (Exception e)
	{
		
	}
	finally
	{
		if (cursor != null)
		     cursor.close();
	}
}

/**
 * Scans the 30 days from mEndTime onward without changing mEndTime. Window k is [end+(k-1), end+k)
 * days, and the loop stops once de would pass end+30, so it runs 30 times. Found groups are
 * appended, which keeps the lists in date order.
 */
private void addNextEventIDs()
{
	Cursor cursor = null;
	try 
	{
		cursor = EventManager.getEventsTableCursor(this);
		if (cursor != null) 
		{
			long ds = mEndTime;
			long de = EventManager.addDays(ds, 1);
		    do 
		    {
		    	ArrayList<Integer> idArray = EventManager.getEventsInTimeDurationFromCursor(cursor, ds, de );
		    	if (idArray.size() != 0) 
		    	{
		    		mEventIDs.add(idArray);
		    		mEventDate.add(ds);
		    	}
		    	ds = de;
		    	de = EventManager.addDays(ds, 1); 
		    } while (de <= EventManager.addDays(mEndTime, 30));
		} 
	}
	catch (Exception e) 
	{
		//TODO deal the exception
	}
	finally
	{
		if (cursor != null)
		     cursor.close();
	}
}

	// Expand list adapter
	private class EventListAdapter extends BaseExpandableListAdapter
	{
		Activity mActivity;

		public EventListAdapter(Activity activity) {
			mActivity = activity;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return 0;
		}

		/**
		 * This id reaches the context menu listener as the selected event id.
		 */
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return mEventIDs.get(groupPosition).get(childPosition);
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) 
		{
			
			int eventId = mEventIDs.get(groupPosition).get(childPosition);
			// An Event is built from its id each time a row is bound, so the row always shows
			// current data.
			Event event = new Event(mActivity, eventId);
			if(convertView == null)
			{
				convertView = LayoutInflater.from(mActivity).inflate(
						R.layout.event_item_layout, null);
			}
			
			if(convertView != null)
			{
				TextView tvTitle = (TextView)convertView.findViewById(R.id.ItemTitle);
				if(tvTitle != null)
					tvTitle.setText(event.getTitle() );
				
				TextView tvTime = (TextView)convertView.findViewById(R.id.ItemTime);
				if(tvTime != null)
				{
					// The group's day is passed to the Event so the times it shows are taken at
					// that date.
					long date = mEventDate.get(groupPosition);					
					String timeStr;
					if(event.getIsAllDay())
					{
						timeStr = DateFormat.format("MM-dd", event.getBeginTimeAtDate(date)).toString();
						timeStr = timeStr + " ";
						timeStr = timeStr + mActivity.getResources().getString(R.string.str_all_day);
					}
					else
					{
						timeStr = DateFormat.format("MM-dd kk:mm", event.getBeginTimeAtDate(date)).toString();
						timeStr = timeStr + " - ";
						timeStr = timeStr + DateFormat.format("MM-dd kk:mm", event.getEndTimeAtDate(date)).toString();
					}
					tvTime.setText( timeStr );
				}
				
			   
				TextView tvLocation = (TextView)convertView.findViewById(R.id.ItemLocation);
				if(tvLocation != null)
					tvLocation.setText( event.getLocation());
				
				ImageView ivRepeat = (ImageView)convertView.findViewById(R.id.ItemRepeatIcon);
				if(ivRepeat != null)
				{
					if(event.IsEventRepeat())
					{
						ivRepeat.setVisibility(View.VISIBLE);
					}
					else
					{
						ivRepeat.setVisibility(View.GONE);
					}
				}
			}
			
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			  return mEventIDs.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			return mEventDate.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) 
		{
			String strGroup = getGroupTitleStr(groupPosition);
			
			if(convertView == null)
			{				
				convertView = LayoutInflater.from(mActivity).inflate(
						R.layout.group_title_layout, null);				
			}
			
			if(convertView != null)
			{
				TextView tvGroup = (TextView)convertView.findViewById(R.id.GroupTitle);
				if(tvGroup != null)
					tvGroup.setText(strGroup);
			}
			
			return convertView;
		}
		
		/**
		 * Builds the heading from an optional today label, the date with its weekday name, and a
		 * lunar date. The lunar date is added when the language is Chinese or the build is not the
		 * overseas version.
		 */
		private String getGroupTitleStr(int groupPosition)
		{		
			long date = mEventDate.get(groupPosition);
			StringBuffer strBuf = new StringBuffer();
			
			Calendar calendar = Calendar.getInstance();
			// Today's year, month and day must be read before setTimeInMillis reuses the calendar
			// for the group's date.
			int nowYear = calendar.get(Calendar.YEAR);
			int nowMonth = calendar.get(Calendar.MONTH);
			int nowDay = calendar.get(Calendar.DATE);
			calendar.setTimeInMillis(date);
			
			if (calendar.get(Calendar.YEAR) == nowYear 
					&& calendar.get(Calendar.MONTH) == nowMonth 
					&& calendar.get(Calendar.DATE) == nowDay) 
			{
				strBuf.append(mActivity.getResources().getString(R.string.str_today));
				strBuf.append(" ");
			}
			
			strBuf.append(
					DateFormat.format("yyyy-MM-dd EEEE ", date).toString());
			
			if(Locale.getDefault().getLanguage().equals("zh") ||
				!getResources().getBoolean(R.bool.for_oversea_version)){
				String strLunar = LunarDate.getLunarDateBySolarDate(EventsList.this,
						calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DATE));
				// A null lunar result just leaves the heading without it.
				if (strLunar != null) {
					strBuf.append(strLunar);
				}
			}

			return strBuf.toString();		
		}
		
		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
	}

	
	
	
	
	//create and handle the option menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        super.onCreateOptionsMenu(menu);
        OptionMenuHelper.createOptionMenu(EventsList.this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (OptionMenuHelper.onOptionItemSelected(EventsList.this, item))
        { 
            return true;
        }
        else return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onNewIntent(Intent intent) 
    {
    	// Activity intents that arrive while this list is open are handed to the search helper to
    	// show results.
    	OptionMenuHelper.showSearchEventResult(this, intent); 
     }
    

    @Override
    public boolean onSearchRequested() {
    	
    	return super.onSearchRequested();
    }
	
    /**
     * Resets the range to today's midnight through 30 days later and forces a full rescan. Groups
     * added through the header or footer are dropped, and both labels are refreshed through
     * updateListHeadFootView.
     */
    public void gotoToday()
    {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		
		mStartTime = calendar.getTimeInMillis();
		mEndTime = EventManager.addDays(mStartTime, 30);
		mIsListInit = false;
		updateUI();
    }

    private DatePickerDialogEx mDatePicker = null;
    /**
     * The dialog is created once and reused, and each showing resets it to today's date. The
     * listener's parameters shadow the local finals, so the picked date, not today, is passed on.
     */
    protected void showDatePickerDialog() {
        Calendar calendar = Calendar.getInstance();
        
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        
        if(mDatePicker == null) {
            mDatePicker = new DatePickerDialogEx(this, new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker dp, int year, int month, int day) {
                	onDatePickerSelected(year, month, day);
                }
            }, year, month, day);
        } else {
            mDatePicker.updateDate(year, month, day);
        }
        
        mDatePicker.show();
    }
    
    /**
     * The picked day becomes the new 30-day range starting at its local midnight, and the list is
     * rebuilt from scratch.
     */
    private void onDatePickerSelected(int year, int month, int day) {
    	Calendar calendar = Calendar.getInstance();
    	
    	calendar.set(Calendar.YEAR, year);
    	calendar.set(Calendar.MONTH, month);
    	calendar.set(Calendar.DAY_OF_MONTH, day);
    	calendar.set(Calendar.HOUR_OF_DAY, 0);
    	calendar.set(Calendar.MINUTE, 0);
    	calendar.set(Calendar.SECOND, 0);
    	calendar.set(Calendar.MILLISECOND, 0);
    	
		mStartTime = calendar.getTimeInMillis();
		mEndTime = EventManager.addDays(mStartTime, 30);
		mIsListInit = false;
		updateUI();
    }
}
