/*
 * Lets the user tick calendar events in a list and writes each ticked event to its own .vcs file
 * on external storage. onCreate loads the event IDs from EventManager and builds mChecked, a list
 * of flags that matches the IDs by index. onResume wires up the list adapter, the select-all box
 * and the buttons, and all of them read and write mChecked and mIsSelectAll. Pressing OK with at
 * least one tick shows a progress dialog and starts ExportThread. That thread runs
 * exportSelectedEvents off the UI thread and posts the outcome to mHandler, which dismisses the
 * dialog, shows a toast and closes the activity.
 */
package com.lenovo.app.Calendar.VCalendar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.app.Calendar.Event;
import com.lenovo.app.Calendar.EventManager;
import com.lenovo.app.Calendar.Log;
import com.lenovo.app.Calendar.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class SelectExportActivity extends Activity {

	private CheckBox mCBSelectAll;
	private Button mBtnOK, mBtnCancel;
	private ListView mEventList;
	
	private boolean mIsSelectAll = false;
	/**
	 * Event IDs in list order; index i here is row i of the list and flag i of mChecked.
	 */
	private ArrayList<Integer> mEventIDs;
	/**
	 * One tick flag per row, kept in step with mEventIDs by index; the row checkboxes, the
	 * select-all box and the saved state all write it.
	 */
	private ArrayList<Boolean> mChecked = new ArrayList<Boolean>();
	
	private static final String BUNDLE_STATE_IS_CHECKED = "BundleStateIsChecked";
	private static final String BUNDLE_STATE_IS_SELECT_ALL = "BundleStateIsSelectAll";
	
	private ProgressDialog mProgressDialog = null;
	
	/**
	 * Receives the one message that ExportThread sends; its data bundle holds the export outcome
	 * as a boolean under "result".
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {			

			// The OK handler sets this dialog before it starts the thread, so it is set by the
			// time this message arrives.
			mProgressDialog.dismiss();
			
			boolean result = msg.getData().getBoolean("result");
			if(result) 
			{
				Toast.makeText(getApplication(), getResources().getString(R.string.str_export_success),
						Toast.LENGTH_LONG).show();
				
			}
			else
			{
				Toast.makeText(getApplication(), getResources().getString(R.string.str_export_fail),
						Toast.LENGTH_LONG).show();
			}
			
			// The activity closes after the toast whether the export succeeded or failed.
			finish();			
			
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select_export_layout);
        
        mCBSelectAll = (CheckBox)findViewById(R.id.CBSelectAll);
        mBtnOK = (Button)findViewById(R.id.BtnOK);
        mBtnCancel = (Button)findViewById(R.id.BtnCancel);
        mEventList = (ListView)findViewById(R.id.EventsList);
        
        mEventIDs = EventManager.getAllEventsID(this);
        
        // Saved flags are matched to events only by index, so they are restored only when the
        // saved count equals the current event count; otherwise every event starts unticked.
        if(savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_STATE_IS_CHECKED))
        {
        	boolean []check = savedInstanceState.getBooleanArray(BUNDLE_STATE_IS_CHECKED);
        	if(check.length == mEventIDs.size())
        	{
	        	for(int i=0; i<check.length; ++i)
	        	{
	        		mChecked.add(check[i]);
	        	}
	        	
	        	mIsSelectAll = savedInstanceState.getBoolean(BUNDLE_STATE_IS_SELECT_ALL);
	        	
        	}
        }
        // Empty both on a fresh start and when the saved array had the wrong length; for example,
        // 3 saved flags against 5 events give five false entries.
        if(mChecked.isEmpty())
        {
	        for(int i=0; i<mEventIDs.size(); ++i)
	        {
	        	mChecked.add(false);
	        }
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if(mEventList != null) {
			mEventList.setFastScrollEnabled(true);
			// A new adapter is set on each resume, so the rows are rebuilt from the current
			// mChecked.
			mEventList.setAdapter(new ListWithCheckAdapter(this));
			mEventList.setOnItemClickListener(new OnItemClickListener(){
				public void onItemClick(AdapterView<?> dlv, View v, int position, long id) {
					
					// Reads the old state from the model rather than from the view before it
					// toggles the row's box.
					boolean oldChecked = mChecked.get(position);
					
					// The checkbox listener updates mChecked
					CheckBox indexCB = (CheckBox)v.findViewById(R.id.CBEventCheck);
					indexCB.setChecked(!oldChecked);
				}
			});
		}
		
		if(mCBSelectAll != null) {
			mCBSelectAll.setChecked(mIsSelectAll);
			mCBSelectAll.setOnClickListener(new View.OnClickListener() {					
				public void onClick(View v) {
					
					CheckBox cb = (CheckBox)v;
					
					// The click has already toggled the box, so its new state is the target for
					// every row.
					mIsSelectAll = cb.isChecked();
					
					if(mEventList != null)
					{
						// Sets every flag, then sets the checkbox of each row view that getChildAt
						// returns for that index; indexes with no view are only logged.
						for(int i=0; i<mEventList.getCount(); ++i)
						{
							mChecked.set(i, mIsSelectAll);
							
							View view = mEventList.getChildAt(i);
							
							if(view != null)
							{
								CheckBox indexCB = (CheckBox)view.findViewById(R.id.CBEventCheck);
								if(indexCB != null)
								{
									indexCB.setChecked(mIsSelectAll);
								}
							}
							else
							{
								Log.i("SelectAll -- position = " + i);
							}
						}
					}
					
				}
			});
		}
		if(mBtnOK != null)
		{
			// With no events there is nothing to export, so OK is disabled.
			if(mEventList != null && mEventList.getCount() == 0) {
				mBtnOK.setEnabled(false);
			}
			mBtnOK.setOnClickListener(new View.OnClickListener() {					
				public void onClick(View v) {
					
					boolean bHaveSelect = false;
					
					// At least one tick is required; with none, a toast asks for a selection and
					// no thread starts.
					for(int i=0; i<mEventList.getCount(); ++i)
					{
						if(mChecked.get(i))
						{
							bHaveSelect = true;
							break;
						}
					}
					
					if(!bHaveSelect)
					{
						Toast.makeText(getApplication(), getResources().getString(R.string.str_pls_select_event_export),
								Toast.LENGTH_LONG).show();
						return;
					}

					mProgressDialog = new ProgressDialog(SelectExportActivity.this);
					// The dialog is indeterminate and cannot be cancelled, so it stays up until
					// mHandler or onDestroy dismisses it.
					mProgressDialog = ProgressDialog.show(SelectExportActivity.this, getString(R.string.str_export), getString(R.string.str_export_wait), true, false);
					
					new ExportThread(mHandler).start();
				}
			});
		}
		if(mBtnCancel != null)
		{
			mBtnCancel.setOnClickListener(new View.OnClickListener() {					
				public void onClick(View v) {
					finish();			
				}
			});	
		}
		
	}
	
	@Override
	protected void onDestroy() {
		// A thread still working reports to mHandler; the dialog must not outlive this window.
		if(mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}
	
	@Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Clears what super stored, so the bundle keeps only the two values put below.
        state.clear();
        
        int length = mChecked.size();
        boolean []check = new boolean[length];
       
        for(int i=0; i<length; ++i){
        	check[i] = mChecked.get(i);
        }	
        
        state.putBooleanArray(BUNDLE_STATE_IS_CHECKED, check);
        state.putBoolean(BUNDLE_STATE_IS_SELECT_ALL, mIsSelectAll);
	}
	
	/**
	 * Writes one .vcs file per ticked row into a VCalendar folder at the external storage root. It
	 * returns false at the first failure: missing storage root, a folder that cannot be made, or
	 * createVcsFile failing. Files written before the failure stay, and with no ticked rows it
	 * returns true.
	 */
	private boolean exportSelectedEvents()
	{			
		boolean result = true;
		Calendar calendar = Calendar.getInstance();
		// One timestamp is taken for the whole run, so every file of one export shares this
		// prefix, followed by the event ID; event 42 gives the prefix plus 42.vcs.
		String strTime = DateFormat.format("yyyyMMdd_kkmmss_", calendar).toString();
		
		for(int i=0; i<mEventList.getCount(); ++i)
		{
			boolean bSelect = mChecked.get(i);
			
			if(bSelect)
			{
				int eventId = mEventIDs.get(i);
				File sdPath = Environment.getExternalStorageDirectory();
				if(sdPath.exists())
				{
					String fileDir = sdPath.getPath() + "/VCalendar";
					File dir= new File(fileDir);
					if (!dir.exists()) {
						// mkdir makes a single level, and its parent here is the storage root that
						// was just checked.
						if(!dir.mkdir()) {
							return false;
						}
					}
					
					Log.i("fileDir = "+fileDir);
					String filePath = fileDir + "/" + strTime + eventId + ".vcs";
					
					if(!VCalendarOperations.createVcsFile(this, filePath, mEventIDs.get(i))) {
						return false;
					}		
				}
				else
				{
					return false;
				}
			}
		}		
		
		return result;
		
	}
	
	private class ListWithCheckAdapter extends BaseAdapter    
    {        
        private Context mContext;        
        
        public ListWithCheckAdapter(Context context)         
        {            
            mContext = context;        
        }        
  
        /**
         * The row count is the ID count, so a row position indexes straight into mEventIDs and
         * mChecked.
         */
        public int getCount()         
        {            
            return mEventIDs.size();        
        }        
  
        /**
         * Rows are addressed only by position; no item object or ID is supplied.
         */
        public Object getItem(int position)         
        {            
            return null;        
        }        
  
        public long getItemId(int position)         
        {            
            return 0;        
        }   
        
        public View getView(int position, View convertView, ViewGroup parent)
        {
        	ViewHolder holder = null;
        	
        	int id = mEventIDs.get(position);
			
			// The event is loaded again from its ID on every bind.
			final Event event = new Event(mContext, id);   	
			
			// A new row view gets a holder and one checkbox listener. A recycled view reuses both,
			// so the listener must find its row from the tag set at each bind.
			if (convertView == null) {
				Log.i("convertView == null");
				
				LayoutInflater inflater = LayoutInflater.from(mContext);
				
				if(inflater != null) {
					convertView = inflater.inflate(R.layout.event_item_with_check, null);
				}
	            
				if(convertView != null) {
		            holder = new ViewHolder();
		            
		            holder.tvTitle = (TextView)convertView.findViewById(R.id.ItemTitle);
		            holder.tvTime = (TextView)convertView.findViewById(R.id.ItemTime);
		            holder.tvLocation = (TextView)convertView.findViewById(R.id.ItemLocation);
		            holder.ivRepeat = (ImageView)convertView.findViewById(R.id.ItemRepeatIcon);
		            holder.cbCheck = (CheckBox)convertView.findViewById(R.id.CBEventCheck);
		            if(holder.cbCheck != null)
	            	{
	            		holder.cbCheck.setOnCheckedChangeListener(new OnCheckedChangeListener(){
	            			
	            			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
	            				
	            				CheckBox cb = (CheckBox)buttonView;
	            				int position = (Integer)cb.getTag();
	            				
	            				mChecked.set(position, isChecked);
	            				
	            				// Ticking a row turns select-all on only when every flag is now
	            				// true; unticking any row turns select-all off if it was on.
	            				if(isChecked){
	            					boolean selAll = true;
	            					
	            					for(int i=0; i<mChecked.size(); ++i) 
	            					{
	            						if(!mChecked.get(i)){
	            							selAll = false;
	            							break;
	            						}
	            					}
	            					
	            					if(selAll) 
	            					{
	            						mCBSelectAll.setChecked(true);
	            						mIsSelectAll = true;
	            					}
	            				}
	            				else 
	            				{
	            					if(mCBSelectAll.isChecked())
	            					{
	            						mCBSelectAll.setChecked(false);
	            						mIsSelectAll = false;
	            					}
	            				}
	            				
	            			}
	            		});
	            	}
	            	
	                convertView.setTag(holder);
				}
	            
			}
			else {
				Log.i("convertView != null");
				holder = (ViewHolder)convertView.getTag();
			}
			
			if(holder.tvTitle != null) {
				holder.tvTitle.setText(event.getTitle());
			}
			
			if(holder.tvTime != null) {
				
				String timeStr ;
				
				// All-day events show only the start date plus the all-day label; other events
				// show start and end as month-day hour:minute.
				if(event.getIsAllDay()) {
					timeStr = DateFormat.format("MM-dd", event.getBeginTime()).toString();
					timeStr += " ";
					timeStr += mContext.getResources().getString(R.string.str_all_day);
				}
				else {
					timeStr = DateFormat.format("MM-dd kk:mm", event.getBeginTime()).toString();
					timeStr += " - ";
					timeStr += DateFormat.format("MM-dd kk:mm", event.getEndTime()).toString();
				}
				
				holder.tvTime.setText(timeStr);
			}
				
			if(holder.tvLocation != null) {
				holder.tvLocation.setText(event.getLocation());
			}			
			
			if(holder.ivRepeat != null) {
				if(event.IsEventRepeat()) {
					holder.ivRepeat.setVisibility(View.VISIBLE);
				}
				else {
					holder.ivRepeat.setVisibility(View.GONE);
				}
			}
			
			if(holder.cbCheck != null)
			{
				// The tag tells the checkbox listener which row it belongs to
				holder.cbCheck.setTag(position);
				
				boolean bCheck = holder.cbCheck.isChecked();
				boolean bOldCheck = mChecked.get(position);
				
				// setChecked is called only when the recycled box differs from the model. It fires
				// the listener, which writes mChecked at the position in the tag, so the tag must
				// be set before this call.
				if(bCheck != bOldCheck)
				{
					holder.cbCheck.setChecked(mChecked.get(position));
				}
			}
			
        	return convertView;
        }
        
        public final class ViewHolder {            
            TextView tvTitle;            
            TextView tvTime;            
            TextView tvLocation;            
            ImageView ivRepeat;        
            CheckBox cbCheck;            
        }  
        
    }
	
	/**
	 * Carries the activity's handler so it can post its result back to the UI thread.
	 */
	private class ExportThread extends Thread {
		
		private Handler mHandler = null;
		
		public ExportThread(Handler handler) {
			mHandler = handler;
		}
		
		@Override
		public void run() {
			// The export runs on this background thread.
			boolean result = exportSelectedEvents();
			
			Message msg = new Message();
			Bundle bundle = new Bundle();
			
			bundle.putBoolean("result", result);
			
			msg.setData(bundle);
			// Exactly one message is sent per run, success or failure.
			mHandler.sendMessage(msg);
		}
	}
	
}
